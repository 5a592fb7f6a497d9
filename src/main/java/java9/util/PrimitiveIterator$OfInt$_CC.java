/*
 * Static bodies for the default methods of PrimitiveIterator.OfInt, with the iterator passed as
 * myself. next and next_2 return nextInt boxed as an Integer. Each forEachRemaining overload
 * funnels into the IntConsumer loop, which calls nextInt until hasNext turns false.
 */
package java9.util;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java9.util.function.Consumer;
import java9.util.function.IntConsumer;

@SynthesizedClassV2(kind = 7, versionHash = "15f1483824cf4085ddca5a8529d873fc59a8ced2cbce67fb2b3dd9033ea03442")
final public class PrimitiveIterator$OfInt$_CC {
    static public void $default$forEachRemaining(PrimitiveIterator.OfInt myself, Consumer consumer) {
        // An IntConsumer goes straight to the primitive loop, avoiding an Integer per element.
        if (consumer instanceof IntConsumer) {
            myself.forEachRemaining((IntConsumer) consumer);
            return;
        }
        // Null never passes the instanceof test, so it is rejected here; other consumers are
        // wrapped in a lambda object before looping.
        Objects.requireNonNull(consumer);
        myself.forEachRemaining(new PrimitiveIterator$OfInt$$ExternalSyntheticLambda0(consumer));
    }

    static public Integer $default$next_2(PrimitiveIterator.OfInt myself) {
        return Integer.valueOf(myself.nextInt());
    }

    static public Object $default$next(PrimitiveIterator.OfInt myself) {
        return myself.next_2();
    }

    /**
     * Casts without checking: a non-IntConsumer argument throws ClassCastException.
     */
    static public void $default$forEachRemaining(PrimitiveIterator.OfInt myself, Object obj) {
        myself.forEachRemaining((IntConsumer) obj);
    }

    static public void $default$forEachRemaining(PrimitiveIterator.OfInt myself, IntConsumer intConsumer) {
        Objects.requireNonNull(intConsumer);
        while (myself.hasNext()) {
            intConsumer.accept(myself.nextInt());
        }
    }
}
