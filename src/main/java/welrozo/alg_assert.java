/*
 * Publishes a closure that builds Assert(T) domains, which runtime fills on first need in two
 * steps. First addLevel0 names the domain and hashes it from T's hash. Then addLevel1 builds the
 * level that holds both asserts, with lazy getters for T's = and GeneralAssert's assertTrue.
 * Environments chain the unit frame, the functor frame holding T, an empty level and the Assert
 * level, and each step reaches outer values by walking parents.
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
 * The unit alg_assert: the functor Assert(T), with assertEquals and assertNotEquals. Both decide
 * through T's own = and fail as GeneralAssert's assertTrue does.
 */
public class alg_assert implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** Unit frame: 0 GeneralAssert, 1 the tst_assert loaded flag. */
    private static Format FORMAT_TOP = new Format(2);
    /** Functor frame: 0 T. */
    private static Format FORMAT_FUNCTOR = new Format(1);
    /** Assert(T) level: 0 assertEquals, 1 assertNotEquals, 2 T's =, 3 assertTrue. */
    private static Format FORMAT_ASSERT = new Format(4);

    private Clos alg_assert_init;
    private Clos runtime_init;
    private Clos tst_assert_init;
    private FoamContext ctxt;

    public alg_assert(FoamContext ctxt) {
        this.ctxt = ctxt;
        alg_assert_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
        tst_assert_init = ctxt.createLoadFn("tst_assert");
    }

    public void run() {
        alg_assert_init.getProg().ocall(alg_assert_init.getEnv());
    }

    private Fn initFn = new Fn("C0_alg__assert") {
        public Value ocall(Env outerEnv, Value... vals) {
            Env env = new Env(new EnvRecord(FORMAT_TOP), outerEnv);
            // Runtime must be loaded before any getGlobal below; until then those globals are
            // unset, and Clos.fromValue(null).call would throw a NullPointerException.
            runtime_init.call();
            Globals.setGlobal("alg_assert", Globals.getGlobal("noOperation"));
            env.level().setField(1, "", Value.U.fromBool(false));
            // rtLazyDomFrInit makes a forward record that holds this closure and index 0.
            // runtime's resolve calls it with 0 only on first need, so tst_assert is not loaded
            // here.
            env.level().setField(0, "GeneralAssert", Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")).call(
                new Clos(env, tstAssertInitFn), Value.U.fromSInt(0)));
            Globals.setGlobal("alg_assert_Assert_130437500", new Clos(env, assertFn));
            return null;
        }
    };

    /** Loads tst_assert once and gives its GeneralAssert. */
    private Fn tstAssertInitFn = new Fn("C1_tst__assert_MINUS_init") {
        public Value ocall(Env env, Value... vals) {
            // The flag is set before the load, so a nested call made while tst_assert loads
            // returns at once.
            if (!env.level().getField(1, "").toBool()) {
                env.level().setField(1, "", Value.U.fromBool(true));
                tst_assert_init.call();
            }
            return Globals.getGlobal("tst_assert_GeneralAssert_056298193");
        }
    };

    /** Assert(T): a domain, made without being filled until it is first needed. */
    private Fn assertFn = new Fn("C2_Assert") {
        public Value ocall(Env env, Value... vals) {
            Env functorEnv = new Env(new EnvRecord(FORMAT_FUNCTOR), env);
            functorEnv.level().setField(0, "T", vals[0]);
            // domainMake stores addLevel0 as the domain's level closure with state 0. runtime runs
            // it when the domain is first hashed or named, and runs the level 1 closure it returns
            // when the domain is first searched.
            return Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(functorEnv, addLevel0Fn));
        }
    };

    private Fn addLevel0Fn = new Fn("C3_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            int hashT = Clos.fromValue(Globals.getGlobal("domainHash!")).call(env.level().getField(0, "T")).toSInt();
            // The name is a NUL-terminated char array, and runtime's text stops at the NUL.
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("Assert\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0],
                Value.U.fromSInt(foamj.Math.hashCombine(hashT, 131535336)));
            // The extra Env with no record sits between the functor frame and addLevel1's own
            // level. This is why addLevel1 finds T at env.parent() and GeneralAssert at
            // env.parent().parent().
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C4_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env assertEnv = new Env(new EnvRecord(FORMAT_ASSERT), env);
            EnvRecord level = assertEnv.level();
            Value t = env.parent().level().getField(0, "T");
            int h = Clos.fromValue(Globals.getGlobal("domainHash!")).call(t).toSInt();
            int pair = foamj.Math.hashCombine(h, foamj.Math.hashCombine(h, 51489085));
            Word[] names = new Word[2];
            Word[] types = new Word[2];
            Word[] values = new Word[2];
            level.setField(0, "assertEquals", new Clos(assertEnv, assertEqualsFn));
            level.setField(1, "assertNotEquals", new Clos(assertEnv, assertNotEqualsFn));
            // runtime keeps these records, and the Word arrays boxed inside them, by reference.
            // Filling names, types and values after this call therefore still changes what lookups
            // see.
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(names), array(types), array(values));
            // = : (T, T) -> Boolean, and assertTrue : Boolean -> ()
            level.setField(2, "=", delayed(t, 200102, foamj.Math.hashCombine(740244383,
                foamj.Math.hashCombine(32236, pair))));
            // assertTrue is looked up in GeneralAssert from the unit frame two levels up; like =,
            // it is fetched only on its first call.
            level.setField(3, "assertTrue", delayed(env.parent().parent().level().getField(0, "GeneralAssert"),
                794725964, foamj.Math.hashCombine(32236, foamj.Math.hashCombine(740244383, 51489085))));
            // (T, T) -> ()
            int type = foamj.Math.hashCombine(32236, pair);
            names[0] = Word.U.fromSInt(1047984105);
            types[0] = Word.U.fromSInt(type);
            values[0] = Word.U.fromValue(level.getField(0, "assertEquals"));
            names[1] = Word.U.fromSInt(5838677);
            types[1] = Word.U.fromSInt(type);
            values[1] = Word.U.fromValue(level.getField(1, "assertNotEquals"));
            return vals[0];
        }
    };

    private Fn assertEqualsFn = new Fn("C5_assertEquals") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            // = returns a boxed Bool that is handed to assertTrue unchanged.
            Value equal = Clos.fromValue(level.getField(2, "=")).call(vals[0], vals[1]);
            return Clos.fromValue(level.getField(3, "assertTrue")).call(equal);
        }
    };

    private Fn assertNotEqualsFn = new Fn("C6_assertNotEquals") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            // Unboxing and negating means a true equality reaches assertTrue as false, so this
            // assert fails exactly when T's = calls the two values equal.
            boolean equal = Clos.fromValue(level.getField(2, "=")).call(vals[0], vals[1]).toBool();
            return Clos.fromValue(level.getField(3, "assertTrue")).call(Value.U.fromBool(!equal));
        }
    };

    /** dom's export, fetched on first call. */
    private static Clos delayed(Value dom, int name, int type) {
        Value getter = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")).call(dom, Value.U.fromSInt(name),
            Value.U.fromSInt(type));
        // The std wrapper calls the getter on its first call and rebinds itself to the export's
        // env and program. It then forwards the call, so later calls skip the lookup.
        return Clos.fromValue(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")).call(getter));
    }

    private static Record array(Word... values) {
        // Both size fields carry the count, and the values field boxes the caller's array itself,
        // which addLevel1Fn fills after handing the record over.
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
