/*
 * Stand-in for AndroidX's app delegate (androidx.appcompat), which no registry here serves: it sets
 * the application's locales for every open activity (recreated) and every one started after.
 */
package b.b.k;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import b.h.h.d_2;

public class n {
    /** The locales set by r(); null while none were set. */
    public static d_2 locales;
    /** The activities created and not yet destroyed. */
    public static final List<l> open = new CopyOnWriteArrayList<>();

    public static void r(d_2 localeList) {
        locales = localeList;
        Locale.setDefault(localeList.a.get(0));
        for (l activity : open) {
            activity.recreate();
        }
    }
}
