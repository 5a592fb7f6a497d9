// Stand-in for streamsupport's java9.util.function.LongConsumer: the served streamsupport lacks
// next_2 and the synthetic lambdas the app's desugared PrimitiveIterator companion classes call, so
// the java9 types they use are written here. An operation on one long value.
package java9.util.function;

public interface LongConsumer {
    void accept(long value);
}
