/*
 * Stand-in for AndroidX's context helper (androidx.core), which no registry here serves.
 */
package b.h.e;

import android.content.Context;

public class a {

    /** The colour of the given resource. */
    public static int a(Context context, int colorId) {
        return context.getColor(colorId);
    }
}
