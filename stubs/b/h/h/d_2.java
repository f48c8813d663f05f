/*
 * Stand-in for AndroidX's locale list (androidx.core), which no registry here serves: it wraps the
 * framework's LocaleList.
 */
package b.h.h;

import android.os.LocaleList;

public class d_2 {
    public final LocaleList a;

    public d_2(LocaleList localeList) {
        this.a = localeList;
    }

    /** The locale list of comma-separated language tags. */
    public static d_2 b(String languageTags) {
        return new d_2(LocaleList.forLanguageTags(languageTags));
    }
}
