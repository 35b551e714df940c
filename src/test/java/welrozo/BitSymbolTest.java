/*
 * Checks the exports of three loaded units. Each test fetches a domain from a global and calls its
 * exports through the Foam helpers, which find an export by its name hash and type hash. The bit
 * domain is run over every pair of booleans and compared with Java's own operators. The
 * ordered-symbol domain is checked through char arrays that end in a zero character. A domain
 * built on the finite-variable category is checked for the categories it declares. Each test loads
 * its unit first, because word reads a global that loading creates.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrozo.Foam.apply;
import static welrozo.Foam.chars;
import static welrozo.Foam.domain;
import static welrozo.Foam.has;
import static welrozo.Foam.load;
import static welrozo.Foam.lookup;
import static welrozo.Foam.map;
import static welrozo.Foam.text;
import static welrozo.Foam.word;

import foamj.Record;
import foamj.Value;
import foamj.Word;

import org.junit.jupiter.api.Test;

class BitSymbolTest {
    private static final int BIT = 313055066;
    private static final int BOOLEAN = 740244383;

    /**
     * Wraps each boolean as a word, calls the bit operation and reads the result back as a
     * boolean. The type depends on the argument count: two arguments give map(BIT, BIT, BIT), and
     * any other count gives map(BIT, BIT). Only unary and binary operations therefore fit.
     */
    private static boolean bit(Word bits, String op, boolean... args) {
        Value[] words = new Value[args.length];
        for (int i = 0; i < args.length; i++) {
            words[i] = Word.U.fromBool(args[i]);
        }
        // For "and" with (true, false), args.length is 2, so the type hash is map(BIT, BIT, BIT).
        int type = args.length == 2 ? map(BIT, BIT, BIT) : map(BIT, BIT);
        return apply(bits, op, type, words).toBool();
    }

    @Test
    void bitExports() {
        load("sit_bit");
        Word bits = word("sit_bit_Bit_820134505");
        assertTrue(lookup(bits, "true", BIT).toBool());
        assertFalse(lookup(bits, "false", BIT).toBool());
        for (boolean a : new boolean[] {false, true}) {
            assertEquals(!a, bit(bits, "not", a));
            // The predicates and coerce take a bit and return a boolean, so their type is
            // map(BOOLEAN, BIT), not the bit-to-bit type that bit() builds.
            assertEquals(a, apply(bits, "true?", map(BOOLEAN, BIT), Word.U.fromBool(a)).toBool());
            assertEquals(!a, apply(bits, "false?", map(BOOLEAN, BIT), Word.U.fromBool(a)).toBool());
            assertEquals(a, apply(bits, "coerce", map(BOOLEAN, BIT), Word.U.fromBool(a)).toBool());
            // A second coerce is looked up by a hash combined directly from BIT and another
            // constant rather than through map, and it must give the same value.
            assertEquals(a, apply(bits, "coerce", foamj.Math.hashCombine(BIT, 962982603), Word.U.fromBool(a)).toBool());
            for (boolean b : new boolean[] {false, true}) {
                assertEquals(a && b, bit(bits, "and", a, b));
                assertEquals(a || b, bit(bits, "or", a, b));
                assertEquals(a == b, apply(bits, "=", map(BOOLEAN, BIT, BIT), Word.U.fromBool(a), Word.U.fromBool(b)).toBool());
            }
        }
        // The tree for true is a record tagged 0 whose value field is a leaf, also tagged 0,
        // holding the boolean itself.
        Record tree = (Record) apply(bits, "extree", 0, Word.U.fromBool(true));
        Record leaf = (Record) tree.getField(1, "value");
        assertEquals(0, tree.getField(0, "tag").toSInt());
        assertEquals(0, leaf.getField(0, "tag").toSInt());
        assertTrue(leaf.getField(1, "value").toBool());
        // has asks the runtime whether the domain's "%%" export matches the category's name hash.
        assertTrue(has(bits, "BooleanAlgebra"));
    }

    @Test
    void orderedSymbolExports() {
        load("sm_osymbol");
        Word symbols = word("sm_osymbol_OrderedSymbol_689308380");
        // chars appends a zero character and text reads up to it, so "a" travels as a two-element
        // char array.
        Word a = chars("a");
        assertEquals("a", text(apply(symbols, "orderedSymbol", 0, apply(symbols, "symbol", 0, a))));
        assertEquals("a", text(apply(symbols, "symbol", 0, a)));
        // variable returns a record whose first field holds the symbol's text.
        Value copy = ((Record) apply(symbols, "variable", 0, a)).getField(0, "val");
        assertEquals("a", text(copy));
        // The variable's text is a different array from the one passed in, so the export copies
        // the characters rather than sharing them.
        assertNotSame(Word.U.toArray(a), Word.U.toArray(Word.U.fromValue(copy)));
        assertTrue(apply(symbols, "<", 0, a, chars("b")).toBool());
        assertFalse(apply(symbols, "<", 0, chars("b"), a).toBool());
        assertTrue(has(symbols, "VariableType"));
        // name is looked up with its own type hash and gives back the text the symbol was made
        // from.
        assertEquals("x", text(apply(symbols, "name", 855577931, apply(symbols, "symbol", 0, chars("x")))));
    }

    @Test
    void finiteVariableTypeBringsVariableTypeAndItsParents() {
        load("sm_fvt");
        // The domain has no exports of its own and takes its defaults from the finite-variable
        // category, so every category below comes in through that category's parents.
        Word dom = domain("Vars", word("sm_fvt_FiniteVariableType_638525093"));
        for (String category : new String[] {"FiniteVariableType", "VariableType", "TotallyOrderedType",
            "ExpressionType", "HashType", "SerializableType", "Parsable"}) {
            assertTrue(has(dom, category), category);
        }
        assertFalse(has(dom, "Ring"));
    }
}
