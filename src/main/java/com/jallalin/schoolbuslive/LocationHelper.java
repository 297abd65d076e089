/*
 * Static helpers that fetch over HTTP, read the bus's latest position and turn a map point into an
 * address. request builds a form-encoded query from the parameter pairs and returns a JSON object
 * with response_code, content_type and response instead of throwing. sendRequest adds a save of
 * session cookies to the JallalinPreferences file. updateAssetLocation parses the GPS reply into
 * the shared AppSettings instance, either on the calling thread or on AsyncTaskExecutor.executor
 * through updateAssetAsync. callJallalinApi calls request directly, so its cookies are not saved
 * to preferences; isServiceRunning and resolveAddress read the platform's ActivityManager and
 * Geocoder.
 */
package com.jallalin.schoolbuslive;

import android.app.ActivityManager;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.util.Pair;

import com.google.android.gms.maps.model.LatLng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to the GPS server and the app's own places API, the bus's latest position, and the
 * device's geocoder.
 */
class LocationHelper {

    /**
     * Matches by fully qualified class name against the running services the ActivityManager
     * reports; Integer.MAX_VALUE asks for all of them rather than a capped list. Returns false
     * when none matches.
     */
    static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    /**
     * Sends the parameters as the query of a GET or as the form body of any other method. Cookies
     * go through the default CookieHandler; the session cookies are then saved to preferences.
     * Returns response_code (-100 when the server can't be reached), content_type and response.
     */
    static JSONObject sendRequest(Context context, String baseUrl, String path, String method, List<Pair> params) {
        JSONObject result = request(baseUrl, path, method, params);
        // Runs after the request, so cookies the server set in this very reply are part of the
        // save.
        CookieStore.saveCookies(context.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE));
        return result;
    }

    private static JSONObject request(String baseUrl, String path, String method, List<Pair> params) {
        JSONObject result = new JSONObject();
        try {
            // Each pair becomes key=value with both halves URL-encoded, and pairs are joined by &;
            // for example (vehicle, KA 01) and (page, 2) give vehicle=KA+01&page=2. Because the
            // pair is raw, String.valueOf turns a null half into the text null rather than
            // failing.
            StringBuilder query = new StringBuilder();
            if (params != null) {
                for (Pair param : params) {
                    if (query.length() > 0)
                        query.append("&");
                    query.append(URLEncoder.encode(String.valueOf(param.first), "UTF-8")).append("=")
                            .append(URLEncoder.encode(String.valueOf(param.second), "UTF-8"));
                }
            }
            String url = baseUrl + path;
            // A GET carries the query in the URL; an empty query adds no question mark.
            if (method.equals("GET") && query.length() > 0)
                url += "?" + query;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(false);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod(method);
            // Every other method sends the same query as a form-encoded body, which is empty when
            // there are no parameters.
            if (!method.equals("GET")) {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setDoOutput(true);
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(query.toString().getBytes("UTF-8"));
                outputStream.close();
            }
            try {
                int responseCode = connection.getResponseCode();
                // Codes of 400 and up are read from the error stream so the server's error body
                // still comes back; that stream can be null, which read turns into an empty
                // string.
                InputStream inputStream = responseCode < 400 ? connection.getInputStream() : connection.getErrorStream();
                result.put("response_code", responseCode);
                result.put("content_type", String.valueOf(connection.getContentType()));
                result.put("response", read(inputStream));
            } finally {
                // Runs even when reading the body throws, before the outer catch records the
                // failure.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            try {
                result.put("response_code", -100);
                result.put("content_type", "");
                result.put("response", String.valueOf(e.getMessage()));
            } catch (JSONException ignore) {
            }
        }
        return result;
    }

    /**
     * Collects the whole body before decoding it as UTF-8, so a multi-byte character split across
     * two 4096-byte reads still decodes whole; the stream is closed when done.
     */
    private static String read(InputStream inputStream) throws IOException {
        if (inputStream == null)
            return "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = inputStream.read(buffer)) != -1)
            body.write(buffer, 0, count);
        inputStream.close();
        return body.toString("UTF-8");
    }

    /**
     * Fetches the vehicle's latest position from the GPS server into AppSettings.
     */
    static void updateAssetLocation(String vehicle, Context context) {
        List<Pair> params = new ArrayList<>();
        params.add(new Pair("vehicle", vehicle));
        JSONObject response = sendRequest(context, "https://gps.busfleet.example", "/json/asset/", "GET", params);
        try {
            // Only a 200 reply whose content type mentions json is parsed; anything else,
            // including the -100 failure result, leaves AppSettings unchanged.
            if (response.getInt("response_code") == 200 && response.getString("content_type").contains("json")) {
                JSONObject asset = new JSONObject(response.getString("response"));
                AppSettings settings = AppSettings.getInstance(context);
                // The setters run in this order, so a reply lacking status still updates latitude,
                // longitude and speed before the JSONException stops the rest.
                settings.setLatitude(asset.getDouble("lat"));
                settings.setLongitude(asset.getDouble("lng"));
                settings.setSpeed(asset.getDouble("speed"));
                settings.setStatus(asset.getString("status"));
                settings.setAddress(asset.getString("address"));
                settings.setDateTime(asset.getString("datetime"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; the result shows up only in AppSettings, so callers read it after the task
     * has run.
     */
    static void updateAssetAsync(final String vehicle, final Context context) {
        AsyncTaskExecutor.executor.execute(new Runnable() {
            @Override
            public void run() {
                updateAssetLocation(vehicle, context);
            }
        });
    }

    /**
     * Calls the app's own API; returns its JSON reply, or null when it can't be had.
     */
    static JSONObject callJallalinApi(String path, String method, List<Pair> params) {
        JSONObject response = request("https://bustracker.example", path, method, params);
        try {
            // Any other code, including -100, gives null, as does a 200 body that is not a JSON
            // object.
            if (response.getInt("response_code") == 200)
                return new JSONObject(response.getString("response"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The device geocoder's address for the point, its lines joined by ", " (only the first line
     * when firstLineOnly), in the given locale or the default one; null when there is none.
     */
    static String resolveAddress(Context context, LatLng latLng, Locale locale, boolean firstLineOnly) {
        try {
            // A null locale falls back to the device default.
            Geocoder geocoder = new Geocoder(context, locale != null ? locale : Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses == null || addresses.isEmpty())
                return null;
            Address address = addresses.get(0);
            StringBuilder lines = new StringBuilder();
            // With firstLineOnly, last is 0 when the address has lines and -1 when it has none;
            // with -1 the loop adds nothing and an empty string is returned, not null. For
            // example, lines [A, B] give "A, B", or just "A" with firstLineOnly.
            int last = firstLineOnly ? Math.min(0, address.getMaxAddressLineIndex()) : address.getMaxAddressLineIndex();
            for (int i = 0; i <= last; ++i) {
                if (i > 0)
                    lines.append(", ");
                lines.append(address.getAddressLine(i));
            }
            return lines.toString();
        } catch (IOException e) {
            // A geocoder I/O failure is logged and treated like having no address.
            e.printStackTrace();
            return null;
        }
    }
}
