package d.p;

import d.k.b.f;

import kotlin.collections.ArraysKt;
import kotlin.text.CharsKt;

import java.util.NoSuchElementException;

/**
 * This file contains extension functions for String objects.
 */
public class d_2 extends c_2 {

    /**
     * Returns the index of the last character, or -1 if the char sequence is empty.
     */
    public static final int a(CharSequence $this$lastIndex) {
        f.e($this$lastIndex, "<this>");
        return $this$lastIndex.length() - 1;
    }

    /*
     * Return the string immediately after the last occurrence of the delimiter,
     * e.g. for the string "image.png" and '.', this gives "png".
     * If there's no delimiter, missingDelimiterValue is returned, or the whole string when bit 2
     * of the mask is set.
     */
    public static String c(String str, char delimiter, String missingDelimiterValue, int mask) {
        String result;
        if ((mask & 2) != 0) {
            result = str;
        } else {
            result = missingDelimiterValue;
        }
        f.e(str, "<this>");
        f.e(result, "missingDelimiterValue");
        int lastIndex = a(str);
        f.e(str, "<this>");
        // Searching from the last index covers the whole string. For an empty string lastIndex is
        // -1, lastIndexOf returns -1, and the fallback is returned.
        int index = str.lastIndexOf(delimiter, lastIndex);
        if (index == -1) {
            return result;
        }
        // A trailing delimiter yields an empty string, e.g. "file." with '.' gives "".
        String substring = str.substring(index + 1, str.length());
        f.d(substring, "this as java.lang.String\u2026ing(startIndex, endIndex)");
        return substring;
    }

    /**
     * Returns first index of [c], or -1 if the char sequence does not contain it starting from the given [start].
     *
     * @param c character to look for
     * @param start first index to scan from
     * @param ignoreCase true to ignore character case when matching a character
     * @param mask bit 2 resets start to 0, bit 4 resets ignoreCase to false
     */
    public static int b(CharSequence charSequence, char c, int start, boolean ignoreCase, int mask) {
        if ((mask & 2) != 0) {
            start = 0;
        }
        if ((mask & 4) != 0) {
            ignoreCase = false;
        }
        f.e(charSequence, "<this>");
        int index;
        if (!ignoreCase) {
            // Any char sequence is searched through its text. String.indexOf treats a negative
            // start as 0 and returns -1 for a start past the end.
            index = charSequence.toString().indexOf(c, start);
        } else {
            char[] chars = {c};
            f.e(charSequence, "<this>");
            f.e(chars, "chars");
            if (ignoreCase) {
                // A negative start is clamped to 0, and the range ends at the last index.
                d.m.a range = new d.m.c_2(start < 0 ? 0 : start, a(charSequence));
                index = range.d;
                int last = range.e;
                int step = range.f;
                int hasNext;
                // For an empty range the loop body never runs and -1 is returned.
                if (step > 0 ? index <= last : index >= last) {
                    hasNext = 1;
                } else {
                    hasNext = 0;
                }
                if (hasNext == 0) {
                    index = last;
                }
                while (hasNext != 0) {
                    int next;
                    // The last element clears hasNext instead of stepping, so next never passes
                    // last and step + index cannot overflow when last is near Integer.MAX_VALUE.
                    if (index == last) {
                        if (hasNext == 0) {
                            throw new NoSuchElementException();
                        }
                        next = index;
                        hasNext = 0;
                    } else {
                        next = step + index;
                    }
                    char charAt = charSequence.charAt(index);
                    int charIndex = 0;
                    int matched;
                    // Scans the one-element chars array; the bound 1 must match its length.
                    while (true) {
                        if (charIndex >= 1) {
                            matched = 0;
                            break;
                        }
                        if (CharsKt.equals(chars[charIndex], charAt, ignoreCase)) {
                            matched = 1;
                            break;
                        }
                        charIndex++;
                    }
                    if (matched != 0) {
                        return index;
                    }
                    index = next;
                }
                return -1;
            }
            char single = ArraysKt.single(chars);
            index = ((String) charSequence).indexOf(single, start);
        }
        return index;
    }
}
