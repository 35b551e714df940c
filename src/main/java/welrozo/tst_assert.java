/*
 * Initialisation loads the runtime, publishes GeneralAssert as a domain and fills a twelve-field
 * unit frame with a TextWriter domain, a lazy stdout import from it and the error closure.
 * GeneralAssert's closure captures that frame before fields 9 to 11 are set, which works because
 * they are read only when fail runs. Level 1 builds its frame below an empty level, giving the
 * two-level distance fail climbs. assertTrue and assertFalse call fail with a NUL-terminated
 * message; fail forces stdout, writes through its write closure, and error then throws.
 */
package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.EnvRecord;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.Format;
import foamj.Globals;
import foamj.Record;
import foamj.Value;
import foamj.Word;

/**
 * The unit tst_assert: the GeneralAssert domain with assertTrue and assertFalse. A failed check
 * calls fail, which writes its message and a newline to stdout and then calls error, which ends
 * the run with that message. sit_idxatom_jtest inlines assertTrue: the ensured closure's level has
 * fail at field 1, and fail's env two levels up is this unit's frame, with stdout at field 9 and
 * error at field 11.
 */
public class tst_assert implements FoamClass {
    /**
     * Layout of the export vectors built by array: the count twice, then the words.
     */
    private static Format FORMAT_ARRAY = new Format(3);
    /** Unit frame: 9 stdout (a lazy import), 10 TextWriter, 11 error; the others are unused. */
    private static Format FORMAT_TOP = new Format(12);
    /** GeneralAssert level: 0 assertTrue, 1 fail, 2 assertFalse, 3 the hash. */
    private static Format FORMAT_ASSERT = new Format(4);
    /** A text writer: 0 write, which takes a Char. */
    private static Format FORMAT_WRITER = new Format(1);

    private Clos tst_assert_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public tst_assert(FoamContext ctxt) {
        this.ctxt = ctxt;
        tst_assert_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        tst_assert_init.getProg().ocall(tst_assert_init.getEnv());
    }

    private Fn initFn = new Fn("C0_tst__assert") {
        public Value ocall(Env env, Value... vals) {
            initTstAssert(env);
            return null;
        }
    };

