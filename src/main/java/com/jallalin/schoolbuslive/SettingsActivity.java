/*
 * A settings screen whose stop_list multi-select choices are fetched with
 * SchoolServer.fetchStopList for the current school id. onPostCreate always runs LoadStopsTask. On
 * a screen below extra-large, its result is used by setupPreferences, which adds pref_general and
 * fills stop_list. On an extra-large screen, headers from pref_headers open
 * GeneralPreferenceFragment, which fetches and fills stop_list itself. bindSummary attaches
 * summaryUpdater so each bound preference's summary shows its current value.
 */
package com.jallalin.schoolbuslive;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SettingsActivity extends DelegatePreferenceActivity {

    /**
     * Fetches the stop names in the background while a loading dialog is shown, then builds the
     * screen on the UI thread.
     */
    private class LoadStopsTask extends AsyncTask<Void,Void,Void>{

        ArrayList<String> stops;
        @Override
        protected Void doInBackground(Void... params) {
            stops = SchoolServer.fetchStopList(busData.getSchoolId());
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // The list is copied into an array, because the entry setters take CharSequence
            // arrays.
            stopEntries = new String[stops.size()];
            int i=0;
            for(String stop:stops) {
                stopEntries[i] = stop;
                i++;
            }
            // The dialog is dismissed before the preferences are added; setupPreferences does
            // nothing in multi-pane mode.
            loadingDialog.dismiss();
            setupPreferences();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage("Loading.....");
            loadingDialog.show();
        }
    }

    private void setupPreferences() {
        // Only the single-pane layout adds preferences here; in multi-pane,
        // GeneralPreferenceFragment shows them.
        if (isSinglePane(this)) {
            addPreferencesFromResource(R.xml.pref_general);
            stopListPreference = (MultiSelectListPreference) findPreference("stop_list");
            stopListPreference.setEntries(stopEntries);
            // Entries and values are the same strings, so the stored selection holds the stop
            // names themselves.
            stopListPreference.setEntryValues(stopEntries);
            bindSummary(stopListPreference);
        }
    }

    private void setupActionBar() {
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private static boolean isLargeScreen(Context context) {
        // Masking screenLayout leaves the size class; XLARGE is the largest class, so only
        // extra-large screens count as large.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    private static boolean isSinglePane(Context context) {
        return (!isLargeScreen(context));
    }

    /**
     * For a multi-select, the summary joins the values, each with a leading space; for example,
     * {"A","B"} gives " A B" in the set's iteration order. A null set falls back to the
     * preference's current values. Other preferences show value.toString(). Returning true lets
     * the change be saved.
     */
    private static Preference.OnPreferenceChangeListener summaryUpdater = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            if (preference instanceof MultiSelectListPreference) {

                MultiSelectListPreference mListP = (MultiSelectListPreference) preference;
                String summary = "";
                Set<String> values = ((Set<String>) value);

                if (values == null) {
                    values = mListP.getValues();
                }

                for (String string : values) {
                    summary += " " + string;
                }
                preference.setSummary(summary);
            } else {
                preference.setSummary(value.toString());
            }
            return true;
        }
    };

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #summaryUpdater
     */
    private static void bindSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(summaryUpdater);

        // For a string-set key, getString throws ClassCastException. For a missing key, the ""
        // default reaches the listener's Set cast and throws the same exception. Either way the
        // catch below retries.
        try {
            // Trigger the listener immediately with the preference's
            // current value.
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(
                                    preference.getContext()).getString(
                                    preference.getKey(), ""));
        } catch (ClassCastException exception) {
            exception.printStackTrace();
            // With a null default the listener falls back to mListP.getValues(); on first use that
            // set is usually empty, which gives an empty summary.
            summaryUpdater.onPreferenceChange(preference,
                    PreferenceManager
                            .getDefaultSharedPreferences(
                                    preference.getContext()).getStringSet(
                                    preference.getKey(), null));
        }
    }

    Context context;
    AppSettings busData;
    MultiSelectListPreference stopListPreference;
    String[] stopEntries;
    ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        busData = AppSettings.getInstance(context);
        setupActionBar();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // onPostCreate runs after onCreate has set context and busData, which the task needs.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            (new LoadStopsTask()).executeOnExecutor(AsyncTaskExecutor.executor);
        }
        else{
            (new LoadStopsTask()).execute();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be loaded through headers or intents.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || GeneralPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onIsMultiPane() {
        // Since isSinglePane is the negation of isLargeScreen, this is true only on extra-large
        // screens.
        return isLargeScreen(this) && !isSinglePane(this);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Headers are loaded only in multi-pane; single-pane adds pref_general directly in
        // setupPreferences.
        if (!isSinglePane(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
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

    /**
     * The multi-pane settings page: it adds pref_general at once, then fills stop_list with
     * entries after its own fetch finishes.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {

        Context context;
        AppSettings busData;
        MultiSelectListPreference stopListPreference;
        String[] stopEntries;
        ProgressDialog loadingDialog;

        private class FragmentLoadStopsTask extends AsyncTask<Void,Void,Void>{

            ArrayList<String> stops;
            @Override
            protected Void doInBackground(Void... params) {
                stops = SchoolServer.fetchStopList(busData.getSchoolId());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                stopEntries = new String[stops.size()];
                int i=0;
                for(String stop:stops) {
                    stopEntries[i] = stop;
                    i++;
                }
                // findPreference works here because onCreate already added pref_general.
                stopListPreference = (MultiSelectListPreference) findPreference("stop_list");
                stopListPreference.setEntries(stopEntries);
                stopListPreference.setEntryValues(stopEntries);
                bindSummary(stopListPreference);
                loadingDialog.dismiss();
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = new ProgressDialog(context);
                loadingDialog.setMessage("Loading.....");
                loadingDialog.show();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);
            setHasOptionsMenu(true);
            // The hosting activity is kept as the context for the loading dialog and for
            // AppSettings.
            context = getActivity();
            busData = AppSettings.getInstance(context);
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                (new FragmentLoadStopsTask()).executeOnExecutor(AsyncTaskExecutor.executor);
            }
            else{
                (new FragmentLoadStopsTask()).execute();
            }

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean result;
            switch (item.getItemId()) {
                case android.R.id.home:
                    // Up starts a new SettingsActivity instead of finishing the current one.
                    startActivity(new Intent(getActivity(),SettingsActivity.class));
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
                    break;
            }
            return result;
        }
    }
}
