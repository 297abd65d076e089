/*
 * Shows one bus's route, address, time, status and speed, and refreshes them in a loop while the
 * screen is in the foreground. onResume starts an UpdateDetailsTask, which calls
 * LocationHelper.updateAssetLocation off the UI thread. Back on the UI thread it redraws the views
 * from the AppSettings singleton and queues the next task, which waits 20 seconds before it
 * fetches. onPause sets the shared paused flag and cancels the current task, which ends the chain.
 * The menu opens settings or the map, or runs LogoutTask, which clears the stored login state when
 * the server reports SUCCESS and then opens LoginActivity.
 */
package com.jallalin.schoolbuslive;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    TextView routeNameView;
    TextView addressView;
    TextView dateTimeView;
    TextView statusView;
    TextView speedView;
    UpdateDetailsTask updateTask;
    String busId;
    String dateTime;
    String address;
    String status;
    double speed;

    AppSettings busData;
    SharedPreferences appPrefs;
    SharedPreferences userPrefs;
    Context context;
    ProgressDialog progressDialog;
    ProgressBar progressBar;
    /**
     * Set on the UI thread in onPause and onResume, and read both by the background fetch and by
     * onPostExecute, so the refresh chain stops at the next step after a pause.
     */
    boolean paused = false;
    /**
     * Reset in onResume so the first fetch after resuming runs without waiting; each task after it
     * in the chain sleeps first.
     */
    boolean firstUpdateDone = false;
    InterstitialAd mInterstitialAd;
    /**
     * elapsedRealtime of the last interstitial load or show; onDestroy compares it with the
     * current time.
     */
    public long lastAdTime;

    /**
     * One step of a self-rescheduling refresh chain: each instance fetches once, then in
     * onPostExecute creates and starts its successor, so at most one task is pending at a time.
     */
    private class UpdateDetailsTask extends AsyncTask<Void, Void, Void> {
        final String tag = "UpdateDetailsTask";

        @Override
        protected Void doInBackground(Void... params) {
            if (!paused) {
                try {
                    if (firstUpdateDone) {
                        // 20000 ms gives one fetch every 20 seconds after the first one.
                        Thread.sleep(20000);
                    } else {
                        firstUpdateDone = true;
                    }
                } catch (InterruptedException exception) {
                    exception.printStackTrace();
                } finally {
                    // Because this sits in finally, the fetch still runs when the sleep is
                    // interrupted, for example by cancel(true) from onPause.
                    LocationHelper.updateAssetLocation(busData.getVehicle(), context);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The chain goes on only while the task is not cancelled and the screen is not paused;
            // otherwise updateTask is cleared, so onPause has nothing left to cancel.
            if (!isCancelled() && !paused) {
                updateViews();
                updateTask = new UpdateDetailsTask();
                // From Lollipop on, the task runs on the shared AsyncTaskExecutor.executor; on
                // older versions it uses the default execute().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    updateTask.executeOnExecutor(AsyncTaskExecutor.executor);
                } else {
                    updateTask.execute();
                }
            } else {
                updateTask = null;
            }
            super.onPostExecute(aVoid);
        }
    }
    /**
     * Logs the session out on the server, and clears the local login state only when the server
     * confirms it.
     */
    private class LogoutTask extends AsyncTask<Object,Object,Object>{

        boolean loggedOut = false;
        @Override
        protected Object doInBackground(Object... params) {
            String response;
            JSONObject response_obj = null;
            response_obj = LocationHelper.sendRequest(context,"https://gps.busfleet.example","/json/logout/","GET",null);
            try {
                // loggedOut becomes true only if the status is 200, the content type contains
                // "json" and the body's "result" field equals "SUCCESS"; a JSON parse error leaves
                // it false.
                if(response_obj.getInt("response_code")==200){
                    if(response_obj.getString("content_type").contains("json")) {
                        response = new JSONObject(response_obj.getString("response")).getString("result");
                        loggedOut = response.equals("SUCCESS");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is created in onCreate and is shown here on the UI thread before the
            // request starts.
            progressDialog.setMessage("Logging out...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // On success the code clears the login keys in appPrefs, turns off alertsOn in the
            // per-school prefs, empties stop_list in the default prefs and resets busData. Then it
            // opens LoginActivity and calls finish, so Back does not return to this screen.
            if(loggedOut){
                SharedPreferences.Editor editor = appPrefs.edit();
                editor.putBoolean("loggedIn",false);
                editor.putString("routeId",null);
                editor.putString("password",null);
                editor.putString("schoolId",null);
                if(userPrefs.getBoolean("alertsOn",false)){
                    userPrefs.edit().putBoolean("alertsOn",false).apply();
                }
                PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("stop_list",new HashSet<String>()).apply();
                editor.apply();
                busData.reset();
                progressDialog.cancel();
                Intent intent = new Intent(context, LoginActivity.class);
                startActivity(intent);
                finish();
            }else{
                // On failure it only closes the progress dialog and shows an alert whose OK button
                // dismisses it.
                progressDialog.cancel();
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Failed!").setMessage("Could not log out.").setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create().show();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        context = this;
        busData = AppSettings.getInstance(context);
        appPrefs = getSharedPreferences("JallalinPreferences", MODE_PRIVATE);
        // The file name is built from the school id, so each school keeps its own user settings;
        // for example, school id "12" reads "Preferences.12".
        userPrefs = getSharedPreferences("Preferences." + busData.getSchoolId(), MODE_PRIVATE);
        progressBar = (ProgressBar) findViewById(R.id.progress_main);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        AdView mAdView = (AdView) findViewById(R.id.bannerAd);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        progressDialog = new ProgressDialog(context);

        if(mInterstitialAd==null){
            mInterstitialAd = new InterstitialAd(context);
            mInterstitialAd.setAdUnitId(getString(R.string.fullscreen_ad_unit_id));
            loadAd();
            lastAdTime = SystemClock.elapsedRealtime();
        }
        // After an interstitial is closed, the next one is requested, so one is ready to show
        // later.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                loadAd();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (mInterstitialAd != null) {
            long currentTime = SystemClock.elapsedRealtime();
            if (mInterstitialAd.isLoaded()) {
                // elapsedRealtime never goes backwards, so this is true once any time has passed
                // since lastAdTime.
                if (currentTime - lastAdTime > 0) {
                    lastAdTime = currentTime;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            mInterstitialAd.show();
                        }
                    });
                }
            } else {
                loadAd();
            }
            super.onDestroy();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        int id = item.getItemId();

        switch (id) {
            case R.id.settings:
                Intent intent = new Intent(context, SettingsActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.show_map_view:
                Intent mapIntent = new Intent(context, MapViewActivity.class);
                startActivity(mapIntent);
                result = true;
                break;
            case R.id.logout:
                // Logout runs in the background; the dialog and the follow-up happen in
                // LogoutTask's UI callbacks.
                new LogoutTask().executeOnExecutor(AsyncTaskExecutor.executor);
                result = super.onOptionsItemSelected(item);
                break;
            case android.R.id.home:
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The flag is set before cancelling, so a task that finishes in between still sees paused
        // and does not reschedule.
        paused = true;
        try {
            if (updateTask != null) {
                // cancel(true) interrupts a task that is sleeping; its finally still fetches once,
                // but it queues no successor.
                updateTask.cancel(true);
            }
        } catch (Exception ignore) {

        }
    }

    /**
     * Copies the current values from busData into fields, then writes them to the views, which are
     * looked up again on each call.
     */
    private void updateViews() {
        busId = busData.getVehicle();
        dateTime = busData.getDateTime();
        address = busData.getAddress();
        speed = busData.getSpeed();
        status = busData.getStatus();

        routeNameView = (TextView) findViewById(R.id.route_name);

        // From Lollipop on, the themed getDrawable overload is used. API levels above JELLY_BEAN
        // use setBackground, and JELLY_BEAN and below use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            routeNameView.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame, null));
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            routeNameView.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        } else {
            routeNameView.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        // The title is shown as routeId[vehicle]; for example, route "R5" and vehicle "B12" give
        // "R5[B12]".
        routeNameView.setText(busData.getRouteId() + "[" + busId + "]");
        // Amber for ignition or engine on, green for moving, red for stop, and blue for not
        // updated or unknown. Any other status keeps the previous color. status must not be null,
        // because a switch on a null String throws NullPointerException.
        switch (status) {
            case "Ignition On":
            case "Engine On":
                routeNameView.setTextColor(Color.rgb(255, 178, 0));
                break;
            case "Moving":
                routeNameView.setTextColor(Color.rgb(0, 131, 0));
                break;
            case "Stop":
                routeNameView.setTextColor(Color.rgb(227, 30, 36));
                break;
            case "Not Updated":
            case "Unknown":
                routeNameView.setTextColor(Color.BLUE);
                break;
        }

        addressView = (TextView) findViewById(R.id.address);
        addressView.setText(address);

        dateTimeView = (TextView) findViewById(R.id.date_time);
        dateTimeView.setText(dateTime);

        statusView = (TextView) findViewById(R.id.status);
        statusView.setText(status);

        speedView = (TextView) findViewById(R.id.speed);
        // The speed is printed as a double, so 40 appears as "40.0".
        speedView.setText(String.valueOf(speed));
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // Clearing this makes the first fetch after resuming run at once instead of after 20
        // seconds.
        firstUpdateDone = false;
        updateTask = new UpdateDetailsTask();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            updateTask.executeOnExecutor(AsyncTaskExecutor.executor);
        } else {
            updateTask.execute();
        }
    }
    private void loadAd() {
        // The check avoids a request before onCreate has created the interstitial.
        if (mInterstitialAd != null) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }
}
