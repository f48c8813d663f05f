/*
 * Stand-in for AndroidX's menu provider interface (androidx.core), which no registry here serves.
 */
package b.h.l;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

public interface m {

    /** Adds this provider's items to the menu. */
    void c(Menu menu, MenuInflater menuInflater);

    /** Handles a chosen item; true when it was this provider's. */
    boolean a(MenuItem menuItem);
}
