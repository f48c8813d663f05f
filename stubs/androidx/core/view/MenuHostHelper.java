/*
 * Stand-in for AndroidX core's menu host helper (see androidx.appcompat.app.AppCompatActivity for
 * why): it holds the menu providers of an activity and the Runnable that invalidates its options
 * menu.
 */
package androidx.core.view;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MenuHostHelper {
    public final Runnable onInvalidateMenuCallback;
    /**
     * Adding to this list does not run the invalidate callback, unlike AndroidX's addMenuProvider,
     * which runs it.
     */
    public final List<MenuProvider> menuProviders = new CopyOnWriteArrayList<>();

    public MenuHostHelper(Runnable onInvalidateMenuCallback) {
        this.onInvalidateMenuCallback = onInvalidateMenuCallback;
    }

    public void onCreateMenu(Menu menu, MenuInflater menuInflater) {
        for (MenuProvider provider : menuProviders) {
            provider.onCreateMenu(menu, menuInflater);
        }
    }

    public boolean onMenuItemSelected(MenuItem item) {
        for (MenuProvider provider : menuProviders) {
            if (provider.onMenuItemSelected(item)) {
                return true;
            }
        }
        return false;
    }
}
