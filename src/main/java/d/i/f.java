package d.i;

/**
 * The context a continuation runs in.
 */
public interface f {
}
