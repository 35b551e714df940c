/*
 * Checks the factoring and root finding that two integer domain units export over a polynomial
 * domain defined here. A polynomial is a word holding a BigInteger array of coefficients, from the
 * constant term up, with trailing zeros trimmed. The domain's degree, coefficient, monomial and +
 * closures all work on those arrays. over looks up an integer-domain export with type 0 and
 * applies it to the polynomial domain, which gives the closure the tests call. factor turns that
 * closure's result into strings, and all drains a generator until it returns null. factorsAndRoots
 * runs the same checks for both integer units.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrozo.Foam.domain;
import static welrozo.Foam.fn;
import static welrozo.Foam.has;
import static welrozo.Foam.hash;
import static welrozo.Foam.load;
import static welrozo.Foam.lookup;
import static welrozo.Foam.map;
import static welrozo.Foam.word;

import foamj.Clos;
import foamj.MultiRecord;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class FactorizationTest {
    private static final int MACHINE = 33717313;
    private static final int INTEGER = 857429164;
    /**
     * The polynomial domain's type hash is the hash of its name, since polynomials() names it P.
     */
    private static final int P = hash("P");

    /** A polynomial, its coefficients from the constant term up. */
    private static Word poly(long... coefficients) {
        BigInteger[] c = new BigInteger[coefficients.length];
        for (int i = 0; i < c.length; i++) {
            c[i] = BigInteger.valueOf(coefficients[i]);
        }
        return trim(c);
    }

    private static Word trim(BigInteger[] c) {
        // Drops trailing zero coefficients so each polynomial has a single form. The zero
        // polynomial becomes an empty array, whose degree is then -1.
        int n = c.length;
        while (n > 0 && c[n - 1].signum() == 0) {
            n--;
        }
        return Word.U.fromArray(Arrays.copyOf(c, n));
    }

    private static BigInteger[] coefficients(Value p) {
        return (BigInteger[]) Word.U.toArray(Word.U.fromValue(p));
    }

    /** The polynomials over the integers, with degree, coefficient, monomial and +. */
    private static Word polynomials() {
        return domain("P", null,
            "degree", map(MACHINE, P), fn(args -> Word.U.fromSInt(coefficients(args[0]).length - 1)),
            "coefficient", map(INTEGER, P, MACHINE), fn(args -> {
                BigInteger[] c = coefficients(args[0]);
                int i = args[1].toSInt();
                // An index past the last coefficient reads as zero.
                return Word.U.fromBInt(i < c.length ? c[i] : BigInteger.ZERO);
            }),
            "monomial", map(P, INTEGER, MACHINE), fn(args -> {
                // monomial(3, 2) gives [0, 0, 3], which is 3x^2. A zero coefficient trims down to
                // the empty array.
                BigInteger[] c = new BigInteger[args[1].toSInt() + 1];
                Arrays.fill(c, BigInteger.ZERO);
                c[c.length - 1] = args[0].toBInt();
                return trim(c);
            }),
            "+", map(P, P, P), fn(args -> {
                BigInteger[] a = coefficients(args[0]);
                BigInteger[] b = coefficients(args[1]);
                // Adds coefficient by coefficient, padding the shorter array with zeros, then
                // trims the result. For example, [1, 2] + [-1, -2, 5] gives [0, 0, 5].
                BigInteger[] c = new BigInteger[Math.max(a.length, b.length)];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (i < a.length ? a[i] : BigInteger.ZERO).add(i < b.length ? b[i] : BigInteger.ZERO);
                }
                return trim(c);
            }));
    }

    /** The export of the extended domain for the polynomial domain, as sit_zfring's callers get it. */
    private static Clos over(Word ints, String name, Word polys) {
        // The named export is itself a function of the polynomial domain, and calling it with
        // polys returns the closure for that domain.
        return Clos.fromValue(Clos.fromValue(lookup(ints, name, 0)).call(polys));
    }

    /** The factors of p as "coefficients^exponent", after the unit. */
    private static Set<String> factor(Word ints, Word polys, Word p, long unit) {
        // The result is a multi-value of the unit and a list of cells. Each cell holds a record of
        // a factor and its exponent.
        MultiRecord result = over(ints, "factor", polys).call(p).toMulti();
        assertEquals(BigInteger.valueOf(unit), result.getField(0, "unit").toBInt());
        Set<String> factors = new HashSet<>();
        for (Record cell = (Record) result.getField(1, ""); cell != null; cell = (Record) cell.getField(1, "next")) {
            Record f = (Record) cell.getField(0, "elt");
            // Each factor becomes its coefficient array and exponent, so (x + 1) squared becomes
            // "[1, 1]^2". Comparing sets makes the order of the factors irrelevant.
            factors.add(Arrays.toString(coefficients(f.getField(0, "factor"))) + "^" + f.getField(1, "exponent").toSInt());
        }
        return factors;
    }

    private static List<Value> all(Clos generator) {
        List<Value> values = new ArrayList<>();
        // The generator gives null when it is done, and the extra call after the loop checks that
        // it keeps giving null.
        for (Value v = generator.call(); v != null; v = generator.call()) {
            values.add(v);
        }
        assertNull(generator.call());
        return values;
    }

    private static void factorsAndRoots(Word ints) {
        Word polys = polynomials();
        // 2x^3 - 2x factors as the unit 2 times x, x - 1 and x + 1.
        assertEquals(Set.of("[0, 1]^1", "[-1, 1]^1", "[1, 1]^1"), factor(ints, polys, poly(0, -2, 0, 2), 2));
        assertEquals(Set.of("[1, 1]^2"), factor(ints, polys, poly(1, 2, 1), 1));
        // -3x - 3 is the unit -3 times x + 1.
        assertEquals(Set.of("[1, 1]^1"), factor(ints, polys, poly(-3, -3), -3));
        Set<Integer> roots = new HashSet<>();
        // x^2 - 4 has the integer roots 2 and -2.
        for (Value root : all(Clos.fromValue(over(ints, "integerRoots", polys).call(poly(-4, 0, 1))))) {
            roots.add(root.toSInt());
        }
        assertEquals(Set.of(2, -2), roots);
        // 2x - 1 has no integer root. It has one rational root, 1/2, returned as a record of
        // numerator and denominator.
        assertTrue(all(Clos.fromValue(over(ints, "integerRoots", polys).call(poly(-1, 2)))).isEmpty());
        List<Value> rational = all(Clos.fromValue(over(ints, "rationalRoots", polys).call(poly(-1, 2))));
        assertEquals(1, rational.size());
        assertEquals(1, ((Record) rational.get(0)).getField(0, "numerator").toSInt());
        assertEquals(2, ((Record) rational.get(0)).getField(1, "denominator").toSInt());
        assertTrue(has(ints, "FactorizationRing"));
    }

    @Test
    void aldorIntegerFactorsAndFindsRoots() {
        load("sit_zfring");
        factorsAndRoots(word("sit_zfring_AldorInteger_165767817"));
    }

    @Test
    void gmpIntegerFactorsAndFindsRoots() {
        load("sit_zfringg");
        factorsAndRoots(word("sit_zfringg_GMPInteger_1031173932"));
    }
}
