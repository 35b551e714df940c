/*
 * Exercises the runtime behind Foam. Domains and categories are built with helpers or with raw
 * runtime calls such as domainMake and categoryMake. Exports are read back with lookup, has,
 * domainTestExport! and delayed getters. Each test loads first, then checks one rule: the search
 * order, when level-0 setup runs, how extensions and overloads resolve, and how a missing export
 * is reported.
 */
package welrozo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static welrozo.Foam.array;
import static welrozo.Foam.call;
import static welrozo.Foam.category;
import static welrozo.Foam.chars;
import static welrozo.Foam.domain;
import static welrozo.Foam.fn;
import static welrozo.Foam.has;
import static welrozo.Foam.hash;
import static welrozo.Foam.load;
import static welrozo.Foam.lookup;
import static welrozo.Foam.sint;
import static welrozo.Foam.word;

import foamj.Clos;
import foamj.Value;
import foamj.Word;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class RuntimeTest {

    @Test
    void testCategoryGivenAsDefaultsIsHad() {
        load("tst_test");
        Word dom = domain("Dom", word("tst_test_TestCategory_779377263"));
        // The name and type hashes are given as raw numbers. The export is found because
        // TestCategory supplies it as a default, while a category such as Ring is not had.
        assertTrue(call("domainTestExport!", dom, sint(51482908), sint(142749898)).toBool());
        assertFalse(has(dom, "Ring"));
    }

    @Test
    void parserReaderBringsParserThroughItsParent() {
        load("sit_parser");
        Word dom = domain("Reader", word("sit_parser_ParserReader_014377637"));
        // The domain declares only ParserReader, so Parser is had through ParserReader's parent.
        assertTrue(has(dom, "ParserReader"));
        assertTrue(has(dom, "Parser"));
    }

    @Test
    void exportWrittenAfterRegistrationIsFound() {
        load();
        Word late = Word.U.fromSInt(7);
        Word dom = domain("Late", null, "seven", 11, late);
        // assertSame shows that lookup hands back the very object registered.
        assertSame(late, lookup(dom, "seven", 11));
    }

    @Test
    void addLevel0RunsOnlyWhenTheDomainIsFirstNeeded() {
        load();
        AtomicInteger runs = new AtomicInteger();
        // The domain has no parents and a step that counts its runs. Fetching the delayed getter
        // leaves the count at 0. After both the getter call and the hash query it is 1, so the
        // step ran once and was not repeated.
        Word dom = domain("Lazy", null, new Word[0], runs::incrementAndGet, "one", 1, Word.U.fromSInt(1));
        Value getter = call("rtDelayedGetExport!", dom, sint(hash("one")), sint(1));
        assertEquals(0, runs.get());
        assertEquals(1, Clos.fromValue(getter).call().toSInt());
        assertEquals(hash("Lazy"), call("domainHash!", dom).toSInt());
        assertEquals(1, runs.get());
    }

    @Test
    void ensuredStdWrapperHasTheTargetsEnv() {
        load();
        Clos target = fn(args -> args[0]);
        // stdGetWordRetWord0 gets a closure returning target. Once the wrapper's env is ensured,
        // it shares target's env and prog objects, and calling it passes the word through
        // unchanged.
        Clos wrapper = Clos.fromValue(call("stdGetWordRetWord0", fn(args -> target)));
        wrapper.getEnv().ensure();
        assertSame(target.getEnv(), wrapper.getEnv());
        assertSame(target.getProg(), wrapper.getProg());
        Word seven = Word.U.fromSInt(7);
        assertSame(seven, wrapper.call(seven));
    }

    @Test
    void lookupGoesOwnThenDefaultsThenParents() {
        load();
        Word own = Word.U.fromSInt(1);
        Word fromDefaults = Word.U.fromSInt(2);
        Word fromParent = Word.U.fromSInt(3);
        // The defaults category exports f as -1 and g as fromDefaults, and the parent exports f, g
        // and h. Child's own f wins over both, g comes from defaults ahead of the parent's -3, and
        // only h falls through to the parent.
        Clos body = fn(args -> {
            call("categoryAddExports!", args[0], array(Word.U.fromSInt(hash("f")), Word.U.fromSInt(hash("g"))),
                 array(Word.U.fromSInt(5), Word.U.fromSInt(5)), array(Word.U.fromSInt(-1), fromDefaults));
            return null;
        });
        Word defaults = Word.U.fromValue(call("categoryMake", body, call("rtConstSIntFn", sint(9)),
                                              call("rtConstNameFn", chars("Defaults"))));
        Word parent = domain("Parent", null, "f", 5, Word.U.fromSInt(-2), "g", 5, Word.U.fromSInt(-3),
                             "h", 5, fromParent);
        Word dom = domain("Child", defaults, new Word[] {parent}, () -> { }, "f", 5, own);
        assertSame(own, lookup(dom, "f", 5));
        assertSame(fromDefaults, lookup(dom, "g", 5));
        assertSame(fromParent, lookup(dom, "h", 5));
    }

    @Test
    void extensionPartFindsItsBaseThroughItsOwnDispatch() {
        load();
        AtomicReference<Value> dispatch = new AtomicReference<>();
        Clos base = fn(args -> Word.U.fromSInt(args[0].toSInt() + 1));
        Word baseDom = domain("Base", null, "next", 4, base);
        // part takes Base's hash at level 0, keeps its dispatch and adds no exports at level 1.
        // After extendFill! joins it with baseDom, next resolves to base both through ext and
        // through part's dispatch, which also reports Base's hash.
        Word part = Word.U.fromValue(call("domainMake", fn(l0 -> {
            call("domainAddHash!", l0[0], sint(hash("Base")));
            return fn(l1 -> {
                dispatch.set(call("domainMakeDispatch", l1[0]));
                call("domainAddExports!", l1[0], array(), array(), array());
                return l1[0];
            });
        })));
        Word ext = Word.U.fromValue(call("extendMake", fn(args -> {
            call("extendFill!", args[0], array(part, baseDom));
            return null;
        })));
        assertSame(base, lookup(ext, "next", 4));
        assertSame(base, lookup(dispatch.get(), "next", 4));
        assertEquals(hash("Base"), call("domainHash!", dispatch.get()).toSInt());
    }

    @Test
    void typeHashTellsOverloadsApartAndAUniqueNameIsFoundUnderAnyHash() {
        load();
        Word first = Word.U.fromSInt(1);
        Word second = Word.U.fromSInt(2);
        Word only = Word.U.fromSInt(3);
        // eval has overloads under 10 and 20, while only has one. An unknown type hash still finds
        // the single only, but is ambiguous for eval and throws. domainTestExport! stays exact and
        // answers false for only under 999.
        Word dom = domain("Over", null, "eval", 10, first, "eval", 20, second, "only", 30, only);
        assertSame(first, lookup(dom, "eval", 10));
        assertSame(second, lookup(dom, "eval", 20));
        assertSame(only, lookup(dom, "only", 999));
        assertThrows(IllegalStateException.class, () -> lookup(dom, "eval", 999));
        assertFalse(call("domainTestExport!", dom, sint(hash("only")), sint(999)).toBool());
    }

    @Test
    void missingExportIsAnErrorThatNamesIt() {
        load();
        // Registers the string for the hash, so the error can print the name absent.
        call("rtAddStrings", array(Word.U.fromSInt(hash("absent"))), array(chars("absent")));
        Word dom = domain("Sparse", category("Empty"), "there", 1, Word.U.fromSInt(1));
        // Making the getter does not fail; the error comes only when it is called. Its message
        // gives the name, the type hash and the domain name.
        Value getter = call("rtDelayedGetExport!", dom, sint(hash("absent")), sint(1));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> Clos.fromValue(getter).call());
        assertEquals("Export not found: absent (type 1) in Sparse", e.getMessage());
        assertTrue(has(dom, "Empty"));
    }
}
