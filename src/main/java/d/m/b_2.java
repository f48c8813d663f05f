/*
 * Iterates first, first + step and so on up to last, keeping only the next value and a hasNext
 * flag.
 */
package d.m;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over a progression of values of type `Int`.
 */
public final class b_2 implements Iterator<Integer> {
    public final int step;
    public final int last;
    public boolean hasNext;
    public int next;

    /**
     * Empty when first is already past last in the step's direction.
     */
    public b_2(int first, int last, int step) {
        this.step = step;
        this.last = last;
        // first 1, last 3, step 1 starts at 1. first 5, last 3, step 1 is empty and sets next to
        // last.
        this.hasNext = step > 0 ? first <= last : first >= last;
        this.next = hasNext ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    /**
     * The last element clears hasNext instead of stepping, so the value never overflows.
     */
    @Override
    public Integer next() {
        int value = next;
        // last must be reachable from first in whole steps. For 1..3, the call that returns 3
        // clears hasNext, and one more call throws.
        if (value == last) {
            if (!hasNext) {
                throw new NoSuchElementException();
            }
            hasNext = false;
        } else {
            next += step;
        }
        return value;
    }
}
