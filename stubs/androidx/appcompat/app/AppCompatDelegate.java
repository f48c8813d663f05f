/*
 * Stand-in for AndroidX appcompat's app delegate (see AppCompatActivity for why): it sets the
 * application's locales for every open activity (recreated) and every one started after.
 */
package androidx.appcompat.app;

import androidx.core.os.LocaleListCompat;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppCompatDelegate {
    /** The locales set by setApplicationLocales(); null while none were set. */
    public static LocaleListCompat locales;
    /** The activities created and not yet destroyed. */
    public static final List<AppCompatActivity> open = new CopyOnWriteArrayList<>();

    public static void setApplicationLocales(LocaleListCompat localeList) {
        locales = localeList;
        Locale.setDefault(localeList.get(0));
        // Recreates open activities even for unchanged locales; appcompat below API 33 skips an
        // unchanged list.
        for (AppCompatActivity activity : open) {
            activity.recreate();
        }
    }
}
