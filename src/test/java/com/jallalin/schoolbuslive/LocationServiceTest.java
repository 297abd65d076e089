/*
 * Robolectric tests of the background address service. Firing the alarm that the login screen
 * schedules makes a receiver start LocationService, whose loop asks the servers for pending
 * places, resolves each through the device geocoder and inserts the address. DeviceGeocoder
 * replaces the platform geocoder with a static map that each test fills through giveAddress. The
 * service sleeps for minutes between rounds, so waitCuttingSleeps interrupts those sleeps while
 * polling, touching only threads that were not already running fetchLocations when the test
 * started.
 */
package com.jallalin.schoolbuslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import servers.BusServers;

/** The alarm starts the service, which resolves the pending places and inserts their addresses. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationServiceTest.DeviceGeocoder.class)
public class LocationServiceTest {
    private BusServers servers;
    private Context app;
    /**
     * Service threads left by earlier tests, which the waits neither interrupt nor count.
     */
    private final Set<Thread> earlierServiceThreads = new HashSet<>();

    /** The device's geocoder, answering with the addresses that a test gives it. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final Map<String, Address> addresses = new HashMap<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // The key is the two doubles joined by a comma, as giveAddress builds it, so a lookup
            // hits only when the service passes exactly the same values. maxResults is ignored;
            // the answer holds at most one address.
            Address address = addresses.get(latitude + "," + longitude);
            return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
        }
    }

    /**
     * Called with no lines, the address has none, which ends in an insert the server refuses, as
     * the second test relies on.
     */
    private static void giveAddress(double latitude, double longitude, String... lines) {
        Address address = new Address(Locale.US);
        for (int i = 0; i < lines.length; ++i)
            address.setAddressLine(i, lines[i]);
        DeviceGeocoder.addresses.put(latitude + "," + longitude, address);
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The map is static, so it is cleared before each test.
        DeviceGeocoder.addresses.clear();
        servers = BusServers.start();
        // Taken after the servers start but before this test has started any service.
        earlierServiceThreads.addAll(serviceThreads());
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    /**
     * A thread counts as a service thread when fetchLocations appears anywhere on its stack, so it
     * is found whether it is sleeping or talking to the servers.
     */
    private static List<Thread> serviceThreads() {
        List<Thread> threads = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement frame : entry.getValue())
                if (frame.getMethodName().equals("fetchLocations"))
                    threads.add(entry.getKey());
        return threads;
    }

    /** Waits, cutting the service's sleeps short by interrupting them. */
    private void waitCuttingSleeps(BooleanSupplier done) {
        Ui.waitFor(() -> {
            for (Thread thread : serviceThreads()) {
                StackTraceElement[] stack = thread.getStackTrace();
                // Only new threads whose top frame is a sleep method are interrupted, so a request
                // in progress is not cut off.
                if (!earlierServiceThreads.contains(thread) && stack.length > 0 && stack[0].getMethodName().startsWith("sleep"))
                    thread.interrupt();
            }
            return done.getAsBoolean();
        });
    }

    /** Fires the login screen's alarm and starts the service that the receiver asks for. */
    private ServiceController<LocationService> fireAlarm() {
        StartTest.installPlayServices();
        LoginActivity login = StartTest.launch();
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Login scheduled the alarm on launch; firing the next scheduled one delivers its
        // broadcast to the receiver.
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        Ui.waitFor(() -> true);
        Intent start = shadowOf(login.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());

        // While the service runs, another alarm starts nothing.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        // Reporting the started component as running makes isServiceRunning return true, so the
        // receiver skips the start.
        running.service = start.getComponent();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
        Ui.waitFor(() -> true);
        assertNull(shadowOf(login.getApplication()).getNextStartedService());

        // A second start command keeps the one running loop.
        return Robolectric.buildService(LocationService.class, start).create().startCommand(0, 1).startCommand(0, 2);
    }

    @Test
    public void alarmStartsServiceThatInsertsEveryPendingAddress() throws Exception {
        // Two pending places on the servers, both given addresses: the first with two lines, which
        // come back joined by a comma, the second with one.
        giveAddress(12.9716, 77.5946, "MG Road", "Bengaluru 560001");
        giveAddress(12.9352, 77.6245, "Koramangala");
        ServiceController<LocationService> service = fireAlarm();
        JSONArray places = servers.data().getJSONArray("places");
        // The wait ends when the second place has an address; the first is checked afterwards.
        waitCuttingSleeps(() -> places.optJSONObject(1).has("address"));

        assertEquals("MG Road, Bengaluru 560001", places.getJSONObject(0).getString("address"));
        assertEquals("Koramangala", places.getJSONObject(1).getString("address"));
        SharedPreferences prefs = app.getSharedPreferences("JallalinAddressPreferences", Context.MODE_PRIVATE);
        // Once the main loop goes to sleep after a full round, the address preferences hold no
        // next value.
        waitCuttingSleeps(() -> logged("Going to sleep for 10 minutes in main loop"));
        assertNull(prefs.getString("next", null));
        // Resting, the next round asks the server again.
        waitCuttingSleeps(() -> logged("Going to sleep for 5 minutes in first loop"));

        // Destroyed, the service's loop ends.
        service.destroy();
        // Done when every fetchLocations thread predates the test, meaning this service's thread
        // has ended.
        waitCuttingSleeps(() -> earlierServiceThreads.containsAll(serviceThreads()));
    }

    @Test
    public void insertRefusedOtherThanErrLocLeavesInnerLoop() throws Exception {
        // A point the geocoder knows but with no address lines.
        giveAddress(12.9716, 77.5946);
        fireAlarm();
        waitCuttingSleeps(() -> logged("Error while inserting address: ERR_ADDRESS"));
        waitCuttingSleeps(() -> logged("Going to sleep for"));
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocationService"))
            messages.add(item.msg);
        int refused = messages.indexOf("Error while inserting address: ERR_ADDRESS");
        // The message right after the refusal is the main loop's sleep, showing the inner loop was
        // left.
        assertEquals("Going to sleep for 10 minutes in main loop", messages.get(refused + 1));
        // The refused place stays without an address on the server.
        assertFalse(servers.data().getJSONArray("places").optJSONObject(0).has("address"));
    }

    /**
     * A prefix match, so a message can be checked without its variable tail.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocationService"))
            if (item.msg.startsWith(message))
                return true;
        return false;
    }
}
