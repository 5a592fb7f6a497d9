// Stand-in for the D8-synthesized lambda of streamsupport's PrimitiveIterator.OfDouble: the served
// streamsupport lacks it, and the app's PrimitiveIterator$OfDouble$_CC calls it. Boxes each value
// and passes it to a Consumer.
package java9.util;

import java9.util.function.Consumer;
import java9.util.function.DoubleConsumer;

public final class PrimitiveIterator$OfDouble$$ExternalSyntheticLambda0 implements DoubleConsumer {
    private final Consumer<? super Double> consumer;

    public PrimitiveIterator$OfDouble$$ExternalSyntheticLambda0(Consumer<? super Double> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void accept(double value) {
        consumer.accept(Double.valueOf(value));
    }
}
