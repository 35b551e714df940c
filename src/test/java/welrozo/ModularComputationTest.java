/*
 * Builds integer domains whose arithmetic runs on BigInteger and checks the combine export that
 * alg_modcmp adds to them. combine is looked up under a type hash that depends on the second
 * modulus's type. It is called with two moduli, and the closure it returns maps a pair of residues
 * to the number having them. A domain lacking EuclideanDomain gets no combine but keeps the
 * categories.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrozo.Foam.bint;
import static welrozo.Foam.call;
import static welrozo.Foam.category;
import static welrozo.Foam.domain;
import static welrozo.Foam.fn;
import static welrozo.Foam.has;
import static welrozo.Foam.hash;
import static welrozo.Foam.load;
import static welrozo.Foam.lookup;
import static welrozo.Foam.map;
import static welrozo.Foam.sint;
import static welrozo.Foam.word;

import foamj.Clos;
import foamj.Value;
import foamj.Word;

import java.math.BigInteger;
import java.util.function.BinaryOperator;

import org.junit.jupiter.api.Test;

class ModularComputationTest {
    private static final int BOOLEAN = 740244383;
    private static final int MACHINE = 33717313;

    /**
     * Both arguments are read as big integers and the result is returned as a big-integer word.
     */
    private static Clos op(BinaryOperator<BigInteger> f) {
        return fn(args -> Word.U.fromBInt(f.apply(args[0].toBInt(), args[1].toBInt())));
    }

    /** The type hash of combine, as alg_modcmp computes it, with second modulus of type arg. */
    private static int combineType(int h, int arg) {
        // The two combine overloads differ only by arg, so this nesting of hashCombine calls has
        // to match exactly for lookup to pick the right one.
        int mid = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(arg, foamj.Math.hashCombine(h, 51489085)));
        return foamj.Math.hashCombine(foamj.Math.hashCombine(h, mid), mid);
    }

    /** Integers named name, a Euclidean domain declaring ModularComputation, with these quo and rem. */
    private static Word integers(String name, BinaryOperator<BigInteger> quo, BinaryOperator<BigInteger> rem) {
        // h is the domain's type hash. map takes the result type first, as coerce's map(h,
        // MACHINE) and zero?'s map(BOOLEAN, h) show, so binary types a two-argument operation on
        // the domain.
        int h = hash(name);
        int binary = map(h, h, h);
        Word declared = category(name + "Category", category("EuclideanDomain"), category("IntegerType"),
            word("alg_modcmp_ModularComputation_032715237"));
        return domain(name, declared, "0", h, bint(0), "1", h, bint(1),
            "+", binary, op(BigInteger::add), "-", binary, op(BigInteger::subtract),
            "*", binary, op(BigInteger::multiply), "quo", binary, op(quo),
            "rem", binary, op(rem), "zero?", map(BOOLEAN, h), fn(args -> Value.U.fromBool(args[0].toBInt().signum() == 0)),
            "coerce", map(h, MACHINE), fn(args -> Word.U.fromBInt(BigInteger.valueOf(args[0].toSInt()))));
    }

    @Test
    void combineRebuildsFromResidues() {
        load("alg_modcmp");
        int h = hash("Z");
        // Z's quo subtracts the non-negative BigInteger.mod remainder before dividing, so quo and
        // rem agree as floor division for positive divisors. mod throws ArithmeticException for a
        // modulus that is not positive.
        Word ints = integers("Z", (a, b) -> a.subtract(a.mod(b)).divide(b), BigInteger::mod);
        // combine(3, 5) yields a closure for moduli 3 and 5. It maps residues 2 and 3 to 8, since
        // 8 = 3·2 + 2 = 5·1 + 3, and residues 0 and 0 to 0.
        Clos combine = Clos.fromValue(Clos.fromValue(lookup(ints, "combine", combineType(h, h))).call(bint(3), bint(5)));
        assertEquals(8, combine.call(bint(2), bint(3)).toSInt());
        assertEquals(0, combine.call(bint(0), bint(0)).toSInt());
        // This overload takes its second modulus as a machine integer. With moduli 7 and 11,
        // residues 3 and 4 give 59, as 59 = 7·8 + 3 = 11·5 + 4.
        Clos machine = Clos.fromValue(Clos.fromValue(lookup(ints, "combine", combineType(h, MACHINE))).call(bint(7), sint(11)));
        assertEquals(59, machine.call(bint(3), sint(4)).toSInt());
        assertTrue(has(ints, "ModularComputation"));
        // Truncating quo and rem: Euclid's remainders for -3 and 5 end at -1, not 1.
        Word truncating = integers("T", BigInteger::divide, BigInteger::remainder);
        Value negative = Clos.fromValue(lookup(truncating, "combine", combineType(hash("T"), hash("T")))).call(bint(-3), bint(5));
        assertEquals(8, Clos.fromValue(negative).call(bint(2), bint(3)).toSInt());
    }

    @Test
    void withoutEuclideanDomainThereIsNoCombine() {
        load("alg_modcmp");
        int h = hash("W");
        // W declares IntegerType and ModularComputation but not EuclideanDomain. Neither combine
        // overload is present, though CanonicalSimplification is still had through the declared
        // categories.
        Word dom = domain("W", category("WCategory", category("IntegerType"), word("alg_modcmp_ModularComputation_032715237")));
        assertFalse(call("domainTestExport!", dom, sint(hash("combine")), sint(combineType(h, h))).toBool());
        assertFalse(call("domainTestExport!", dom, sint(hash("combine")), sint(combineType(h, MACHINE))).toBool());
        assertTrue(has(dom, "ModularComputation"));
        assertTrue(has(dom, "CanonicalSimplification"));
    }
}
