// Stand-in for the support library's ActionBar: it forwards to the platform action bar of the
// activity's window.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar platformBar;

    ActionBar(android.app.ActionBar platformBar) {
        this.platformBar = platformBar;
    }

    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        platformBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    static ActionBar of(android.app.ActionBar platformBar) {
        return platformBar == null ? null : new ActionBar(platformBar);
    }
}
