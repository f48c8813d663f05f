package d.n;

/**
 * A callable entity, such as a function or a property.
 */
public interface a {
}
