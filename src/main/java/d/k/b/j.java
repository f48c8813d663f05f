package d.k.b;

public abstract class j extends a implements d.n.d_2 {

    public j() {
    }

    public j(Object receiver, Class owner, String name, String signature, int flags) {
        // Bit 0 of flags marks a top-level owner: flags 1 or 3 give true, 0 or 2 give false.
        super(receiver, owner, name, signature, (flags & 1) == 1);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (obj instanceof j) {
            j other = (j) obj;
            return c().equals(other.c())
                    && g.equals(other.g)
                    && h.equals(other.h)
                    && f.a(e_4, other.e_4);
        }
        // Other d_2 implementations are compared through the object from b().
        if (obj instanceof d.n.d_2)
            return obj.equals(b());
        return false;
    }

    @Override
    public int hashCode() {
        // The receiver is left out of the hash, which still agrees with equals.
        return ((c().hashCode() * 31 + g.hashCode()) * 31 + h.hashCode());
    }

    @Override
    public String toString() {
        d.n.a reflected = b();
        if (reflected != this)
            return reflected.toString();
        return "property " + g + " (Kotlin reflection is not available)";
    }
}
