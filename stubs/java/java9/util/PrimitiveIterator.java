// Stand-in for streamsupport's java9.util.PrimitiveIterator: the served streamsupport lacks next_2
// and the synthetic lambdas that the app's desugared PrimitiveIterator companion classes call. The
// interfaces only; their default bodies are in the app's PrimitiveIterator$Of*$_CC classes.
package java9.util;

import java.util.Iterator;

import java9.util.function.DoubleConsumer;
import java9.util.function.IntConsumer;
import java9.util.function.LongConsumer;

public interface PrimitiveIterator<T, T_CONS> extends Iterator<T> {
    void forEachRemaining(T_CONS action);

    interface OfInt extends PrimitiveIterator<Integer, IntConsumer> {
        int nextInt();

        Integer next_2();

        @Override
        void forEachRemaining(IntConsumer action);
    }

    interface OfLong extends PrimitiveIterator<Long, LongConsumer> {
        long nextLong();

        Long next_2();

        @Override
        void forEachRemaining(LongConsumer action);
    }

    interface OfDouble extends PrimitiveIterator<Double, DoubleConsumer> {
        double nextDouble();

        Double next_2();

        @Override
        void forEachRemaining(DoubleConsumer action);
    }
}
