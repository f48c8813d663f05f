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
     * Gives the declaration container for a class; equal for the same class.
     */
    public static d.n.c_2 a(Class jClass) {
        return new a_2(jClass);
    }

    /**
     * A class seen as a declaration container. Two wrappers are equal when their classes are.
     */
    public static final class a_2 implements d.n.c_2 {
        public final Class d;

        public a_2(Class jClass) {
            f.e(jClass, "jClass");
            this.d = jClass;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof a_2 && d.equals(((a_2) other).d);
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
}
