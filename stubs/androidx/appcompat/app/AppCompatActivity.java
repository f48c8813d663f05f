/*
 * Stand-in for AndroidX appcompat's activity base. The registry serves appcompat's AAR, but its
 * resources declare framework attributes newer than the API 29 framework that aapt builds against
 * here. It applies the locales chosen through AppCompatDelegate and keeps the delegate's list of
 * open activities.
 */
package androidx.appcompat.app;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.LocaleList;

import androidx.activity.ComponentActivity;

public class AppCompatActivity extends ComponentActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        if (AppCompatDelegate.locales != null) {
            Configuration override = new Configuration();
            override.setLocales((LocaleList) AppCompatDelegate.locales.unwrap());
            applyOverrideConfiguration(override);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.open.add(this);
    }

    @Override
    protected void onDestroy() {
        AppCompatDelegate.open.remove(this);
        super.onDestroy();
    }

    /** The window's action bar, or null without one. */
    public ActionBar getSupportActionBar() {
        android.app.ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBar(actionBar);
    }

    /** The fragment manager that dialogs are shown with; here the framework's. */
    public FragmentManager getSupportFragmentManager() {
        // Appcompat returns an androidx.fragment FragmentManager; this returns the framework's
        // android.app one.
        return getFragmentManager();
    }
}
