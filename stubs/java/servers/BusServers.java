// Stand-in for the app's servers, which can't be had here: the school server
// (https://bustracker.example/school/), the GPS server (https://gps.busfleet.example/json/) and the
// places API (https://bustracker.example/places/), in one small HTTPS server on 127.0.0.1:443. Its
// data comes from stubs/servers.json; every answer is computed from the request and that data.
// The hosts reach it through the hosts file and the trust store that stubs/ gives the JVM.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusServers {
    private final HttpsServer server;
    private final JSONObject data;
    /** GPS server sessions: sessionid to account name. */
    private final Map<String, String> sessions = new HashMap<>();

    private BusServers(JSONObject data) throws Exception {
        this.data = data;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "schoolbus").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/servers.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, new SecureRandom());
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the servers on a fresh copy of stubs/servers.json. */
    public static BusServers start() throws Exception {
        return new BusServers(new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers.json")), StandardCharsets.UTF_8)));
    }

    public void stop() {
        server.stop(0);
    }

    /** The servers' data as it stands, with the addresses stored so far. */
    public JSONObject data() {
        return data;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("POST"))
            params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        Object reply;
        try {
            if (host.equals("gps.busfleet.example") && path.startsWith("/json/")) {
                reply = gpsServer(exchange, path.substring("/json/".length()), params);
            } else if (host.equals("bustracker.example") && path.startsWith("/school/")) {
                reply = schoolServer(exchange.getRequestMethod(), path.substring("/school/".length()), params);
            } else if (host.equals("bustracker.example") && path.startsWith("/places/")) {
                reply = placesApi(path.substring("/places/".length()), params);
            } else {
                reply = null;
            }
            if (reply == null) {
                status = 404;
                reply = "Not found";
            } else if (reply instanceof Integer) {
                status = (Integer) reply;
                reply = status == 403 ? "CSRF verification failed." : "Error";
            }
        } catch (JSONException e) {
            status = 500;
            reply = String.valueOf(e.getMessage());
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof JSONObject ? "application/json" : "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object schoolServer(String method, String page, Map<String, String> params) throws JSONException {
        JSONObject schools = data.getJSONObject("schools");
        if (page.equals("getunrts.php") && method.equals("GET")) {
            JSONObject school = schools.optJSONObject(String.valueOf(params.get("school_id")));
            if (school == null)
                return new JSONObject().put("result", "Fail");
            return new JSONObject().put("result", "Success").put("user_id", school.getString("user_id"))
                    .put("routes", new JSONArray(keys(school.getJSONObject("routes"))));
        }
        if (page.equals("get_stop_list.php") && method.equals("GET")) {
            JSONObject school = schools.optJSONObject(String.valueOf(params.get("account_id")));
            if (school == null)
                return new JSONObject().put("result", "Fail");
            return new JSONObject().put("result", "Success").put("data", school.getJSONArray("stops"));
        }
        if (page.equals("login.php") && method.equals("POST")) {
            JSONObject school = schools.optJSONObject(String.valueOf(params.get("school_id")));
            JSONObject route = school == null ? null : school.getJSONObject("routes").optJSONObject(String.valueOf(params.get("route_id")));
            if (route == null || !route.getString("password").equals(params.get("pass")))
                return new JSONObject().put("result", "FAIL");
            // The GPS account's name then its password, each char lowered by the password's
            // length; ulen tells where the name ends.
            String user = school.getString("gps_account");
            String gpsPassword = data.getJSONObject("gps_accounts").getJSONObject(user).getString("password");
            StringBuilder up = new StringBuilder();
            for (char c : (user + gpsPassword).toCharArray())
                up.append((char) (c - gpsPassword.length()));
            return new JSONObject().put("result", "SUCCESS").put("up", up.toString()).put("ulen", user.length())
                    .put("vehicle", route.getString("vehicle"));
        }
        return null;
    }

    private Object gpsServer(HttpExchange exchange, String page, Map<String, String> params) throws JSONException {
        Map<String, String> cookies = parse(exchange.getRequestHeaders().getFirst("Cookie"), ";\\s*");
        String account = sessions.get(cookies.get("sessionid"));
        String method = exchange.getRequestMethod();
        if (page.equals("login/") && method.equals("GET")) {
            if (cookies.get("csrftoken") == null)
                setCookie(exchange, "csrftoken", UUID.randomUUID().toString().replace("-", ""));
            return new JSONObject().put("login", account != null ? "SUCCESS" : "UNAUTH");
        }
        if (page.equals("login/") && method.equals("POST")) {
            String token = cookies.get("csrftoken");
            if (token == null || !token.equals(params.get("csrfmiddlewaretoken")))
                return 403;
            String user = String.valueOf(params.get("username"));
            JSONObject gpsAccount = data.getJSONObject("gps_accounts").optJSONObject(user);
            if (gpsAccount == null || !gpsAccount.getString("password").equals(params.get("password")))
                return new JSONObject().put("login", "UNAUTH");
            String sessionId = UUID.randomUUID().toString().replace("-", "");
            sessions.put(sessionId, user);
            setCookie(exchange, "sessionid", sessionId);
            return new JSONObject().put("login", "SUCCESS");
        }
        if (page.equals("logout/") && method.equals("GET")) {
            if (account == null)
                return new JSONObject().put("result", "FAIL");
            sessions.remove(cookies.get("sessionid"));
            return new JSONObject().put("result", "SUCCESS");
        }
        if (page.equals("asset/") && method.equals("GET")) {
            if (account == null)
                return 403;
            String vehicle = String.valueOf(params.get("vehicle"));
            JSONArray vehicles = data.getJSONObject("gps_accounts").getJSONObject(account).getJSONArray("vehicles");
            for (int i = 0; i < vehicles.length(); ++i) {
                if (vehicles.getString(i).equals(vehicle))
                    return new JSONObject(data.getJSONObject("vehicles").getJSONObject(vehicle).toString());
            }
            return null;
        }
        return null;
    }

    private Object placesApi(String page, Map<String, String> params) throws JSONException {
        if (page.equals("next/"))
            return new JSONObject().put("error", false).put("next", nextPending());
        if (page.equals("insert/")) {
            JSONObject place = null;
            JSONArray places = data.getJSONArray("places");
            for (int i = 0; i < places.length(); ++i) {
                JSONObject candidate = places.getJSONObject(i);
                if (!candidate.has("address") && String.valueOf(candidate.getDouble("lat")).equals(params.get("lat"))
                        && String.valueOf(candidate.getDouble("lng")).equals(params.get("lng")))
                    place = candidate;
            }
            if (place == null)
                return new JSONObject().put("error", true).put("error_msg", "ERR_LOC");
            String address = params.get("address");
            if (address == null || address.isEmpty())
                return new JSONObject().put("error", true).put("error_msg", "ERR_ADDRESS");
            place.put("address", address);
            return new JSONObject().put("error", false).put("next", "true".equals(params.get("next")) ? nextPending() : JSONObject.NULL);
        }
        return null;
    }

    private Object nextPending() throws JSONException {
        JSONArray places = data.getJSONArray("places");
        for (int i = 0; i < places.length(); ++i) {
            JSONObject place = places.getJSONObject(i);
            if (!place.has("address"))
                return new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
        }
        return JSONObject.NULL;
    }

    private static void setCookie(HttpExchange exchange, String name, String value) {
        exchange.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    private static String[] keys(JSONObject object) {
        JSONArray names = object.names();
        String[] keys = new String[names == null ? 0 : names.length()];
        for (int i = 0; i < keys.length; ++i)
            keys[i] = names.optString(i);
        Arrays.sort(keys);
        return keys;
    }

    private static Map<String, String> parse(String text) {
        return parse(text, "&");
    }

    private static Map<String, String> parse(String text, String separator) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty())
            return values;
        for (String part : text.split(separator)) {
            int equals = part.indexOf('=');
            if (equals > 0)
                values.put(URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
