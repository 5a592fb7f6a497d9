// Stand-in for the D8-synthesized lambda of streamsupport's PrimitiveIterator.OfLong: the served
// streamsupport lacks it, and the app's PrimitiveIterator$OfLong$_CC calls it. Boxes each value and
// passes it to a Consumer.
package java9.util;

import java9.util.function.Consumer;
import java9.util.function.LongConsumer;

public final class PrimitiveIterator$OfLong$$ExternalSyntheticLambda0 implements LongConsumer {
    private final Consumer<? super Long> consumer;

    public PrimitiveIterator$OfLong$$ExternalSyntheticLambda0(Consumer<? super Long> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void accept(long value) {
        consumer.accept(Long.valueOf(value));
    }
}
