/*
 * Stand-in for AndroidX appcompat's action bar (see AppCompatActivity for why): it hands on to the
 * framework's action bar of the window.
 */
package androidx.appcompat.app;

/**
 * Unlike appcompat's abstract ActionBar, this is a concrete wrapper.
 */
public class ActionBar {
    public final android.app.ActionBar actionBar;

    public ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void setTitle(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** Shows or hides the Up button. */
    public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
