/*
 * Static bodies for the default methods of PrimitiveIterator.OfLong, taking the iterator as
 * myself. next and next_2 box nextLong into a Long. All forEachRemaining overloads reach the
 * LongConsumer loop, which feeds nextLong to the consumer until hasNext reports no more elements.
 */
package java9.util;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java9.util.function.Consumer;
import java9.util.function.LongConsumer;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
final public class PrimitiveIterator$OfLong$_CC {
    static public void $default$forEachRemaining(PrimitiveIterator.OfLong myself, Consumer consumer) {
        // A LongConsumer is used directly, so no Long is boxed per element.
        if (consumer instanceof LongConsumer) {
            myself.forEachRemaining((LongConsumer) consumer);
            return;
        }
        // Null falls through the instanceof test and is rejected here; any other consumer is
        // wrapped in a lambda object first.
        Objects.requireNonNull(consumer);
        myself.forEachRemaining(new PrimitiveIterator$OfLong$$ExternalSyntheticLambda0(consumer));
    }

    static public Long $default$next_2(PrimitiveIterator.OfLong myself) {
        return Long.valueOf(myself.nextLong());
    }

    static public Object $default$next(PrimitiveIterator.OfLong myself) {
        return myself.next_2();
    }

    /**
     * The cast is unchecked; passing anything but a LongConsumer throws ClassCastException.
     */
    static public void $default$forEachRemaining(PrimitiveIterator.OfLong myself, Object obj) {
        myself.forEachRemaining((LongConsumer) obj);
    }

    static public void $default$forEachRemaining(PrimitiveIterator.OfLong myself, LongConsumer longConsumer) {
        Objects.requireNonNull(longConsumer);
        while (myself.hasNext()) {
            longConsumer.accept(myself.nextLong());
        }
    }
}
