/*
 * An Int range with step 1: the superclass constructor gets start, endInclusive and 1.
 */
package d.m;

/**
 * A range of values of type `Int` from start to endInclusive, with step 1.
 */
public final class c_2 extends a {

    public c_2(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
