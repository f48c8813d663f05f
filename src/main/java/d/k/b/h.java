/*
 * Pairs a Java class with a module name after null-checking both. Equality and hashCode both use
 * only the class, so they stay consistent with each other.
 */
package d.k.b;

/**
 * A package-level (top-level) declaration container. Two are equal when their classes are; the
 * module name is left out.
 */
public final class h implements d.n.c_2 {
    public final Class jClass;
    public final String moduleName;

    public h(Class jClass, String moduleName) {
        f.e(jClass, "jClass");
        f.e(moduleName, "moduleName");
        this.jClass = jClass;
        this.moduleName = moduleName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof h && jClass.equals(((h) other).jClass);
    }

    @Override
    public int hashCode() {
        return jClass.hashCode();
    }

    @Override
    public String toString() {
        // For String.class this gives "class java.lang.String (Kotlin reflection is not
        // available)".
        return jClass.toString() + " (Kotlin reflection is not available)";
    }
}
