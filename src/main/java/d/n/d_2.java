package d.n;

/**
 * A property, which is also a callable.
 */
public interface d_2 extends a {
}
