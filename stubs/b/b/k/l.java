/*
 * Stand-in for AndroidX's activity base (androidx.appcompat), which no registry here serves. It
 * applies the locales chosen through b.b.k.n and keeps n's list of open activities.
 */
package b.b.k;

import android.app.ActionBar;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.activity.ComponentActivity;

public class l extends ComponentActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (n.locales != null) {
            Configuration override = new Configuration();
            override.setLocales(n.locales.a);
            applyOverrideConfiguration(override);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        n.open.add(this);
    }

    @Override
    protected void onDestroy() {
        n.open.remove(this);
        super.onDestroy();
    }

    /** The window's action bar, or null without one. */
    public f w() {
        ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new f(actionBar);
    }

    /** The fragment manager that dialogs are shown with. */
    public FragmentManager r() {
        return getFragmentManager();
    }
}
