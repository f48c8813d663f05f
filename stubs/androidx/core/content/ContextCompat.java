/*
 * Stand-in for AndroidX core's context helper (see androidx.appcompat.app.AppCompatActivity for
 * why).
 */
package androidx.core.content;

import android.content.Context;

public class ContextCompat {

    /** The colour of the given resource. */
    public static int getColor(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
