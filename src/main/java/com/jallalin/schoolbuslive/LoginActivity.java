/*
 * Drives a staged login. A school ID fetches routes and a user ID into AppSettings. Then route and
 * password go to SchoolServer.login. On success the credentials are saved to JallalinPreferences
 * and a GPS-server session is checked, falling back to a full GPS login with the credentials from
 * AppSettings. Only the GPS step sets "loggedIn" and opens MainActivity. When "loggedIn" is
 * already true, onCreate skips the form and reruns authentication with the saved values. onCreate
 * also schedules the repeating alarm that restarts LocationService. Three layouts (UID query,
 * login form, waiting screen) are shown and hidden to reflect each stage.
 */
package com.jallalin.schoolbuslive;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

    Context context;

    SharedPreferences prefs;

    EditText schoolIdField;
    RelativeLayout uidQueryLayout;
    RelativeLayout loginLayout;
    RelativeLayout noLoginLayout;
    AppCompatSpinner routeSpinner;
    EditText passwordField;
    TextView loginError, uidError;
    Button nextButton, backButton, loginButton;

    ProgressBar progressBar;

    String schoolId, userId, routeId, password;

    AppSettings session;

    long startTime;

    /**
     * Set by AuthenticateTask on its background thread and read in onPostExecute. 0 is success, 1
     * shows the login error, and -1 (default or exception) or any other value shows a connection
     * toast.
     */
    short loginResult = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context = this;

        session = AppSettings.getInstance(context);

        PreferenceManager.setDefaultValues(context, R.xml.pref_general, false);

        startTime = SystemClock.elapsedRealtime();
        try {
            // Uses request code 0 and the same intent, so each launch gets the same PendingIntent
            // and replaces the earlier alarm instead of adding another.
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intentAlarm = new Intent(context, AlarmReceiver.class);
            PendingIntent pi = PendingIntent.getBroadcast(context, 0,
                    intentAlarm, 0);

            // The trigger time is 2000 ms of elapsed time since boot, which has already passed, so
            // the first broadcast is due at once. It then repeats about every 1000*60*5 = 300000
            // ms, with the system free to shift inexact alarms.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 2000, 1000 * 60 * 5, pi); // 5
            // minutes
        }
        catch(Exception e){
            e.printStackTrace();
        }
        // Checked after the alarm is set, so the service keeps being restarted even when Play
        // Services is missing and ErrorActivity is shown. The return skips all view setup below.
        if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS){
            startActivity(new Intent(this, ErrorActivity.class));
            finish();
            return;
        }

        uidQueryLayout = (RelativeLayout) findViewById(R.id.uid_query_layout);
        loginLayout = (RelativeLayout) findViewById(R.id.login_layout);
        noLoginLayout = (RelativeLayout) findViewById(R.id.no_login_layout);
        progressBar = (ProgressBar) findViewById(R.id.progress_login);
        prefs = getSharedPreferences("JallalinPreferences", MODE_PRIVATE);

        uidError = (TextView) findViewById(R.id.uid_error);
        schoolIdField = (EditText) findViewById(R.id.school_id);
        // Any focus change hides the "unknown ID" error shown after a failed route fetch.
        schoolIdField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                uidError.setVisibility(View.GONE);
            }
        });

        nextButton = (Button) findViewById(R.id.nextButton);
        // getDrawable(int, Theme) needs Lollipop and setBackground needs API 16. The check is
        // greater than JELLY_BEAN, so API 16 itself takes the deprecated setBackgroundDrawable
        // path. The same block repeats for the back and login buttons.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            nextButton.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame, null));
        }
        else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            nextButton.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        else{
            nextButton.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                schoolId = schoolIdField.getText().toString();
                fetchUserIdAndRoutes();
            }
        });

        loginError = (TextView) findViewById(R.id.login_error);

        routeSpinner = (AppCompatSpinner) findViewById(R.id.route_id);
        routeSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                loginError.setVisibility(View.GONE);
            }
        });

        passwordField = (EditText) findViewById(R.id.password);
        passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                loginError.setVisibility(View.GONE);
            }
        });
        backButton = (Button) findViewById(R.id.backButton);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            backButton.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame, null));
        }
        else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            backButton.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        else{
            backButton.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        // Returns from the login form to the school ID screen without clearing what was typed.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginLayout.setVisibility(View.GONE);
                uidQueryLayout.setVisibility(View.VISIBLE);
            }
        });

        loginButton = (Button) findViewById(R.id.loginButton);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            loginButton.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame, null));
        }
        else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            loginButton.setBackground(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        else{
            loginButton.setBackgroundDrawable(getResources().getDrawable(android.R.drawable.dialog_holo_light_frame));
        }
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user ID comes from AppSettings, which the route fetch stage is checked
                // against before the login form is shown. The route is the spinner's selected
                // string.
                userId = session.getUserId();
                routeId = (String) routeSpinner.getSelectedItem();
                password = passwordField.getText().toString();
                authenticate();
            }
        });

        // Auto-login: reuse the stored credentials and show the waiting layout while authenticate
        // runs. The stored userId is not used here, because AuthenticateTask sends only school,
        // route and password.
        if(prefs.getBoolean("loggedIn", false)){
            schoolId = prefs.getString("schoolId", null);
            userId = prefs.getString("userId", null);
            routeId = prefs.getString("routeId", null);
            password = prefs.getString("password", null);
            uidQueryLayout.setVisibility(View.GONE);
            noLoginLayout.setVisibility(View.VISIBLE);
            authenticate();
        }
    }

    /**
     * Below Lollipop, execute() uses the default AsyncTask executor. Otherwise, and always in
     * authenticate, the shared AsyncTaskExecutor executor is used.
     */
    private void fetchUserIdAndRoutes(){
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            UserIdFetchTask fetchTask = new UserIdFetchTask();
            fetchTask.executeOnExecutor(AsyncTaskExecutor.executor);
        }
        else{
            UserIdFetchTask fetchTask = new UserIdFetchTask();
            fetchTask.execute();
        }
    }
    private void authenticate() {
        AuthenticateTask authenticateTask = new AuthenticateTask();
        authenticateTask.executeOnExecutor(AsyncTaskExecutor.executor);
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * A null routes list means the fetch failed. onPreExecute's empty list is always overwritten
     * by the result of doInBackground.
     */
    private class UserIdFetchTask extends AsyncTask<Void, Void, Void> {
        final String label = "GetUserIdAndRoutes";

        ArrayList<String> routes;

        @Override
        protected Void doInBackground(Void... params) {
            routes = SchoolServer.fetchRoutes(schoolId, context);
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            routes = new ArrayList<>();
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if(routes == null){
                Toast.makeText(context, "Some error getting information! Please check your internet connection.", Toast.LENGTH_LONG).show();
            }
            else {
                // Routes came back but AppSettings has no user ID, so the school ID is treated as
                // invalid and the UID error is shown.
                if (session.getUserId() == null) {
                    uidError.setVisibility(View.VISIBLE);
                }
                else {
                    routeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, routes));
                    // The school ID is stored in AppSettings only after a successful lookup,
                    // before switching to the login form.
                    session.setSchoolId(schoolId);
                    uidQueryLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns null. The outcome travels through the loginResult field, which AsyncTask makes
     * visible to onPostExecute on the main thread.
     */
    private class AuthenticateTask extends AsyncTask<Void, Void, Boolean> {
        final String label = "Authenticate";

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                loginResult = SchoolServer.login(schoolId, routeId, password, context);
            }catch(Exception e){
                loginResult = -1;
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            progressBar.setVisibility(View.GONE);
            try {
                // Success saves the credentials to prefs and to AppSettings, but "loggedIn" is not
                // set yet. It depends on the GPS session step, so a failure there leaves
                // auto-login off.
                if (loginResult == 0) {
                    loginLayout.setVisibility(View.GONE);
                    noLoginLayout.setVisibility(View.VISIBLE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("schoolId", schoolId);
                    editor.putString("userId", userId);
                    editor.putString("routeId", routeId);
                    session.setRouteId(routeId);
                    editor.putString("password", password);
                    session.setPassword(password);
                    editor.apply();
                    // Runs on the framework thread pool, not the shared executor used for
                    // authentication.
                    new SessionCheckTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else if (loginResult == 1) {
                    // Result 1 is a rejected login: the form is shown again, even when the attempt
                    // came from the auto-login waiting screen.
                    loginError.setVisibility(View.VISIBLE);
                    noLoginLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
                else {
                    Toast.makeText(context, "Some error in login! Please check your internet connection", Toast.LENGTH_LONG).show();
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }
            super.onPostExecute(result);
        }
    }

    /**
     * Posts a login form to the GPS server with the CSRF token saved under "csrftoken_value"
     * (empty when absent). Return codes: 0 SUCCESS; 2 UNAUTH; 1 any other login value, a non-JSON
     * 200 or a JSON error; -100 passed through; any other HTTP code returned as is. For example,
     * code 500 with body "x" sets errorMessage to "500: x" and returns 500.
     */
    public class GpsLoginTask extends AsyncTask<Void, Void, Integer> {

        private final String username;
        private final String password;

        /**
         * Read only when onPostExecute gets a code other than 0, 1, 2 or -100. It is overwritten
         * with the status code and body for such HTTP codes.
         */
        private String errorMessage = "Unknown Error";

        GpsLoginTask(String username, String password) {
            this.username = username;
            this.password = password;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            List<Pair> p = new ArrayList<>();
            p.add(new Pair("csrfmiddlewaretoken", prefs.getString("csrftoken_value", "")));
            p.add(new Pair("username", username));
            p.add(new Pair("password", password));
            p.add(new Pair("login", "Login"));
            JSONObject response = LocationHelper.sendRequest(context, "https://gps.busfleet.example", "/json/login/", "POST", p);
            try {
                // sendRequest's result is a wrapper whose response_code, content_type and raw
                // response body are read here.
                int response_code = response.getInt("response_code");
                if(response_code == 200) {
                    if(response.getString("content_type").contains("json")){
                        JSONObject res = new JSONObject(response.getString("response"));
                        if(res.getString("login").equals("SUCCESS")){
                            return 0; // Success
                        }
                        else if(res.getString("login").equals("UNAUTH")){
                            return 2; // Invalid Login
                        }
                        else
                            return 1; // Unknown Error
                    }
                }
                else if (response_code == -100)
                    return -100;
                else {
                    errorMessage = response_code + ": " + response.getString("response");
                    return response_code;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return 1;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Same success path as SessionCheckTask: set "loggedIn", update the asset for the
            // session's vehicle, pause 250 ms on the main thread, then replace this activity with
            // MainActivity.
            if (success == 0) {
                prefs.edit().putBoolean("loggedIn", true).apply();
                LocationHelper.updateAssetAsync(session.getVehicle(), context);
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Unknown login values and rejected credentials look the same to the user.
                if(success == 2 || success == 1){
                    loginError.setVisibility(View.VISIBLE);
                    noLoginLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
                else if (success == -100) {
                    Toast.makeText(context, "Can't connect to the server", Toast.LENGTH_LONG).show();
                    loginError.setVisibility(View.VISIBLE);
                    noLoginLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
                else {
                    // The OK listener is empty, and the dialog closes on click.
                    new AlertDialog.Builder(context).setTitle("Error!").setMessage(errorMessage).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
                    loginError.setVisibility(View.VISIBLE);
                    noLoginLayout.setVisibility(View.GONE);
                    loginLayout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Checks with a GET to the same login endpoint whether saved cookies still hold a GPS session.
     * It returns true only for a 200 JSON reply whose login field is SUCCESS.
     */
    private class SessionCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject response = LocationHelper.sendRequest(context, "https://gps.busfleet.example", "/json/login/", "GET", null);
            try {
                if(response.getInt("response_code") == 200) {
                    if(response.getString("content_type").contains("json")){
                        JSONObject res = new JSONObject(response.getString("response"));
                        if(res.getString("login").equals("SUCCESS")){
                            return true;
                        }
                        return false;
                    }
                    return false;
                }
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the GET carries the cookies
            // restored from prefs.
            CookieStore.restoreCookies(prefs);
        }
        @Override
        protected void onPostExecute(final Boolean success){
            if(success){
                prefs.edit().putBoolean("loggedIn", true).apply();
                LocationHelper.updateAssetAsync(session.getVehicle(), context);
                try {
                    Thread.sleep(250);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(context, MainActivity.class);
                startActivity(intent);
                finish();
            }
            else {
                // With no valid session, a full login runs with the GPS credentials held in
                // AppSettings, not the school password just entered.
                GpsLoginTask loginTask = new GpsLoginTask(session.getGpsUsername(), session.getGpsPassword());
                loginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
