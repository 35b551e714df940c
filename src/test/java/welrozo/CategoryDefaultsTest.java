/*
 * Builds domains in the test from Java closures, takes their defaults from loaded category units,
 * and checks the defaults against those closures. monoid and finite assemble export triples of
 * name, type hash and value, append any extra triples, and pass them to Foam.domain. The defaults
 * then call back into the test's own exports, such as *, =, index and lookup. The ring category
 * units get domains with no exports, which checks the constants and factor lists those categories
 * supply on their own. tagged unwraps nested records and checks each tag on the way.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrozo.Foam.apply;
import static welrozo.Foam.bint;
import static welrozo.Foam.category;
import static welrozo.Foam.domain;
import static welrozo.Foam.fn;
import static welrozo.Foam.has;
import static welrozo.Foam.hash;
import static welrozo.Foam.load;
import static welrozo.Foam.lookup;
import static welrozo.Foam.map;
import static welrozo.Foam.sint;
import static welrozo.Foam.text;
import static welrozo.Foam.word;

import foamj.Format;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import java.math.BigInteger;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CategoryDefaultsTest {
    private static final int BOOLEAN = 740244383;
    private static final int INTEGER = 857429164;
    private static final int TREE = 608805758;

    /** A domain of machine integers with 1, * and =, declaring the category given. */
    private static Word monoid(String name, Value defaults, Object... more) {
        // Every export type uses the hash of the domain's own name, so "*" over M has type map(h,
        // h, h). The closures read machine integers with toSInt.
        int h = hash(name);
        Object[] exports = {"1", h, Word.U.fromSInt(1),
            "*", map(h, h, h), fn(args -> sint(args[0].toSInt() * args[1].toSInt())),
            "=", map(BOOLEAN, h, h), fn(args -> Value.U.fromBool(args[0].toSInt() == args[1].toSInt()))};
        // Extra triples go after the three fixed ones, so a caller's "copy" joins the same list.
        // more must hold whole triples, because domain reads the exports in threes.
        Object[] all = new Object[exports.length + more.length];
        System.arraycopy(exports, 0, all, 0, exports.length);
        System.arraycopy(more, 0, all, exports.length, more.length);
        return domain(name, defaults, all);
    }

    @Test
    void monoidDefaults() {
        load("sit_monoid");
        int h = hash("M");
        Word dom = monoid("M", word("sit_monoid_Monoid_561693251"));
        Word b = Word.U.fromSInt(6);
        // one? comes from the Monoid defaults and uses the domain's own 1 and =, so 1 gives true
        // and 5 gives false.
        assertTrue(apply(dom, "one?", map(BOOLEAN, h), sint(1)).toBool());
        assertFalse(apply(dom, "one?", map(BOOLEAN, h), sint(5)).toBool());
        // times! multiplies through the domain's own *, so 5 times 6 gives 30.
        assertEquals(30, apply(dom, "times!", map(h, h, h), sint(5), b).toSInt());
        // Multiplying by 1 returns b itself, because this domain has no copy export.
        assertSame(b, apply(dom, "times!", map(h, h, h), sint(1), b));
    }

    @Test
    void monoidTimesOneCopiesWhenTheDomainIsCopyable() {
        load("sit_monoid");
        int h = hash("C");
        // A category that joins Monoid and CopyableType, so that the Monoid default for times!
        // finds a copy export.
        Word both = category("MonoidCopyable", word("sit_monoid_Monoid_561693251"), category("CopyableType"));
        Word dom = monoid("C", both, "copy", map(h, h), fn(args -> Word.U.fromSInt(args[0].toSInt())));
        Word b = Word.U.fromSInt(6);
        // With copy present, times! by 1 returns a new word holding 6 instead of b.
        Value copy = apply(dom, "times!", map(h, h, h), sint(1), b);
        assertNotSame(b, copy);
        assertEquals(6, copy.toSInt());
    }

    @Test
    void ringCategoriesGiveTheirConstants() {
        // All three ring category units load into one context. Each domain below takes its
        // defaults from one of them and has no exports of its own.
        load("sit_ncid", "sit_char0", "sit_dcmprng");
        Word ncid = domain("N", word("sit_ncid_NonCommutativeIntegralDomain_251777351"));
        assertFalse(lookup(ncid, "commutative?", BOOLEAN).toBool());
        assertTrue(has(ncid, "Ring"));
        Word char0 = domain("Z", word("sit_char0_CharacteristicZero_378884371"));
        // The characteristic default is the big integer zero.
        assertEquals(BigInteger.ZERO, lookup(char0, "characteristic", INTEGER).toBInt());
        assertTrue(has(char0, "Ring"));
        Word dcmp = domain("D", word("sit_dcmprng_DecomposableRing_815350007"));
        Word x = Word.U.fromSInt(4);
        // someFactors gives a one-cell list that holds x itself and ends in null.
        Record factors = (Record) apply(dcmp, "someFactors", 0, x);
        assertSame(x, factors.getField(0, "elt"));
        assertNull(factors.getField(1, "next"));
        assertFalse(apply(dcmp, "provablyIrreducible?", 0, x).toBool());
        assertTrue(has(dcmp, "CommutativeRing"));
        // DecomposableRing brings in CommutativeRing through its parents, but not
        // CharacteristicZero.
        assertFalse(has(dcmp, "CharacteristicZero"));
    }

    /** A three-element domain declaring FiniteSet, with #, index and lookup, and the other exports. */
    private static Word finite(String name, Object... more) {
        // The three elements are the machine integers 10, 20 and 30. index maps an element to its
        // big-integer position by dividing by 10, so 20 gives 2. lookup maps a position back by
        // multiplying by 10. With # equal to 3, the positions run from 1 to 3.
        int h = hash(name);
        Object[] exports = {"#", INTEGER, bint(3),
            "index", map(INTEGER, h), fn(args -> Word.U.fromBInt(BigInteger.valueOf(args[0].toSInt() / 10))),
            "lookup", foamj.Math.hashCombine(h, 512110924), fn(args -> sint(args[0].toBInt().intValue() * 10))};
        Object[] all = new Object[exports.length + more.length];
        System.arraycopy(exports, 0, all, 0, exports.length);
        System.arraycopy(more, 0, all, exports.length, more.length);
        return domain(name, word("sit_fset_FiniteSet_389695039"), all);
    }

    /**
     * Casts the word to a record after checking that field 0, the tag, holds the expected value,
     * so nested unwrapping fails at the first wrong tag.
     */
    private static Record tagged(Value w, int tag) {
        Record r = (Record) w;
        assertEquals(tag, r.getField(0, "tag").toSInt());
        return r;
    }

    @Test
    void finiteSetOrdersAndBuildsTrees() {
        load("sit_fset");
        int h = hash("F");
        // This apply is the domain's own export. It builds a two-field record of the element and
        // the tree, so extree's result can be read back as that record.
        Word dom = finite("F", "apply", map(TREE, h, TREE), fn(args -> {
            Record r = new Record(new Format(2));
            r.setField(0, "x", args[0]);
            r.setField(1, "tree", args[1]);
            return r;
        }));
        // < compares by index. 10 has index 1 and 20 has index 2, so 10 < 20 holds and 30 < 20
        // does not.
        assertTrue(apply(dom, "<", 0, sint(10), sint(20)).toBool());
        assertFalse(apply(dom, "<", 0, sint(30), sint(20)).toBool());
        // extree of 20 goes through the domain's own apply, so field x holds 20 and field tree
        // holds the tree passed with it.
        Record applied = (Record) apply(dom, "extree", 0, sint(20));
        assertEquals(20, applied.getField(0, "x").toSInt());
        // That tree is tagged 0, and its value is a leaf tagged 6 whose value is the text \Box.
        Record box = tagged(tagged(applied.getField(1, "tree"), 0).getField(1, "value"), 6);
        assertEquals("\\Box", text(box.getField(1, "value")));
        Set<Integer> seen = new HashSet<>();
        // random is called 60 times. Every result must be one of the three elements, and more than
        // one distinct value must appear.
        for (int i = 0; i < 60; i++) {
            seen.add(apply(dom, "random", 0).toSInt());
        }
        assertTrue(Set.of(10, 20, 30).containsAll(seen), seen.toString());
        assertTrue(seen.size() > 1);
    }

    @Test
    void finiteSetApplyBuildsTheSubscriptNode() {
        load("sit_fset");
        // Without its own apply, the domain uses the FiniteSet default, which builds an expression
        // tree.
        Word dom = finite("G");
        Word first = Word.U.fromSInt(99);
        // apply of 20 on first gives a record tagged 1 whose value is an operator node.
        Record node = (Record) tagged(apply(dom, "apply", 0, sint(20), first), 1).getField(1, "value");
        // The node's operator is a domain whose hash is the name hash of ExpressionTreeSubscript.
        assertEquals(hash("ExpressionTreeSubscript"), Foam.call("domainHash!", node.getField(0, "oper")).toSInt());
        // The argument list holds first the given word itself, then a leaf tagged 4 that holds
        // 20's index 2, and then ends in null.
        Record cell = (Record) node.getField(1, "argum");
        assertSame(first, cell.getField(0, "elt"));
        Record second = (Record) cell.getField(1, "next");
        Record index = tagged(tagged(second.getField(0, "elt"), 0).getField(1, "value"), 4);
        assertEquals(2, index.getField(1, "value").toBInt().intValue());
        assertNull(second.getField(1, "next"));
        // extree of 10 has the same shape, with the \Box leaf as its first argument.
        Record tree = (Record) tagged(apply(dom, "extree", 0, sint(10)), 1).getField(1, "value");
        Record box = tagged(tagged(((Record) tree.getField(1, "argum")).getField(0, "elt"), 0).getField(1, "value"), 6);
        assertEquals("\\Box", text(box.getField(1, "value")));
    }
}
