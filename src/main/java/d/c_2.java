package d;

import java.io.Serializable;

public final class c_2<T> implements Serializable {

    /**
     * Wraps a failure. Two wrappers are equal when their Throwables are, and the hash code is the
     * Throwable's.
     */
    public static final class a implements Serializable {
        public final Throwable d_4;

        public a(Throwable exception) {
            d.k.b.f.e(exception, "exception");
            this.d_4 = exception;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof a && d.k.b.f.a(d_4, ((a) other).d_4);
        }

        @Override
        public int hashCode() {
            return d_4.hashCode();
        }

        @Override
        public String toString() {
            return "Failure(" + d_4 + ')';
        }
    }

    /**
     * Gives the Throwable for a failure wrapper and null for any other value, including null.
     */
    public static final Throwable a(Object obj) {
        if (obj instanceof a) return ((a) obj).d_4;
        return null;
    }
}
