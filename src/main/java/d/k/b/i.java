/*
 * An abstract class whose constructors either call j's no-argument constructor or pass receiver,
 * owner, name, signature and flags straight to j.
 */
package d.k.b;

/**
 * A property reference; b() gives the reference itself when Kotlin reflection is absent.
 */
public abstract class i extends j {

    public i() {
    }

    public i(Object receiver, Class owner, String name, String signature, int flags) {
        super(receiver, owner, name, signature, flags);
    }
}
