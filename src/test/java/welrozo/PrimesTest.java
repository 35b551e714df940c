/*
 * Checks previousPrime on each prime table domain of sit_primgen, looked up under map(INTEGER,
 * INTEGER) and read back as an exact long.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static welrozo.Foam.apply;
import static welrozo.Foam.bint;
import static welrozo.Foam.load;
import static welrozo.Foam.map;
import static welrozo.Foam.word;

import org.junit.jupiter.api.Test;

class PrimesTest {
    private static final int INTEGER = 857429164;

    private static long previousPrime(String table, long n) {
        // longValueExact throws ArithmeticException rather than truncating a result that does not
        // fit in a long.
        return apply(word("sit_primgen_" + table + "_283632075"), "previousPrime", map(INTEGER, INTEGER), bint(n))
            .toBInt().longValueExact();
    }

    @Test
    void previousPrimeOfEachTable() {
        load("sit_primgen");
        assertEquals(97, previousPrime("SmallPrimes", 100));
        // The answer is strictly below n. SmallPrimes already answers 251 for 100000, and the
        // prime 2^31 - 1 gives 2147483629 rather than itself. Below 2 there is none, which raises
        // IllegalStateException.
        assertEquals(251, previousPrime("SmallPrimes", 100000));
        assertEquals(32749, previousPrime("HalfWordSizePrimes", 1 << 15));
        assertEquals(2147483629L, previousPrime("WordSizePrimes", (1L << 31) - 1));
        assertEquals(8191, previousPrime("LazyHalfWordSizePrimes", 8192));
        assertEquals(2, previousPrime("SmallPrimes", 3));
        assertThrows(IllegalStateException.class, () -> previousPrime("SmallPrimes", 2));
    }
}
