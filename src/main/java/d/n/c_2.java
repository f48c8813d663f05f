package d.n;

/**
 * A container of declarations, such as a class or a package.
 */
public interface c_2 {
}
