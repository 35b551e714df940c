package foamj;

import java.math.BigInteger;

/** Arithmetic the units inline. */
public final class Math {
    private Math() {
    }

    /** Folds a into b with the step that also hashes names (see HASH.md). */
    public static int hashCombine(int a, int b) {
        return ((b ^ (b << 8)) + a + 200041) & 0x3FFFFFFF;
    }

    public static boolean isPos(BigInteger a) {
        return a.signum() > 0;
    }

    public static boolean isNeg(BigInteger a) {
        return a.signum() < 0;
    }

    public static boolean lt(BigInteger a, BigInteger b) {
        return a.compareTo(b) < 0;
    }

    public static boolean eq(BigInteger a, BigInteger b) {
        return a.equals(b);
    }

    /** The remainder of a by b, with the sign of a. */
    public static BigInteger rem(BigInteger a, BigInteger b) {
        return a.remainder(b);
    }

    public static BigInteger plus(BigInteger a, BigInteger b) {
        return a.add(b);
    }

    public static BigInteger next(BigInteger a) {
        return a.add(BigInteger.ONE);
    }
}
