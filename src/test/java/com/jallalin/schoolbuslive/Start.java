/*
 * Drives the app screen by screen from words given on the command line. main runs the start test
 * through JUnitCore, prints each failure's trace and exits with 0 or 1. start reads the start.args
 * property and feeds its words to the screens in turn: a school id, then a route and password,
 * then menu item id names on the main screen. After each step show prints the texts and writes a
 * picture, and next waits for the following activity or a sign of failure.
 */
package com.jallalin.schoolbuslive;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import servers.BusServers;

/**
 * Starts the app as Android does, under Robolectric, with the servers' stand-in running: the
 * Application, then the manifest's launcher activity. The arguments are what a user does:
 * -Dstart="[school ID [route password [menu item ...]]]". Each screen's texts are printed and its picture
 * written to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /**
     * Counts screens shown, so file names number them in order: 01-LoginActivity, 02-LoginActivity
     * and so on.
     */
    private int shots;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Empty when the property is unset; for example "1001 R1 pw" gives three words: school,
        // route name, password.
        String joined = System.getProperty("start.args", "").trim();
        String[] args = joined.isEmpty() ? new String[0] : joined.split("\\s+");
        BusServers servers = BusServers.start();
        try {
            StartTest.installPlayServices();
            final LoginActivity login = StartTest.launch();
            show(login);
            if (args.length < 1)
                return;
            ((EditText) login.findViewById(R.id.school_id)).setText(args[0]);
            login.findViewById(R.id.nextButton).performClick();
            Ui.waitFor(() -> login.findViewById(R.id.progress_login).getVisibility() == View.GONE);
            show(login);
            // Two words stop here as well, since the route needs its password.
            if (args.length < 3)
                return;
            Spinner routes = (Spinner) login.findViewById(R.id.route_id);
            // Selects the route whose item equals the word; with no match the default stays, and
            // with repeats the last match wins.
            for (int i = 0; i < routes.getCount(); ++i)
                if (routes.getItemAtPosition(i).equals(args[1]))
                    routes.setSelection(i);
            ((EditText) login.findViewById(R.id.password)).setText(args[2]);
            login.findViewById(R.id.loginButton).performClick();
            // Null when the login error shows or a toast appears with no activity started; the
            // login screen is then shown with its error.
            Activity main = next(login, () -> login.findViewById(R.id.login_error).getVisibility() == View.VISIBLE);
            if (main == null) {
                show(login);
                return;
            }
            Ui.waitFor(() -> ((android.widget.TextView) main.findViewById(R.id.route_name)).length() > 0);
            show(main);
            for (int i = 3; i < args.length; ++i) {
                // Each further word is an id name looked up in this package's resources.
                shadowOf(main).clickMenuItem(main.getResources().getIdentifier(args[i], "id", main.getPackageName()));
                Activity shown = next(main, () -> ShadowAlertDialog.getLatestAlertDialog() instanceof AlertDialog
                        && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
                // A fixed two seconds of looper driving lets the screen or dialog finish loading
                // before it is read.
                long settled = System.currentTimeMillis() + 2000;
                Ui.waitFor(() -> System.currentTimeMillis() > settled);
                if (shown == null)
                    System.out.println("(dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle() + ")");
                else
                    show(shown);
            }
        } finally {
            servers.stop();
        }
    }

    /** Waits for the activity that the screen starts, and starts it; null when failed comes first. */
    private Activity next(Activity activity, java.util.function.BooleanSupplier failed) throws Exception {
        Ui.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null || failed.getAsBoolean()
                || ShadowToast.getLatestToast() != null);
        // Unlike peekNextStartedActivity, this takes the intent off the queue, so a later call
        // waits for a new one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null)
            return null;
        // The class comes from the intent's component and is built with the intent, so its extras
        // reach the new activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void show(Activity activity) throws Exception {
        String name = String.format("%02d-%s", ++shots, activity.getClass().getSimpleName());
        System.out.println("=== " + name + (ShadowToast.getLatestToast() != null ? " (toast: " + ShadowToast.getTextOfLatestToast() + ")" : ""));
        System.out.print(Ui.screen(activity));
        System.out.println("[screenshot " + Ui.screenshot(activity, name) + "]");
    }
}
