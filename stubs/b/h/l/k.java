/*
 * Stand-in for AndroidX's menu host helper (androidx.core), which no registry here serves: it holds
 * the menu providers of an activity and the Runnable that invalidates its options menu.
 */
package b.h.l;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class k {
    public final Runnable a;
    public final List<m> b = new CopyOnWriteArrayList<>();

    public k(Runnable invalidateMenu) {
        this.a = invalidateMenu;
    }

    public void c(Menu menu, MenuInflater menuInflater) {
        for (m provider : b) {
            provider.c(menu, menuInflater);
        }
    }

    public boolean d(MenuItem item) {
        for (m provider : b) {
            if (provider.a(item)) {
                return true;
            }
        }
        return false;
    }
}
