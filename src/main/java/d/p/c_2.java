package d.p;

/**
 * Base of the String extension functions in d_2.
 */
public class c_2 {
}
