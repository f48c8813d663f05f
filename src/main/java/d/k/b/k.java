/*
 * Keeps one shared instance in the field a. The static method a wraps any class in an h with an
 * empty module name, so calls for the same class give equal results.
 */
package d.k.b;

/**
 * Factory for reflection objects; without Kotlin reflection it only wraps classes.
 */
public class k {

    /**
     * The shared factory instance; never null.
     */
    public static final k a = new k();

    /**
     * Gives the declaration container for a class; equal for the same class. Without Kotlin
     * reflection a class container is compared like a package-level one, by its class alone.
     */
    public static d.n.c_2 a(Class jClass) {
        return new h(jClass, "");
    }
}
