/*
 * Stand-in for AndroidX core's menu provider interface (see androidx.appcompat.app.AppCompatActivity
 * for why).
 */
package androidx.core.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Unlike AndroidX, no onPrepareMenu or onMenuClosed defaults.
 */
public interface MenuProvider {

    /** Adds this provider's items to the menu. */
    void onCreateMenu(Menu menu, MenuInflater menuInflater);

    /** Handles a chosen item; true when it was this provider's. */
    boolean onMenuItemSelected(MenuItem menuItem);
}
