package java9.lang;

public final class Longs {
    private Longs() {
    }

    public static int compare(long x, long y) {
        return x < y ? -1 : x == y ? 0 : 1;
    }

    public static int hashCode(long value) {
        return (int) (value ^ (value >>> 32));
    }

    public static long max(long a, long b) {
        return Math.max(a, b);
    }

    public static long min(long a, long b) {
        return Math.min(a, b);
    }

    public static long sum(long a, long b) {
        return a + b;
    }

    /**
     * Adding Long.MIN_VALUE flips the sign bit, which maps unsigned order onto signed order. For
     * example, -1 (2^64-1) vs 1 becomes MAX_VALUE vs MIN_VALUE+1, which returns 1.
     */
    public static int compareUnsigned(long x, long y) {
        return compare(x + Long.MIN_VALUE, y + Long.MIN_VALUE);
    }

    /**
     * For divisors below 2^63, it estimates from dividend>>>1 and then adds 1 if the remainder is
     * still at least the divisor. For example, 7/2 gives 2, remainder 3, result 3. A zero divisor
     * throws.
     */
    public static long divideUnsigned(long dividend, long divisor) {
        if (divisor >= 0) {
            long quotient = ((dividend >>> 1) / divisor) << 1;
            long remainder = dividend - (quotient * divisor);
            return ((remainder | (~(remainder - divisor))) >>> 63) + quotient;
        }
        // A divisor of 2^63 or more gives 0 or 1. The result is 1 exactly when dividend >= divisor
        // unsigned.
        return (dividend&(~(dividend-divisor)))>>>63;
    }

    public static long remainderUnsigned(long dividend, long divisor) {
        long temp;
        if (divisor >= 0) {
            temp = (((dividend >>> 1) / divisor)<<1) * divisor;
            dividend -= temp;
            temp = ~(dividend-divisor);
        } else {
            temp = ~(dividend-divisor)&dividend;
        }
        return dividend - (divisor&(temp>>63));
    }
}
