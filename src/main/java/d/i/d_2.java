package d.i;

public interface d_2<T> {

    f d();

    /**
     * The result arrives untyped as Object, so T is not checked here.
     */
    void g(Object result);
}
