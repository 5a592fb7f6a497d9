/*
 * Static bodies for the default methods of PrimitiveIterator.OfDouble, each taking the iterator as
 * myself. next and next_2 box nextDouble into a Double. Every forEachRemaining variant ends in the
 * DoubleConsumer loop, which drains the iterator by calling nextDouble until hasNext is false.
 */
package java9.util;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java9.util.function.Consumer;
import java9.util.function.DoubleConsumer;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
final public class PrimitiveIterator$OfDouble$_CC {
    static public void $default$forEachRemaining(PrimitiveIterator.OfDouble myself, Consumer consumer) {
        // A DoubleConsumer is passed straight on, with no boxing per element.
        if (consumer instanceof DoubleConsumer) {
            myself.forEachRemaining((DoubleConsumer) consumer);
            return;
        }
        // A null consumer fails the instanceof test above and is rejected here; any other consumer
        // is wrapped in a lambda object first.
        Objects.requireNonNull(consumer);
        myself.forEachRemaining(new PrimitiveIterator$OfDouble$$ExternalSyntheticLambda0(consumer));
    }

    static public Double $default$next_2(PrimitiveIterator.OfDouble myself) {
        return Double.valueOf(myself.nextDouble());
    }

    static public Object $default$next(PrimitiveIterator.OfDouble myself) {
        return myself.next_2();
    }

    /**
     * The cast is unchecked, so an argument that is not a DoubleConsumer throws
     * ClassCastException.
     */
    static public void $default$forEachRemaining(PrimitiveIterator.OfDouble myself, Object obj) {
        myself.forEachRemaining((DoubleConsumer) obj);
    }

    static public void $default$forEachRemaining(PrimitiveIterator.OfDouble myself, DoubleConsumer doubleConsumer) {
        Objects.requireNonNull(doubleConsumer);
        while (myself.hasNext()) {
            doubleConsumer.accept(myself.nextDouble());
        }
    }
}
