/*
 * Registers the categories LogicAtom and BooleanAlgebra, each exporting only "%%" with its hash,
 * and stores a functor closure, LogicAtomTests. Calling the functor with a domain A puts A in a
 * new frame and asks domainMake for a domain built in two stages. addLevel0Fn names the domain and
 * derives its hash from A's hash. addLevel1Fn fills a level with testAtom, the hash, and six of
 * A's exports, each looked up by name and type hash. testAtom reaches those exports through fixed
 * field numbers to check the atom laws for one value.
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
 * The unit sit_logiccat: the LogicAtom and BooleanAlgebra categories, and the functor
 * LogicAtomTests(A), whose testAtom(a) tells whether the atom laws hold for a through A's exports.
 */
public class sit_logiccat implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** Functor frame: 0 A. */
    private static Format FORMAT_FUNCTOR = new Format(1);
    /**
     * LogicAtomTests(A) level: 0 testAtom, 1 the hash, then A's exports: 2 negate, 3 negated?, 4
     * positive, 5 index, 6 isNegation?, 7 =.
     */
    private static Format FORMAT_TESTS = new Format(8);

    private Clos sit_logiccat_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_logiccat(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_logiccat_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_logiccat_init.getProg().ocall(sit_logiccat_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__logiccat") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sit_logiccat", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sit_logiccat_LogicAtom_098034325", makeCategory(new Clos(env, logicAtomFn),
                385413168, "LogicAtom\0"));
            Globals.setGlobal("sit_logiccat_BooleanAlgebra_930639717", makeCategory(new Clos(env, booleanAlgebraFn),
                438005548, "BooleanAlgebra\0"));
            // The functor is stored as a plain closure, not a category or domain; each call gives
            // a new domain for its argument.
            Globals.setGlobal("sit_logiccat_LogicAtomTests_007763209", new Clos(env, logicAtomTestsFn));
            return null;
        }
    };

    private Fn logicAtomFn = new Fn("C1_LogicAtom") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(385413168)), array(Word.U.fromValue(vals[1])));
            return null;
        }
    };

    private Fn booleanAlgebraFn = new Fn("C2_BooleanAlgebra") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(438005548)), array(Word.U.fromValue(vals[1])));
            return null;
        }
    };

    /** LogicAtomTests(A): a domain, made without being filled until it is first needed. */
    private Fn logicAtomTestsFn = new Fn("C3_LogicAtomTests") {
        public Value ocall(Env env, Value... vals) {
            Env functorEnv = new Env(new EnvRecord(FORMAT_FUNCTOR), env);
            functorEnv.level().setField(0, "A", vals[0]);
            // domainMake gets a closure whose env is functorEnv, so both stages can reach A in
            // field 0.
            return Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(functorEnv, addLevel0Fn));
        }
    };

    private Fn addLevel0Fn = new Fn("C4_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            // Combining A's hash with 168903760 gives each argument its own LogicAtomTests hash.
            // Two arguments with equal hashes give equal hashes here.
            int hashA = Clos.fromValue(Globals.getGlobal("domainHash!")).call(env.level().getField(0, "A")).toSInt();
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("LogicAtomTests\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0],
                Value.U.fromSInt(foamj.Math.hashCombine(hashA, 168903760)));
            // The new Env has no record and chains to functorEnv, which is why addLevel1Fn reaches
            // A through env.parent().
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C5_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env testsEnv = new Env(new EnvRecord(FORMAT_TESTS), env);
            EnvRecord level = testsEnv.level();
            Value a = env.parent().level().getField(0, "A");
            int h = Clos.fromValue(Globals.getGlobal("domainHash!")).call(a).toSInt();
            // A type hash is a result hash combined onto an argument part. unary nests h over
            // 51489085 once (one A argument) and binary nests it twice (two). So negate and
            // positive are A -> A, and index returns 857429164, the hash sit_integer gives
            // AldorInteger. negated?, isNegation? and = share testAtom's result hash, 740244383.
            int unary = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(h, 51489085));
            int binary = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(h, foamj.Math.hashCombine(h, 51489085)));
            Word[] names = new Word[1];
            Word[] types = new Word[1];
            Word[] values = new Word[1];
            level.setField(1, "", vals[1]);
            level.setField(0, "testAtom", new Clos(testsEnv, testAtomFn));
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(names), array(types), array(values));
            // Fields 2 to 7 must match the numbers testAtom passes to call(); moving one changes
            // which export a law invokes.
            level.setField(2, "negate", importFrom(a, 495655658, foamj.Math.hashCombine(h, unary)));
            level.setField(3, "negated?", importFrom(a, 40720223, foamj.Math.hashCombine(740244383, unary)));
            level.setField(4, "positive", importFrom(a, 536107963, foamj.Math.hashCombine(h, unary)));
            level.setField(5, "index", importFrom(a, 495289381, foamj.Math.hashCombine(857429164, unary)));
            level.setField(6, "isNegation?", importFrom(a, 1027591891, foamj.Math.hashCombine(740244383, binary)));
            level.setField(7, "=", importFrom(a, 200102, foamj.Math.hashCombine(740244383, binary)));
            // testAtom: A -> Boolean
            names[0] = Word.U.fromSInt(130242457);
            types[0] = Word.U.fromSInt(foamj.Math.hashCombine(740244383, unary));
            values[0] = Word.U.fromValue(level.getField(0, "testAtom"));
            return vals[0];
        }
    };

    /**
     * True when the atom laws hold for a: negate twice gives a back, negated? tells a from
     * negate(a), positive and index agree on both, a is the negation of negate(a), and the two
     * differ under =.
     */
    private Fn testAtomFn = new Fn("C6_testAtom") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            Value a = vals[0];
            // minusA is computed once and shared by every law below.
            Value minusA = call(level, 2, a);
            // && stops at the first law that fails, so later exports are never called. For
            // example, if negate(negate(a)) and a differ under =, negated? is not invoked at all.
            boolean holds = call(level, 7, call(level, 2, minusA), a).toBool()
                && call(level, 3, a).toBool() != call(level, 3, minusA).toBool()
                && call(level, 7, call(level, 4, a), call(level, 4, minusA)).toBool()
                && call(level, 5, a).toBInt().equals(call(level, 5, minusA).toBInt())
                && call(level, 6, a, minusA).toBool()
                && !call(level, 7, a, minusA).toBool();
            return Value.U.fromBool(holds);
        }
    };

    private static Value call(EnvRecord level, int field, Value... args) {
        // The field name is empty because only the index selects the closure; fields 6 and 7 take
        // two arguments and the others take one.
        return Clos.fromValue(level.getField(field, "")).call(args);
    }

    /** A's export, fetched on first call. */
    private static Clos importFrom(Value dom, int name, int type) {
        // rtDelayedGetExport! gets A, the export's name and its type hash. Its result goes to
        // stdGetWordRetWord0, and what that returns becomes the closure stored in the level.
        Value getter = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")).call(dom, Value.U.fromSInt(name),
            Value.U.fromSInt(type));
        return Clos.fromValue(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")).call(getter));
    }

    private static Value makeCategory(Clos body, int hash, String name) {
        // The name must already end in NUL, as both callers' strings do, since it is passed to
        // rtConstNameFn unchanged.
        return Clos.fromValue(Globals.getGlobal("categoryMake")).call(body,
            Clos.fromValue(Globals.getGlobal("rtConstSIntFn")).call(Value.U.fromSInt(hash)),
            Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray(name.toCharArray())));
    }

    /**
     * Both size and nsize equal the number of words; the category exports pass one each.
     */
    private static Record array(Word... values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
