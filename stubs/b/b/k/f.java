/*
 * Stand-in for AndroidX's action bar (androidx.appcompat), which no registry here serves: it hands
 * on to the framework's action bar of the window.
 */
package b.b.k;

import android.app.ActionBar;

public class f {
    public final ActionBar actionBar;

    public f(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** Sets the title. */
    public void j(CharSequence title) {
        actionBar.setTitle(title);
    }

    /** Shows or hides the Up button. */
    public void h(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }
}
