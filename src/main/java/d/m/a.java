package d.m;

import java.util.Iterator;

/**
 * A progression of values of type `Int`.
 */
public class a implements Iterable<Integer> {

    /**
     * The first element in the progression.
     */
    public final int d;

    /**
     * The last element in the progression.
     */
    public final int e;

    /**
     * The step of the progression.
     */
    public final int f;

    /**
     * A step of 0 is rejected. Integer.MIN_VALUE is rejected too, since negating it overflows back
     * to itself.
     */
    public a(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        }
        else if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        }
        this.d = start;
        // move the end onto the last value actually reached from start with this step
        if (step > 0) {
            // When start is not below endInclusive, the end is kept as given.
            if (start < endInclusive) {
                endInclusive -= Math.floorMod(Math.floorMod(endInclusive, step) - Math.floorMod(start, step), step);
            }
        } else {
            if (step >= 0) {
                throw new IllegalArgumentException("Step is zero.");
            }
            if (start > endInclusive) {
                // Cannot overflow, because Integer.MIN_VALUE was rejected above.
                int negatedStep = -step;
                endInclusive += Math.floorMod(Math.floorMod(start, negatedStep) - Math.floorMod(endInclusive, negatedStep), negatedStep);
            }
        }
        this.e = endInclusive;
        this.f = step;
    }

    /**
     * Returns an iterator over all values in this progression.
     */
    @Override
    public Iterator iterator() {
        // Each call gives a fresh iterator, so the progression can be walked more than once.
        return new b_2(d, e, f);
    }
}