    private void initTstAssert(Env outerEnv) {
        // A new unit frame is made on each init call and is shared by the closures of both
        // domains.
        Env env = new Env(new EnvRecord(FORMAT_TOP), outerEnv);
        EnvRecord level = env.level();
        // The runtime is loaded before any global is read or set here.
        runtime_init.call();
        Globals.setGlobal("tst_assert", Globals.getGlobal("noOperation"));
        Globals.setGlobal("tst_assert_GeneralAssert_056298193",
            Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(env, generalAssertLevel0Fn)));
        // TextWriter is kept only in the frame and is not published as a global.
        level.setField(10, "TextWriter",
            Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(env, textWriterLevel0Fn)));
        // stdout: TextWriter's constant of type %, 182752316 being the hash of TextWriter.
        level.setField(9, "stdout", Clos.fromValue(Globals.getGlobal("lazyGetExport!")).call(
            level.getField(10, "TextWriter"), Value.U.fromSInt(113466905), Value.U.fromSInt(182752316)));
        // error is the last field set; fail looks it up when it is called.
        level.setField(11, "error", new Clos(env, errorFn));
    }

    private Fn generalAssertLevel0Fn = new Fn("C1_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            name(vals[0], "GeneralAssert\0", 990255237);
            // The empty level keeps assertEnv two levels below the unit frame, which failFn's
            // parent().parent() depends on.
            return new Clos(new Env(null, env), generalAssertLevel1Fn);
        }
    };

    private Fn generalAssertLevel1Fn = new Fn("C2_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env assertEnv = new Env(new EnvRecord(FORMAT_ASSERT), env);
            EnvRecord level = assertEnv.level();
            Word[] names = new Word[2];
            Word[] types = new Word[2];
            Word[] values = new Word[2];
            // Field 3 keeps the second argument the level-1 call receives.
            level.setField(3, "", vals[1]);
            level.setField(0, "assertTrue", new Clos(assertEnv, assertTrueFn));
            level.setField(1, "fail", new Clos(assertEnv, failFn));
            level.setField(2, "assertFalse", new Clos(assertEnv, assertFalseFn));
            // The arrays go to domainAddExports! still empty and are filled in below.
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(names), array(types), array(values));
            // Boolean -> ()
            int type = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(740244383, 51489085));
            names[0] = Word.U.fromSInt(794725964);
            types[0] = Word.U.fromSInt(type);
            values[0] = Word.U.fromValue(level.getField(0, "assertTrue"));
            names[1] = Word.U.fromSInt(11512064);
            types[1] = Word.U.fromSInt(type);
            values[1] = Word.U.fromValue(level.getField(2, "assertFalse"));
            return vals[0];
        }
    };

    private Fn assertTrueFn = new Fn("C3_assertTrue") {
        public Value ocall(Env env, Value... vals) {
            // Fails when the Boolean is false; assertFalse tests the opposite case.
            if (!vals[0].toBool()) {
                // The message ends in NUL because fail and error both stop at the first NUL.
                Clos.fromValue(env.level().getField(1, "fail")).call(Value.U.fromArray("Failed.\0".toCharArray()));
            }
            return null;
        }
    };

    private Fn assertFalseFn = new Fn("C4_assertFalse") {
        public Value ocall(Env env, Value... vals) {
            if (vals[0].toBool()) {
                Clos.fromValue(env.level().getField(1, "fail")).call(Value.U.fromArray("Failed.\0".toCharArray()));
            }
            return null;
        }
    };

    /** Writes the NUL-terminated message and a newline to stdout, then calls error with it. */
    private Fn failFn = new Fn("C5_fail") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord top = env.parent().parent().level();
            // stdout is forced on every fail, and the import resolves to the record TextWriter
            // exports, whose field 0 is write.
            Record stdout = (Record) Clos.fromValue(Globals.getGlobal("lazyForceImport")).call(top.getField(9, "stdout"));
            Clos write = Clos.fromValue(stdout.getField(0, "write"));
            char[] message = (char[]) Word.U.toArray(Word.U.fromValue(vals[0]));
            // The loop has no length bound, so the message must contain a NUL: for "Failed.\0" it
            // writes seven characters, then the newline.
            for (int i = 0; message[i] != '\0'; i++) {
                write.call(Word.U.fromChar(message[i]));
            }
            write.call(Word.U.fromChar('\n'));
            // error throws, so fail does not return normally after a failure.
            Clos.fromValue(top.getField(11, "error")).call(vals[0]);
            return null;
        }
    };

    /** Ends the run with the message. */
    private Fn errorFn = new Fn("C6_error") {
        public Value ocall(Env env, Value... vals) {
            String message = new String((char[]) Word.U.toArray(Word.U.fromValue(vals[0])));
            // Keeps the text before the first NUL; for a message without one, indexOf gives -1 and
            // substring throws.
            throw new IllegalStateException(message.substring(0, message.indexOf('\0')));
        }
    };

    private Fn textWriterLevel0Fn = new Fn("C7_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            name(vals[0], "TextWriter\0", 182752316);
            // As with GeneralAssert, level 1 runs below an empty level.
            return new Clos(new Env(null, env), textWriterLevel1Fn);
        }
    };

    /** TextWriter exports stdout, a writer over the process's standard output. */
    private Fn textWriterLevel1Fn = new Fn("C8_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Record stdout = new Record(FORMAT_WRITER);
            stdout.setField(0, "write", new Clos(env, writeFn));
            // The export's name and type hashes are the ones init passes to lazyGetExport!, which
            // is how the stdout import finds this record.
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(Word.U.fromSInt(113466905)),
                array(Word.U.fromSInt(182752316)), array(stdout));
            return vals[0];
        }
    };

    private Fn writeFn = new Fn("C9_write") {
        public Value ocall(Env env, Value... vals) {
            // The word is read as an int and cast to a char, and print adds no newline.
            System.out.print((char) Word.U.fromValue(vals[0]).toSInt());
            return null;
        }
    };

    private static void name(Value dom, String name, int hash) {
        // Sets the domain's name from the NUL-terminated string and its hash from the given value.
        Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(dom,
            Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray(name.toCharArray())));
        Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(dom, Value.U.fromSInt(hash));
    }

    private static Record array(Word... values) {
        // size and nsize both hold the count.
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
