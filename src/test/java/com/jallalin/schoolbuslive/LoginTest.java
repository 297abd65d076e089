/*
 * Robolectric tests of the login flow against local BusServers: looking up a school, choosing a
 * route and password, and the saved state that a successful login leaves behind. lookUpSchool and
 * logIn drive the screen as a user would, and BusScreensTest reuses them to reach the details
 * screen. Further tests relaunch with saved values and fresh cookies, call SchoolServer.login
 * directly for its return codes, and check that CookieStore keeps only the session cookies. setUp
 * resets AppSettings and starts the servers, and tearDown stops them, so a test that stops the
 * servers restarts them before returning.
 */
package com.jallalin.schoolbuslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import servers.BusServers;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private BusServers servers;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(app).reset();
        StartTest.installPlayServices();
        servers = BusServers.start();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * The lookup ends either way by hiding the progress view, so this wait covers success, an
     * unknown school and a lost connection.
     */
    static void lookUpSchool(LoginActivity activity, String schoolId) {
        ((EditText) activity.findViewById(R.id.school_id)).setText(schoolId);
        activity.findViewById(R.id.nextButton).performClick();
        Ui.waitFor(() -> activity.findViewById(R.id.progress_login).getVisibility() == View.GONE);
    }

    /** Logs in through the screen as a user does; returns the started activity's intent. */
    static Intent logIn(LoginActivity activity, String schoolId, String route, String password) {
        lookUpSchool(activity, schoolId);
        Spinner routes = (Spinner) activity.findViewById(R.id.route_id);
        // Selects the position whose item equals the route; with no match the spinner keeps its
        // current selection.
        for (int i = 0; i < routes.getCount(); ++i)
            if (routes.getItemAtPosition(i).equals(route))
                routes.setSelection(i);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
        // Waits for either outcome: a started activity or the visible login error. On an error no
        // activity was started, so null is returned.
        Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                || activity.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void schoolLookupFillsAllRoutesOrShowsUidError() {
        LoginActivity activity = StartTest.launch();
        lookUpSchool(activity, "1001");
        Spinner routes = (Spinner) activity.findViewById(R.id.route_id);
        // School 1001 has three routes; the lookup also stores user id 57 in AppSettings and
        // switches to the login layout.
        assertEquals(3, routes.getCount());
        assertEquals("R3", routes.getItemAtPosition(2));
        assertEquals("57", AppSettings.getInstance(app).getUserId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());

        // Back returns to the school id form.
        activity.findViewById(R.id.backButton).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uid_query_layout).getVisibility());

        // Reset so the next lookup starts without the first school's data.
        AppSettings.getInstance(app).reset();
        LoginActivity other = StartTest.launch();
        // An unknown school shows the id error and keeps the login layout hidden.
        lookUpSchool(other, "9999");
        assertEquals(View.VISIBLE, other.findViewById(R.id.uid_error).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.login_layout).getVisibility());
    }

    @Test
    public void schoolLookupWithoutConnectionShowsToast() throws Exception {
        // Stopped before launch, so the lookup cannot connect; the servers are started again at
        // the end for tearDown.
        servers.stop();
        LoginActivity activity = StartTest.launch();
        lookUpSchool(activity, "1001");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("check your internet connection"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uid_query_layout).getVisibility());
        servers = BusServers.start();
    }

    @Test
    public void logInReachesMainActivityAndSavesLogin() {
        LoginActivity activity = StartTest.launch();
        Intent started = logIn(activity, "1001", "R2", "bus456");

        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        SharedPreferences prefs = app.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE);
        // A successful login saves school, route, password and user id in the main preferences
        // file, along with the cookie values.
        assertTrue(prefs.getBoolean("loggedIn", false));
        assertEquals("1001", prefs.getString("schoolId", null));
        assertEquals("R2", prefs.getString("routeId", null));
        assertEquals("bus456", prefs.getString("password", null));
        assertEquals("57", prefs.getString("userId", null));
        // The session came from the POST with the CSRF token of the first GET.
        assertTrue(prefs.getString("csrftoken_value", "").length() > 0);
        assertTrue(prefs.getString("sessionid_value", "").length() > 0);
        assertEquals("KA02", AppSettings.getInstance(app).getVehicle());
    }

    @Test
    public void wrongPasswordShowsLoginError() {
        LoginActivity activity = StartTest.launch();
        // No activity is started on a wrong password, so logIn returns null.
        assertNull(logIn(activity, "1001", "R2", "wrong"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_error).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_layout).getVisibility());
        assertFalse(app.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE).getBoolean("loggedIn", false));
    }

    @Test
    public void relaunchAfterLoginLogsInBySavedValuesAndCookies() {
        logIn(StartTest.launch(), "1001", "R1", "bus123");

        // A new process: a fresh settings instance and cookie manager.
        AppSettings.getInstance(app).reset();
        // A new default CookieManager drops the in-memory cookies, so only the saved preferences
        // can carry the session.
        CookieHandler.setDefault(new CookieManager());
        LoginActivity relaunched = StartTest.launch();
        // While the saved login is tried, the screen shows the no-login layout instead of the
        // forms.
        assertEquals(View.VISIBLE, relaunched.findViewById(R.id.no_login_layout).getVisibility());
        Ui.waitFor(() -> shadowOf(relaunched).peekNextStartedActivity() != null);

        assertEquals(MainActivity.class.getName(), shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());
        // The relaunched login screen finishes itself after starting MainActivity, and the vehicle
        // is filled again by the saved login.
        assertTrue(relaunched.isFinishing());
        assertEquals("KA01", AppSettings.getInstance(app).getVehicle());
    }

    @Test
    public void loginReplyDecodesToGpsAccount() throws Exception {
        // SchoolServer.login returns 0 on success, 1 for a wrong password and -1 when the servers
        // cannot be reached; success fills the GPS account and the vehicle into AppSettings.
        assertEquals(0, SchoolServer.login("2002", "H1", "hill1", app));
        assertEquals("hillside", AppSettings.getInstance(app).getGpsUsername());
        assertEquals("uphill", AppSettings.getInstance(app).getGpsPassword());
        assertEquals("KA09", AppSettings.getInstance(app).getVehicle());
        assertEquals(1, SchoolServer.login("2002", "H1", "hill2", app));
        // Stopping the servers makes the same valid login give -1.
        servers.stop();
        assertEquals(-1, SchoolServer.login("2002", "H1", "hill1", app));
        servers = BusServers.start();
    }

    @Test
    public void cookieStoreSavesAndRestoresOnlySessionCookies() throws Exception {
        // Each saved cookie is stored under its name plus _value.
        SharedPreferences prefs = app.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE);
        URI gps = new URI("https://gps.busfleet.example/json/login/");
        CookieManager before = new CookieManager();
        CookieHandler.setDefault(before);
        before.getCookieStore().add(gps, new HttpCookie("sessionid", "s1"));
        before.getCookieStore().add(gps, new HttpCookie("csrftoken", "c1"));
        // A cookie other than sessionid and csrftoken is not saved.
        before.getCookieStore().add(gps, new HttpCookie("theme", "dark"));
        CookieStore.saveCookies(prefs);
        assertEquals("s1", prefs.getString("sessionid_value", null));
        assertNull(prefs.getString("theme_value", null));

        // The fresh manager already holds a csrftoken, so restore meets a clash with the saved
        // one.
        CookieManager after = new CookieManager();
        CookieHandler.setDefault(after);
        after.getCookieStore().add(gps, new HttpCookie("csrftoken", "c2"));
        CookieStore.restoreCookies(prefs);
        assertEquals("sessionid=s1", cookie(after, gps, "sessionid"));
        // A cookie the store already holds is kept, not overwritten.
        assertEquals("csrftoken=c2", cookie(after, gps, "csrftoken"));
    }

    /**
     * Returns the named cookie for the URI as name=value, or null when the store has none.
     */
    private static String cookie(CookieManager manager, URI uri, String name) {
        for (HttpCookie cookie : manager.getCookieStore().get(uri))
            if (cookie.getName().equals(name))
                return cookie.getName() + "=" + cookie.getValue();
        return null;
    }
}
