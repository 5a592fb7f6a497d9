package java9.lang;

public final class Longs {
    private Longs() {
    }

    public static int compare(long j, long j2) {
        return j < j2 ? -1 : j == j2 ? 0 : 1;
    }

    public static int hashCode(long j) {
        return (int) (j ^ (j >>> 32));
    }

    public static long max(long j, long j2) {
        return Math.max(j, j2);
    }

    public static long min(long j, long j2) {
        return Math.min(j, j2);
    }

    public static long sum(long j, long j2) {
        return j + j2;
    }

    /**
     * Adding Long.MIN_VALUE flips the sign bit, which maps unsigned order onto signed order. For
     * example, -1 (2^64-1) vs 1 becomes MAX_VALUE vs MIN_VALUE+1, which returns 1.
     */
    public static int compareUnsigned(long j, long j2) {
        return compare(j + Long.MIN_VALUE, j2 + Long.MIN_VALUE);
    }

    /**
     * For divisors below 2^63, it estimates from j>>>1 and then adds 1 if the remainder is still
     * at least j2. For example, 7/2 gives 2, remainder 3, result 3. A zero divisor throws.
     */
    public static long divideUnsigned(long j, long j2) {
        if (j2 >= 0) {
            long j3 = ((j >>> 1) / j2) << 1;
            long j4 = j - (j3 * j2);
            return ((j4 | (~(j4 - j2))) >>> 63) + j3;
        }
        // A divisor of 2^63 or more gives 0 or 1. The result is 1 exactly when j >= j2 unsigned.
        return (j&(~(j-j2)))>>>63;
    }

    public static long remainderUnsigned(long j, long j2) {
        long j3;
        if (j2 >= 0) {
            j3 = (((j >>> 1) / j2)<<1) * j2;
            j -= j3;
            j3 = ~(j-j2);
        } else {
            j3 = ~(j-j2)&j;
        }
        return j - (j2&(j3>>63));
    }
}
