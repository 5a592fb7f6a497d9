/*
 * Compares java9.lang.Longs with java.lang.Long and Math over every ordered pair of values. The
 * values are chosen around zero, the sign bit, the 32-bit boundary and both extremes.
 */
package java9.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.obdalio.natgeo.AppTestBase;

import org.junit.Test;

public class LongsTest extends AppTestBase {

    @Test
    public void signedAndUnsignedMathMatchJavaLangLong() {
        long[] values = {0, 1, 7, -1, -7, Long.MAX_VALUE, Long.MIN_VALUE, 1L << 32, -12345678901L};
        for (long a : values) {
            assertEquals(Long.hashCode(a), Longs.hashCode(a));
            for (long b : values) {
                String at = a + ", " + b;
                assertEquals(at, Long.compare(a, b), Longs.compare(a, b));
                assertEquals(at, Long.compareUnsigned(a, b), Longs.compareUnsigned(a, b));
                assertEquals(at, Math.max(a, b) + Math.min(a, b), Longs.max(a, b) + Longs.min(a, b));
                assertEquals(at, a + b, Longs.sum(a, b));
                // Unsigned division and remainder by zero are skipped in the loop; the remainder
                // case is checked for its ArithmeticException afterwards.
                if (b != 0) {
                    assertEquals(at, Long.divideUnsigned(a, b), Longs.divideUnsigned(a, b));
                    assertEquals(at, Long.remainderUnsigned(a, b), Longs.remainderUnsigned(a, b));
                }
            }
        }
        assertThrows(ArithmeticException.class, () -> Longs.remainderUnsigned(1, 0));
    }
}
