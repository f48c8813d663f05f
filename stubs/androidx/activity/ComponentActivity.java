/*
 * Stand-in for AndroidX's activity base (androidx.activity); see
 * androidx.appcompat.app.AppCompatActivity for why. Only the members the app calls, written from
 * its callers. The options menu is built and handled by the menu providers held in menuHostHelper.
 */
package androidx.activity;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.view.MenuHostHelper;

/**
 * AndroidX keeps its menu host helper private behind addMenuProvider; here callers reach this
 * public field directly.
 */
public class ComponentActivity extends Activity {

    /** Menu host helper; its Runnable invalidates the options menu. */
    public final MenuHostHelper menuHostHelper = new MenuHostHelper(new Runnable() {
        @Override
        public void run() {
            invalidateOptionsMenu();
        }
    });

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        menuHostHelper.onCreateMenu(menu, getMenuInflater());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return menuHostHelper.onMenuItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
