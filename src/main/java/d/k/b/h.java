package d.k.b;

/**
 * A package-level (top-level) declaration container. Two are equal when their classes are; the
 * module name is left out.
 */
public final class h implements d.n.c_2 {
    public final Class d;
    public final String e;

    public h(Class jClass, String moduleName) {
        f.e(jClass, "jClass");
        f.e(moduleName, "moduleName");
        this.d = jClass;
        this.e = moduleName;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof h && d.equals(((h) other).d);
    }

    @Override
    public int hashCode() {
        return d.hashCode();
    }

    @Override
    public String toString() {
        return d.toString() + " (Kotlin reflection is not available)";
    }
}
