/*
 * Tests the IndexedAtom domain and the assert units. Indexed atoms are big integers: atom rejects
 * zero and negatives, negate flips the sign, and index and positive give the absolute value.
 * Assertion failures are checked by what they print. stdout swaps System.out for a buffer while
 * the code runs. The failing program runs in a child JVM so that its exit code can be checked.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrozo.Foam.apply;
import static welrozo.Foam.bint;
import static welrozo.Foam.has;
import static welrozo.Foam.load;
import static welrozo.Foam.map;
import static welrozo.Foam.word;

import foamj.Clos;
import foamj.FoamException;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class IndexedAtomTest {
    /**
     * H is the type hash of the atom domain, used to build the unary, test and pair types.
     */
    private static final int H = 503954133;
    private static final int BOOLEAN = 740244383;

    /** What runs prints to standard output. */
    private static String stdout(Runnable run) {
        // The original stream is restored in finally, so a failing run cannot leave System.out
        // redirected for later tests. Autoflush makes sure everything printed reaches the buffer
        // before it is read.
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    @Test
    void programTestPasses() {
        // Loading this unit runs its program test, and a pass prints nothing.
        assertEquals("", stdout(() -> load("sit_idxatom_jtest")));
    }

    @Test
    void failedCheckPrintsFailedAndEndsTheRunNonZero() throws Exception {
        // Starts the java of the running JVM with the same class path, so FailingCheck and the
        // units can be found.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "welrozo.FailingCheck")
            .start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // The failed check prints Failed. on standard output and Error: Failed. on standard error,
        // and the process exits with 1.
        assertEquals(1, p.waitFor());
        assertEquals("Failed.\n", out);
        assertEquals("Error: Failed.\n", err);
    }

    @Test
    void generalAssertFailsOnlyOnAFalseCheck() {
        load("tst_assert");
        Word dom = word("tst_assert_GeneralAssert_056298193");
        // map with result 0 folds in no result hash, which gives the type of a check that takes a
        // boolean.
        int type = map(0, BOOLEAN);
        assertEquals("", stdout(() -> {
            apply(dom, "assertTrue", type, Word.U.fromBool(true));
            apply(dom, "assertFalse", type, Word.U.fromBool(false));
        }));
        // A failing check prints Failed. and throws an IllegalStateException carrying the same
        // message.
        assertEquals("Failed.\n", stdout(() -> assertEquals("Failed.", assertThrows(IllegalStateException.class,
            () -> apply(dom, "assertFalse", type, Word.U.fromBool(true))).getMessage())));
    }

    @Test
    void assertNotEqualsFailsOnEqualAtoms() {
        load("alg_assert", "sit_idxatom");
        // Assert applied to IndexedAtom gives a domain whose assertNotEquals is called here on two
        // equal atoms.
        Value dom = Clos.fromValue(word("alg_assert_Assert_130437500")).call(word("sit_idxatom_IndexedAtom_989286612"));
        assertEquals("Failed.\n", stdout(() -> assertThrows(IllegalStateException.class,
            () -> apply(dom, "assertNotEquals", 115917955, bint(4), bint(4)))));
    }

    @Test
    void indexedAtomExports() {
        load("sit_idxatom");
        Word atoms = word("sit_idxatom_IndexedAtom_989286612");
        int unary = map(H, H);
        int test = map(BOOLEAN, H);
        int pair = map(BOOLEAN, H, H);
        assertEquals(bint(3).toBInt(), apply(atoms, "atom", 0, bint(3)).toBInt());
        // atom of zero raises a FoamException with code 102 in its message, and a negative
        // argument also raises one.
        assertEquals("FoamException(102)",
            assertThrows(FoamException.class, () -> apply(atoms, "atom", 0, bint(0))).getMessage());
        assertThrows(FoamException.class, () -> apply(atoms, "atom", 0, bint(-2)));
        assertEquals(-3, apply(atoms, "negate", unary, bint(3)).toSInt());
        // index of -5 is 5, its absolute value, and positive of -7 is 7 in the same way.
        assertEquals(5, apply(atoms, "index", map(857429164, H), bint(-5)).toSInt());
        assertEquals(7, apply(atoms, "positive", unary, bint(-7)).toSInt());
        assertTrue(apply(atoms, "negated?", test, bint(-1)).toBool());
        assertFalse(apply(atoms, "negated?", test, bint(4)).toBool());
        // isNegation? holds for 3 and -3 but not for 3 and 3. = holds for 6 and 6 but not for 6
        // and -6.
        assertTrue(apply(atoms, "isNegation?", pair, bint(3), bint(-3)).toBool());
        assertFalse(apply(atoms, "isNegation?", pair, bint(3), bint(3)).toBool());
        assertTrue(apply(atoms, "<", pair, bint(2), bint(3)).toBool());
        assertFalse(apply(atoms, "<", pair, bint(3), bint(2)).toBool());
        assertTrue(apply(atoms, "=", pair, bint(6), bint(6)).toBool());
        assertFalse(apply(atoms, "=", pair, bint(6), bint(-6)).toBool());
        // Only checks that hash gives the same value on two calls with the same atom.
        assertEquals(apply(atoms, "hash", 0, bint(6)).toSInt(), apply(atoms, "hash", 0, bint(6)).toSInt());
        // extree of 5 is a record tagged 0 whose value is a leaf tagged 4 holding 5.
        Record tree = (Record) apply(atoms, "extree", 0, bint(5));
        Record leaf = (Record) tree.getField(1, "value");
        assertEquals(0, tree.getField(0, "tag").toSInt());
        assertEquals(4, leaf.getField(0, "tag").toSInt());
        assertEquals(5, leaf.getField(1, "value").toSInt());
        assertTrue(has(atoms, "HashType"));
        assertTrue(has(atoms, "LogicAtom"));
        assertFalse(has(atoms, "BooleanAlgebra"));
    }

    @Test
    void testAtomHoldsForAtomsAndNotForZero() {
        load("sit_logiccat", "sit_idxatom");
        // LogicAtomTests applied to IndexedAtom gives a domain whose testAtom holds for 1 and -9
        // but not for 0.
        Value tests = Clos.fromValue(word("sit_logiccat_LogicAtomTests_007763209"))
            .call(word("sit_idxatom_IndexedAtom_989286612"));
        assertTrue(apply(tests, "testAtom", 381860910, bint(1)).toBool());
        assertTrue(apply(tests, "testAtom", 381860910, bint(-9)).toBool());
        assertFalse(apply(tests, "testAtom", 381860910, bint(0)).toBool());
        assertNotEquals(0, Foam.call("domainHash!", tests).toSInt());
    }
}
