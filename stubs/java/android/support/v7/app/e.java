// Stand-in for the support library's AppCompat delegate (shrunk name "e"), as
// DelegatePreferenceActivity calls it. Content views, the menu inflater and the action bar go
// through the activity's platform window, so PreferenceActivity's own list still appears.
package android.support.v7.app;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class e {
    private final Activity activity;

    private e(Activity activity) {
        this.activity = activity;
    }

    /** create(activity, callback); the callback is not used. */
    public static e a(Activity activity, Object callback) {
        return new e(activity);
    }

    /** getSupportActionBar. */
    public ActionBar a() {
        return ActionBar.of(activity.getActionBar());
    }

    /** getMenuInflater. */
    public MenuInflater b() {
        return new MenuInflater(activity);
    }

    /** setContentView(int). */
    public void b(int layoutResID) {
        activity.getWindow().setContentView(layoutResID);
    }

    /** setContentView(View). */
    public void a(View view) {
        activity.getWindow().setContentView(view);
    }

    /** setContentView(View, LayoutParams). */
    public void a(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().setContentView(view, params);
    }

    /** addContentView. */
    public void b(View view, ViewGroup.LayoutParams params) {
        activity.getWindow().addContentView(view, params);
    }

    /** invalidateOptionsMenu, on the window so that the activity's override is not re-entered. */
    public void f() {
        activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
    }

    // The platform activity already does the rest of the delegate's work itself: installing the
    // view factory (h), onCreate (a), onPostCreate (b), onPostResume (e), onStop (d),
    // onDestroy (g), configuration changes (a) and title changes (a).
    public void h() {
    }

    public void a(Bundle savedInstanceState) {
    }

    public void b(Bundle savedInstanceState) {
    }

    public void e() {
    }

    public void d() {
    }

    public void g() {
    }

    public void a(Configuration newConfig) {
    }

    public void a(CharSequence title) {
    }
}
