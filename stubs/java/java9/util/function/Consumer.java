// Stand-in for streamsupport's java9.util.function.Consumer: the served streamsupport lacks next_2
// and the synthetic lambdas the app's desugared PrimitiveIterator companion classes call, so the
// java9 types they use are written here. An operation on one value.
package java9.util.function;

public interface Consumer<T> {
    void accept(T t);
}
