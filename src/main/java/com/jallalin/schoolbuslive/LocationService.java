/*
 * Runs a background polling loop that gets a target coordinate, turns it into an address and posts
 * both back to the server, which replies with the next target. When the "next" preference holds no
 * target, the loop asks /places/next/ for one. Each reply from /places/insert/ then supplies the
 * following target, until the server returns null. The current target is cached as JSON in
 * JallalinAddressPreferences, so a recreated service resumes where it stopped. onCreate must load
 * prefs before onStartCommand launches the single LocationFetchTask, and onDestroy sets the
 * volatile stopped flag that all three loops check. The loop waits 5 minutes for a first target,
 * 25 seconds between insert attempts and 10 minutes after a batch ends.
 */
package com.jallalin.schoolbuslive;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.util.Pair;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationService extends Service {
    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the fetch thread, so
     * volatile makes a change visible to the running loop.
     */
    volatile boolean stopped;

    Context context = this;
    SharedPreferences prefs;

    /**
     * One task instance for the whole service lifetime. An AsyncTask runs at most once, which is
     * why onStartCommand only executes it while it is still PENDING.
     */
    LocationFetchTask fetchTask = new LocationFetchTask();

    public LocationService() {

    }

    /**
     * Each pass of the outer loop handles one batch: get a target, post targets until the server
     * has none left, then wait 10 minutes.
     */
    private void fetchLocations() {
        if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Location Fetch Loop started");

        while(!stopped) {
            String next = prefs.getString("next", null);
            if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Next from preference: " + next);
            JSONObject nextObj = null;
            if (next == null) {
                // With no cached target, poll /places/next/ every 5 minutes. Errors, a null reply
                // or error=true all count as "no target yet".
                while (true) {
                    try {
                        JSONObject responseObj = LocationHelper.callJallalinApi("/places/next/", "GET", null);
                        if (responseObj != null && !responseObj.getBoolean("error")) {
                            nextObj = responseObj.getJSONObject("next");
                            if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Next in first loop: " + nextObj);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if(nextObj != null)
                        break;
                    try {
                        if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Going to sleep for 5 minutes in first loop");
                        Thread.sleep(300000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // onDestroy's cancel(true) interrupts the sleep, so this check runs right away
                    // instead of after the full 5 minutes.
                    if(stopped)
                        return;
                }
                // Cache the target so a restarted service skips the /places/next/ polling.
                prefs.edit().putString("next", nextObj.toString()).apply();
            }
            else {
                try {
                    // If the cached JSON cannot be parsed, nextObj stays null and the coordinates
                    // below stay at 0.0, 0.0.
                    nextObj = new JSONObject(next);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            String address = null;
            boolean fail = false;
            while(!stopped){
                try {
                    double lat = 0.0, lng = 0.0;
                    if(nextObj != null) {
                        lat = nextObj.getDouble("lat");
                        lng = nextObj.getDouble("lng");
                    }

                    // after a failed insert the already resolved address is sent again
                    if(!fail){
                        // Geocode only on a fresh attempt. After a null server reply, fail is true
                        // and the earlier address is sent again with the same lat and lng.
                        address = LocationHelper.resolveAddress(context, new LatLng(lat, lng), null, false);
                        if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Address from geocoder: " + address);
                    }

                    if(address != null) {
                        List<Pair> params = new ArrayList<>();
                        params.add(new Pair("lat", lat));
                        params.add(new Pair("lng", lng));
                        params.add(new Pair("address", address));
                        params.add(new Pair("next", "true"));
                        // Sending next=true makes the reply carry the following target, so one
                        // call both stores this point and advances the loop.
                        JSONObject responseObj = LocationHelper.callJallalinApi("/places/insert/", "GET", params);
                        if(responseObj == null){
                            fail = true;
                        }
                        else if(!responseObj.getBoolean("error")) {
                            // A JSON null "next" ends the batch. Writing a null string removes the
                            // "next" key, so the outer loop goes back to polling /places/next/.
                            if(responseObj.isNull("next")){
                                nextObj = null;
                            }
                            else {
                                nextObj = responseObj.getJSONObject("next");
                                fail = false;
                            }
                            prefs.edit().putString("next", nextObj == null ? null : nextObj.toString()).apply();
                            if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Next returned in second loop: " + nextObj);
                            if(nextObj == null)
                                break;
                        }
                        else {
                            String errorMsg = responseObj.getString("error_msg");
                            if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Error while inserting address: " + errorMsg);
                            // ERR_LOC is retried, any other error waits in the main loop
                            if(!errorMsg.equals("ERR_LOC"))
                                break;
                        }
                    }
                    else{
                        // No address was found, so the next iteration geocodes again rather than
                        // reusing a stale one.
                        fail = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Going to sleep for 25 seconds in second loop");
                    Thread.sleep(25000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(!stopped) {
                try {
                    if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Going to sleep for 10 minutes in main loop");
                    // Runs after a batch ends or after an error other than ERR_LOC. The outer loop
                    // then rereads "next", which may still hold the target that failed.
                    Thread.sleep(600000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            else
                break;
        }
    }
    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Moves the blocking loop off the main thread onto the shared AsyncTaskExecutor executor.
     */
    private class LocationFetchTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            fetchLocations();
            return null;
        }
    }
    @Override
    public void onCreate(){
        super.onCreate();
        // Must run before the fetch loop reads prefs. onCreate always runs before onStartCommand,
        // so the order holds.
        prefs = getSharedPreferences("JallalinAddressPreferences", MODE_PRIVATE);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(BuildConfig.BUILD_TYPE.equals("debug")) Log.d("LocationService", "Received start command");
        // Clears a stop flag that may be left from an earlier onDestroy on this instance before
        // the task is checked.
        stopped = false;
        if(fetchTask.getStatus() == AsyncTask.Status.PENDING)
            fetchTask.executeOnExecutor(AsyncTaskExecutor.executor);
        // START_STICKY asks the system to recreate the service after it is killed, and the cached
        // "next" lets the loop resume.
        return Service.START_STICKY;
    }
    @Override
    public void onDestroy(){
        stopped = true;
        // The interrupt ends any sleep, so the loop reaches its stopped check instead of waiting
        // up to 10 minutes.
        fetchTask.cancel(true);
        super.onDestroy();
    }
}
