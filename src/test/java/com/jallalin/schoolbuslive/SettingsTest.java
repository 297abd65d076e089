/*
 * Robolectric tests of the stop list in SettingsActivity. setUp writes schoolId 1001 to the
 * JallalinPreferences file, resets AppSettings and starts BusServers, and tearDown stops the
 * servers after each test. The single-pane test waits for stopListPreference, compares its entries
 * with STOPS, ticks one stop in the dialog, then checks the summary and the set stored under
 * stop_list in the default preferences. The xlarge test expects multi pane and waits for
 * GeneralPreferenceFragment, found by scanning the fragment manager, to fill its own stop list.
 */
package com.jallalin.schoolbuslive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import servers.BusServers;

/** The stop list of the logged-in school, in single and multi pane. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Expected entries in order, since assertArrayEquals compares position by position; index 2 is
     * the one the dialog ticks.
     */
    private static final String[] STOPS = {"Main Gate", "Park Street", "Lake View", "Old Market"};
    private BusServers servers;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the school id is stored before any activity is built.
        app.getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE).edit().putString("schoolId", "1001").commit();
        AppSettings.getInstance(app).reset();
        servers = BusServers.start();
    }

    @After
    public void tearDown() {
        servers.stop();
    }

    @Test
    public void singlePaneListsSchoolStopsAndSummarisesChoice() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Ui.waitFor(() -> settings.stopListPreference != null);
        assertArrayEquals(STOPS, settings.stopListPreference.getEntries());
        assertFalse(settings.onIsMultiPane());

        // The user opens Stops, ticks Lake View and confirms.
        ListView list = settings.findViewById(android.R.id.list);
        // Row 0 must be the Stops preference for its dialog to open.
        list.performItemClick(null, 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Position 2 of STOPS is Lake View.
        dialog.getListView().performItemClick(null, 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A condition that is already true still idles the main looper once, so work posted by the
        // confirm runs before the checks.
        Ui.waitFor(() -> true);

        // The expected summary keeps a space before the chosen stop's name.
        assertEquals(" Lake View", settings.stopListPreference.getSummary().toString());
        assertEquals(Collections.singleton("Lake View"),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("stop_list", null));
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void multiPaneShowsHeadersAndFragmentFillsList() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.onIsMultiPane());
        assertTrue(settings.hasHeaders());
        assertTrue(settings.isValidFragment(SettingsActivity.GeneralPreferenceFragment.class.getName()));
        assertFalse(settings.isValidFragment("com.example.OtherFragment"));

        // In multi pane the list lives in the fragment, which may attach or load later, so both
        // are waited for.
        Ui.waitFor(() -> fragment(settings) != null && fragment(settings).stopListPreference != null);
        assertArrayEquals(STOPS, fragment(settings).stopListPreference.getEntries());
        assertTrue(Ui.screen(settings).contains("General"));
    }

    /**
     * Returns null until a GeneralPreferenceFragment is attached, so waitFor keeps polling.
     */
    private static SettingsActivity.GeneralPreferenceFragment fragment(SettingsActivity settings) {
        for (Fragment fragment : settings.getFragmentManager().getFragments())
            if (fragment instanceof SettingsActivity.GeneralPreferenceFragment)
                return (SettingsActivity.GeneralPreferenceFragment) fragment;
        return null;
    }
}
