package d.m;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over a progression of values of type `Int`.
 */
public final class b_2 implements Iterator<Integer> {
    public final int d;
    public final int e;
    public boolean f;
    public int g;

    /**
     * Empty when first is already past last in the step's direction.
     */
    public b_2(int first, int last, int step) {
        this.d = step;
        this.e = last;
        this.f = step > 0 ? first <= last : first >= last;
        this.g = f ? first : last;
    }

    @Override
    public boolean hasNext() {
        return f;
    }

    /**
     * The last element clears f instead of stepping, so the value never overflows.
     */
    @Override
    public Integer next() {
        int value = g;
        if (value == e) {
            if (!f) {
                throw new NoSuchElementException();
            }
            f = false;
        } else {
            g += d;
        }
        return value;
    }
}
