// Stand-in for streamsupport's java9.util.Objects: the served streamsupport lacks next_2 and the
// synthetic lambdas the app's desugared PrimitiveIterator companion classes call, so the java9
// types they use are written here. The null check they call.
package java9.util;

public final class Objects {
    private Objects() {
    }

    public static <T> T requireNonNull(T obj) {
        if (obj == null) {
            throw new NullPointerException();
        }
        return obj;
    }
}
