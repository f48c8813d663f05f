package d.k.b;

import java.io.Serializable;

public abstract class a implements d.n.a, Serializable {
    /**
     * This object is stored as the receiver when there is none.
     */
    public static final Object j = a_2.d;

    public final Object e_4;

    /**
     * Cache filled lazily by b(). Being transient, it is null after deserialization and rebuilt on
     * first use.
     */
    public transient d.n.a d_4;

    public final Class f_3;
    public final String g;
    public final String h;

    public final boolean i;

    /**
     * Having no receiver is marked by the shared sentinel j, not by null.
     */
    public a() {
        this(j, null, null, null, false);
    }

    public a(Object receiver, Class owner, String name, String signature, boolean isTopLevel) {
        this.e_4 = receiver;
        this.f_3 = owner;
        this.g = name;
        this.h = signature;
        this.i = isTopLevel;
    }

    /**
     * The first result is cached in d_4, so every later call returns the same object.
     */
    public d.n.a b() {
        d.n.a reflected = this.d_4;
        if (reflected == null) {
            reflected = (i) this;
            if (k.a == null) {
                throw null;
            }
            this.d_4 = reflected;
        }
        return reflected;
    }

    /**
     * No owner gives null; a top-level owner is wrapped in h with an empty name.
     */
    public d.n.c_2 c() {
        Class owner = this.f_3;
        if (owner == null) return null;
        if (i) {
            if (k.a == null) {
                throw null;
            }
            return new h(owner, "");
        }
        return k.a(owner);
    }

    public static class a_2 implements Serializable {
        public static final a_2 d = new a_2();
    }
}
