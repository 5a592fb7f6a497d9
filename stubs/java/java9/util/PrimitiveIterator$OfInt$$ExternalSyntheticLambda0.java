// Stand-in for the D8-synthesized lambda of streamsupport's PrimitiveIterator.OfInt: the served
// streamsupport lacks it, and the app's PrimitiveIterator$OfInt$_CC calls it. Boxes each value and
// passes it to a Consumer.
package java9.util;

import java9.util.function.Consumer;
import java9.util.function.IntConsumer;

public final class PrimitiveIterator$OfInt$$ExternalSyntheticLambda0 implements IntConsumer {
    private final Consumer<? super Integer> consumer;

    public PrimitiveIterator$OfInt$$ExternalSyntheticLambda0(Consumer<? super Integer> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void accept(int value) {
        consumer.accept(Integer.valueOf(value));
    }
}
