/*
 * Drives the static default helpers of the PrimitiveIterator companion classes for int, long and
 * double, recording every delivered value in one list. For each type, next() first consumes 1, so
 * forEachRemaining with the Sink delivers only 2 and 3. A fresh iterator with the boxing consumer
 * then gets all three. The single list assertion therefore depends on the exact order of the
 * calls.
 */
package java9.util;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obdalio.natgeo.AppTestBase;

import java.util.ArrayList;
import java.util.List;

import java9.util.function.Consumer;
import java9.util.function.DoubleConsumer;
import java9.util.function.IntConsumer;
import java9.util.function.LongConsumer;

import org.junit.Test;

/** Iterators over 1, 2, 3 whose defaults are the companion classes, as desugared code has it. */
public class PrimitiveIteratorTest extends AppTestBase {
    private final List<Object> got = new ArrayList<>();
    /**
     * Tags each value as text, so a boxed delivery can be told apart from a primitive one in got.
     */
    private final Consumer<Object> boxing = v -> got.add("boxed " + v);

    /**
     * Implements every consumer kind. Its object accept goes through boxing, so entries reading
     * boxed would show the object path was taken.
     */
    class Sink implements Consumer<Object>, IntConsumer, LongConsumer, DoubleConsumer {
        public void accept(Object v) { boxing.accept(v); }
        public void accept(int v) { got.add(v); }
        public void accept(long v) { got.add(v); }
        public void accept(double v) { got.add(v); }
    }

    static class Ints implements PrimitiveIterator.OfInt {
        int n = 1;
        /**
         * Yields 1 to 3. hasNext tests n before nextInt returns it and then increments it.
         */
        public boolean hasNext() { return n <= 3; }
        public int nextInt() { return n++; }
        /**
         * Both next variants defer to the companion defaults, which box the value of nextInt.
         */
        public Integer next_2() { return PrimitiveIterator$OfInt$_CC.$default$next_2(this); }
        public Integer next() { return (Integer) PrimitiveIterator$OfInt$_CC.$default$next(this); }
        public void forEachRemaining(IntConsumer c) { PrimitiveIterator$OfInt$_CC.$default$forEachRemaining(this, c); }
    }

    static class Longs implements PrimitiveIterator.OfLong {
        long n = 1;
        public boolean hasNext() { return n <= 3; }
        public long nextLong() { return n++; }
        public Long next_2() { return PrimitiveIterator$OfLong$_CC.$default$next_2(this); }
        public Long next() { return (Long) PrimitiveIterator$OfLong$_CC.$default$next(this); }
        public void forEachRemaining(LongConsumer c) { PrimitiveIterator$OfLong$_CC.$default$forEachRemaining(this, c); }
    }

    static class Doubles implements PrimitiveIterator.OfDouble {
        double n = 1;
        public boolean hasNext() { return n <= 3; }
        public double nextDouble() { return n++; }
        public Double next_2() { return PrimitiveIterator$OfDouble$_CC.$default$next_2(this); }
        public Double next() { return (Double) PrimitiveIterator$OfDouble$_CC.$default$next(this); }
        public void forEachRemaining(DoubleConsumer c) { PrimitiveIterator$OfDouble$_CC.$default$forEachRemaining(this, c); }
    }

    @Test
    public void companionsGiveNextAndFeedPrimitiveOrBoxingConsumers() {
        Ints ints = new Ints();
        // Consumes 1, so the forEachRemaining call below sees only 2 and 3.
        assertEquals(1, (int) ints.next());
        // The raw Consumer cast selects that overload. Because the Sink is also an IntConsumer,
        // the expected list shows 2 and 3 arriving unboxed.
        PrimitiveIterator$OfInt$_CC.$default$forEachRemaining(ints, (Consumer) new Sink());
        // A consumer that is only a Consumer receives boxed values 1 to 3.
        PrimitiveIterator$OfInt$_CC.$default$forEachRemaining(new Ints(), (Consumer) boxing);
        Longs longs = new Longs();
        assertEquals(1L, (long) longs.next());
        PrimitiveIterator$OfLong$_CC.$default$forEachRemaining(longs, (Consumer) new Sink());
        PrimitiveIterator$OfLong$_CC.$default$forEachRemaining(new Longs(), (Consumer) boxing);
        Doubles doubles = new Doubles();
        // Zero delta, since the values are small exact doubles.
        assertEquals(1.0, doubles.next(), 0);
        // Passing the Sink as Object selects the Object overload, which still delivers primitive
        // doubles.
        PrimitiveIterator$OfDouble$_CC.$default$forEachRemaining(doubles, (Object) new Sink());
        PrimitiveIterator$OfDouble$_CC.$default$forEachRemaining(new Doubles(), (Consumer) boxing);
        assertEquals(asList(2, 3, "boxed 1", "boxed 2", "boxed 3", 2L, 3L, "boxed 1", "boxed 2", "boxed 3",
                2.0, 3.0, "boxed 1.0", "boxed 2.0", "boxed 3.0"), got);

        // A null Consumer gives NullPointerException. For longs, the Object overload given a plain
        // Consumer that is not a LongConsumer gives ClassCastException.
        assertThrows(NullPointerException.class, () -> PrimitiveIterator$OfInt$_CC.$default$forEachRemaining(new Ints(), (Consumer) null));
        assertThrows(ClassCastException.class, () -> PrimitiveIterator$OfLong$_CC.$default$forEachRemaining(new Longs(), (Object) boxing));
    }
}
