/*
 * Stand-in for AndroidX core's locale list (see androidx.appcompat.app.AppCompatActivity for why):
 * it wraps the framework's LocaleList.
 */
package androidx.core.os;

import android.os.LocaleList;

import java.util.Locale;

public class LocaleListCompat {
    private final LocaleList localeList;

    private LocaleListCompat(LocaleList localeList) {
        this.localeList = localeList;
    }

    /** The locale list of comma-separated language tags. */
    public static LocaleListCompat forLanguageTags(String languageTags) {
        return new LocaleListCompat(LocaleList.forLanguageTags(languageTags));
    }

    public Locale get(int index) {
        return localeList.get(index);
    }

    /** The framework's LocaleList. */
    public Object unwrap() {
        return localeList;
    }
}
