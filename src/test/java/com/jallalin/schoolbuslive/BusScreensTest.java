/*
 * Robolectric tests that log in through the real login screen against local BusServers, then check
 * the details screen, the map screen and log out. Each test gets fresh servers and a reset
 * AppSettings instance from setUp. detailsAfterLogin chains StartTest.launch and LoginTest.logIn
 * into a resumed MainActivity. Some tests change servers.data() mid-run to make the bus stop or
 * move, then pause and resume the screen so it fetches again, and check that the views follow.
 */
package com.jallalin.schoolbuslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Collections;

import servers.BusServers;

/** The details screen, the map and log out, after a login through the login screen. */
@RunWith(RobolectricTestRunner.class)
public class BusScreensTest {
    private BusServers servers;
    private Context app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The app's main preferences file, where the login state is kept; the logout tests read it
        // back.
        prefs = app.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE);
        // AppSettings is a shared instance, so values from an earlier test would otherwise leak
        // into this one.
        AppSettings.getInstance(app).reset();
        // Without Play services the launch would show the error screen instead of the login
        // screen.
        StartTest.installPlayServices();
        servers = BusServers.start();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * School 1001 is the one the test servers know. setup takes MainActivity through create, start
     * and resume, and waiting for a non-empty route name means the first detail fetch has filled
     * the screen before the caller asserts.
     */
    static ActivityController<MainActivity> detailsAfterLogin(String route, String password) {
        Intent started = LoginTest.logIn(StartTest.launch(), "1001", route, password);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, started).setup();
        Ui.waitFor(() -> text(controller.get(), R.id.route_name).length() > 0);
        return controller;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void detailsShowMovingThenStoppedVehicle() throws Exception {
        ActivityController<MainActivity> controller = detailsAfterLogin("R1", "bus123");
        MainActivity main = controller.get();
        assertEquals("R1[KA01]", text(main, R.id.route_name));
        // A moving bus is shown with green route text; the stopped case below expects red.
        assertEquals(Color.rgb(0, 131, 0), ((TextView) main.findViewById(R.id.route_name)).getCurrentTextColor());
        assertEquals("MG Road, Bengaluru", text(main, R.id.address));
        assertEquals("2026-12-16 08:05:12", text(main, R.id.date_time));
        assertEquals("Moving", text(main, R.id.status));
        assertEquals("32.5", text(main, R.id.speed));

        // The bus stops; back on the screen the details are fetched again at once.
        servers.data().getJSONObject("vehicles").getJSONObject("KA01").put("status", "Stop").put("speed", 0);
        // Pausing must cancel the running update task. The double cast lets the field be checked
        // as an AsyncTask whatever its declared type.
        controller.pause();
        assertTrue(((android.os.AsyncTask<?, ?, ?>) (Object) main.updateTask).isCancelled());
        controller.resume();
        Ui.waitFor(() -> text(main, R.id.status).equals("Stop"));
        assertEquals(Color.rgb(227, 30, 36), ((TextView) main.findViewById(R.id.route_name)).getCurrentTextColor());
        // Speed was stored as the integer 0 but shows as 0.0, so the screen formats it as a
        // double.
        assertEquals("0.0", text(main, R.id.speed));
        controller.pause().stop().destroy();
    }

    @Test
    public void mapShowsMarkerInfoWindowAndTogglesType() throws Exception {
        ActivityController<MainActivity> details = detailsAfterLogin("R2", "bus456");
        // The menu click only records the intent; the map activity is then built from it by hand,
        // with details paused as it would be behind the map.
        shadowOf(details.get()).clickMenuItem(R.id.show_map_view);
        Intent started = shadowOf(details.get()).getNextStartedActivity();
        details.pause();
        ActivityController<MapViewActivity> controller = Robolectric.buildActivity(MapViewActivity.class, started).setup();
        MapViewActivity map = controller.get();
        // The marker is made after an asynchronous fetch, so its fields are read only once it
        // exists.
        Ui.waitFor(() -> map.marker != null);

        assertEquals("R2[KA02]", map.marker.getTitle());
        // The snippet holds address, date-time, speed and status on four lines, and the info
        // window's views repeat the same title and snippet.
        assertEquals("Address: Koramangala, Bengaluru\nDate-Time: 2026-12-16 08:01:40\nSpeed: 0.0\nStatus: Stop", map.marker.getSnippet());
        assertEquals(R.drawable.ic_stop, map.markerIcon);
        assertEquals(Color.rgb(227, 36, 39), map.markerColor);
        assertEquals(map.marker.getSnippet(), text(map, R.id.marker_snippet));
        assertEquals("R2[KA02]", text(map, R.id.marker_title));
        // The camera opens at zoom 14.
        assertEquals(14f, map.cameraPosition.zoom, 0);

        // The bus moves; the camera follows it.
        servers.data().getJSONObject("vehicles").getJSONObject("KA02").put("lat", 12.9401);
        // Pause then resume forces a new fetch; the wait ends only when the camera target reaches
        // the changed latitude.
        controller.pause().resume();
        Ui.waitFor(() -> map.cameraPosition.target.latitude == 12.9401);

        // Each toggle flips between hybrid and normal, and onPrepareOptionsMenu renames the item
        // after the type a tap would switch to: Map while hybrid shows, Satellite while the normal
        // map shows.
        RoboMenu menu = new RoboMenu(map);
        map.onCreateOptionsMenu(menu);
        map.onOptionsItemSelected(menu.findItem(R.id.change_map_type));
        map.onPrepareOptionsMenu(menu);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.map.getMapType());
        assertEquals("Map", menu.getItem(0).getTitle());
        map.onOptionsItemSelected(menu.findItem(R.id.change_map_type));
        map.onPrepareOptionsMenu(menu);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.map.getMapType());
        assertEquals("Satellite", menu.getItem(0).getTitle());
        controller.pause().stop().destroy();
        // The paused details screen is closed last.
        details.stop().destroy();
    }

    @Test
    public void logoutClearsSavedLoginAndReturnsToLogin() {
        ActivityController<MainActivity> controller = detailsAfterLogin("R1", "bus123");
        MainActivity main = controller.get();
        // A per-school preferences file named after school 1001, plus the stop list in the default
        // preferences; logout must clear both.
        SharedPreferences userPrefs = app.getSharedPreferences("Preferences.1001", Context.MODE_PRIVATE);
        userPrefs.edit().putBoolean("alertsOn", true).apply();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("stop_list", Collections.singleton("Lake View")).apply();

        shadowOf(main).clickMenuItem(R.id.logout);
        // Logout completes asynchronously, so the test waits for the next activity to be started
        // before checking.
        Ui.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Each default is the opposite of the expected value, so a key left in place fails the
        // check.
        assertFalse(prefs.getBoolean("loggedIn", true));
        assertNull(prefs.getString("routeId", null));
        assertNull(prefs.getString("password", null));
        assertNull(prefs.getString("schoolId", null));
        assertFalse(userPrefs.getBoolean("alertsOn", true));
        // The stop list is emptied, not removed: a removed key would give null here.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("stop_list", null).isEmpty());
        controller.pause().stop().destroy();
    }

    @Test
    public void logoutWithoutLiveSessionShowsFailedAndKeepsLogin() {
        ActivityController<MainActivity> controller = detailsAfterLogin("R1", "bus123");
        MainActivity main = controller.get();
        ((CookieManager) CookieHandler.getDefault()).getCookieStore().removeAll();

        // With the session cookies gone, the server refuses the logout.
        shadowOf(main).clickMenuItem(R.id.logout);
        // A ProgressDialog is itself an AlertDialog, so the wait skips the one shown while the
        // request runs.
        Ui.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Failed!", shadowOf(dialog).getTitle());
        assertTrue(dialog.isShowing());
        // A failed logout keeps both the activity and the saved login.
        assertFalse(main.isFinishing());
        assertTrue(prefs.getBoolean("loggedIn", false));
        assertEquals("R1", prefs.getString("routeId", null));
        controller.pause().stop().destroy();
    }
}
