/*
 * Loads sit_gexpcat and checks its MachineInteger domain through the Foam helpers. Each export is
 * fetched by name and a type hash, then applied. Results come back as raw values, as boxed
 * records, or as null on failure.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrozo.Foam.apply;
import static welrozo.Foam.bint;
import static welrozo.Foam.chars;
import static welrozo.Foam.has;
import static welrozo.Foam.load;
import static welrozo.Foam.sint;
import static welrozo.Foam.word;

import foamj.Format;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import org.junit.jupiter.api.Test;

class MachineIntegerTest {
    /**
     * These type hashes pick between the two eval overloads. Both are built from PARTIAL and
     * differ only in the last value combined.
     */
    private static final int PARTIAL = foamj.Math.hashCombine(33717313, 704555436);
    private static final int EVAL = foamj.Math.hashCombine(PARTIAL, 47420009);
    private static final int EVAL_ARITH = foamj.Math.hashCombine(PARTIAL, 457770041);

    /**
     * Builds a two-field record with empty field names. It serves both as a tagged leaf (tag,
     * payload) and as a list cell (head, rest) whose chain ends in null.
     */
    private static Record pair(Value first, Value second) {
        Record r = new Record(new Format(2));
        r.setField(0, "", first);
        r.setField(1, "", second);
        return r;
    }

    /**
     * A result that can fail comes back as a record holding the value in field 0, named val. A
     * failure is null rather than a record.
     */
    private static Value unbox(Value box) {
        return ((Record) box).getField(0, "val");
    }

    @Test
    void generalExponentExports() {
        load("sit_gexpcat");
        Word ints = word("sit_gexpcat_MachineInteger_553610419");
        // relativeSize of -4 gives 4. cancel of 7 and 3 gives 7 - 3 = 4, while the order 3 and 7
        // is refused by cancel? and gives null from cancelIfCan.
        assertEquals(4, apply(ints, "relativeSize", 0, sint(-4)).toSInt());
        assertTrue(apply(ints, "cancel?", 0, sint(7), sint(3)).toBool());
        assertFalse(apply(ints, "cancel?", 0, sint(3), sint(7)).toBool());
        assertEquals(4, apply(ints, "cancel", 0, sint(7), sint(3)).toSInt());
        assertEquals(4, unbox(apply(ints, "cancelIfCan", 0, sint(7), sint(3))).toSInt());
        assertNull(apply(ints, "cancelIfCan", 0, sint(3), sint(7)));
        assertEquals(12, apply(ints, "times", 0, bint(3), sint(4)).toSInt());
        assertEquals(0, apply(ints, "times", 0, bint(5), sint(0)).toSInt());
        Record tree = (Record) apply(ints, "extree", 0, sint(9));
        Record leaf = (Record) tree.getField(1, "value");
        assertEquals(0, tree.getField(0, "tag").toSInt());
        assertEquals(1, leaf.getField(0, "tag").toSInt());
        assertEquals(9, leaf.getField(1, "value").toSInt());
        for (String category : new String[] {"GeneralExponentCategory", "TotallyOrderedType", "ExpressionType",
            "Parsable"}) {
            assertTrue(has(ints, category), category);
        }
    }

    @Test
    void evalOfLeavesAndOfArithmetic() {
        load("sit_gexpcat");
        Word ints = word("sit_gexpcat_MachineInteger_553610419");
        // A leaf's first field is its tag. Tag 1 with a machine integer and tag 4 with a big
        // integer both evaluate to that number, while tag 6 with a string gives null.
        Record three = pair(sint(1), sint(3));
        Record four = pair(sint(4), bint(4));
        assertEquals(3, unbox(apply(ints, "eval", EVAL, three)).toSInt());
        assertEquals(4, unbox(apply(ints, "eval", EVAL, four)).toSInt());
        assertNull(apply(ints, "eval", EVAL, pair(sint(6), chars("x"))));
        Value five = apply(ints, "extree", 0, sint(5));
        // args is the list [5, 8], built from extree heads ending in null. With it, + gives 13, *
        // gives 40 and - gives 5 - 8 = -3, while a one-element list under - negates to -5.
        Record args = pair(five, pair(apply(ints, "extree", 0, sint(8)), null));
        assertEquals(13, unbox(apply(ints, "eval", EVAL_ARITH, chars("+"), args)).toSInt());
        assertEquals(40, unbox(apply(ints, "eval", EVAL_ARITH, chars("*"), args)).toSInt());
        assertEquals(-3, unbox(apply(ints, "eval", EVAL_ARITH, chars("-"), args)).toSInt());
        assertEquals(-5, unbox(apply(ints, "eval", EVAL_ARITH, chars("-"), pair(five, null))).toSInt());
        // A tag-0 node wrapping the refused string leaf makes the whole sum null. So does the bare
        // leaf three, which extree did not wrap, and so does the unsupported operator /.
        Record refused = pair(sint(0), pair(sint(6), chars("x")));
        assertNull(apply(ints, "eval", EVAL_ARITH, chars("+"), pair(five, pair(refused, null))));
        assertNull(apply(ints, "eval", EVAL_ARITH, chars("+"), pair(five, pair(three, null))));
        assertNull(apply(ints, "eval", EVAL_ARITH, chars("/"), args));
    }
}
