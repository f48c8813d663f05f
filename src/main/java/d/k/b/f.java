/*
 * Static wrappers around kotlin.jvm.internal.Intrinsics: two null checks that throw, naming the
 * parameter or the expression, and a null-safe equality test.
 */
package d.k.b;

import kotlin.jvm.internal.Intrinsics;

/**
 * Null checks and equality of the Kotlin runtime, handed on to kotlin-stdlib's Intrinsics.
 */
public class f {

    /**
     * The private constructor leaves only the static methods for use.
     */
    private f() {
    }

    /**
     * Throws when a parameter is null, naming the parameter.
     */
    public static void e(Object value, String paramName) {
        Intrinsics.checkNotNullParameter(value, paramName);
    }

    /**
     * Throws when an expression value is null, quoting the expression.
     */
    public static void d(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
