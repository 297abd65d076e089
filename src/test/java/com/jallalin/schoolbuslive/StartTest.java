/*
 * Robolectric checks of the launcher, plus two helpers that Start also uses: installPlayServices
 * registers the com.google.android.gms package and launch builds LoginActivity from the manifest's
 * launch intent. The first test launches with that package present and checks the school step, the
 * cookie handler and the repeating alarm. The second leaves the package out and expects
 * ErrorActivity instead of the login.
 */
package com.jallalin.schoolbuslive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.CookieHandler;
import java.net.CookieManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static void installPlayServices() {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        // Only the package name is set; a lookup by that name finds it, and the second test, which
        // skips this call, does not.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
    }

    static LoginActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent the manifest declares, so the activity starts as it would from the
        // home screen.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(LoginActivity.class, launcher).setup().get();
    }

    @Test
    public void launcherShowsSchoolStepAndSchedulesAlarm() {
        installPlayServices();
        LoginActivity activity = launch();

        // Launching installs a CookieManager as the process-wide cookie handler.
        assertTrue(CookieHandler.getDefault() instanceof CookieManager);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.uid_query_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nextButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.uid_error).getVisibility());

        AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        // 5 * 60 * 1000 = 300000 ms, a five-minute repeat.
        assertEquals(5 * 60 * 1000, alarm.interval);
        // The alarm's PendingIntent must target AlarmReceiver.
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AlarmReceiver.class.getName(), broadcast.getComponent().getClassName());
    }

    @Test
    public void withoutPlayServicesErrorActivityOpens() {
        // A saved login flag is set, yet no gms package is installed here.
        RuntimeEnvironment.getApplication().getSharedPreferences("JallalinPreferences", Context.MODE_PRIVATE)
                .edit().putBoolean("loggedIn", true).apply();
        LoginActivity activity = launch();
        // A saved login is not tried behind the error screen.
        assertEquals(View.GONE, activity.findViewById(R.id.no_login_layout).getVisibility());

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), started.getComponent().getClassName());
        // The login activity finishes itself as it hands over to ErrorActivity.
        assertTrue(activity.isFinishing());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, started).setup().get();
        assertTrue(Ui.screen(error).contains("Google Play services is not installed"));
    }
}
