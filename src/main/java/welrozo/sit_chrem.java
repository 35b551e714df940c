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
 * The unit sit_chrem: the functor ChineseRemaindering(R) for a Euclidean domain R. combine(m1, m2)
 * gives the function of x1 and x2 whose value x, reduced modulo m1*m2 by R's rem, has x = x1 mod
 * m1 and x = x2 mod m2, m1 and m2 being coprime. The second combine takes a machine-integer m2 and
 * x2, which it coerces to R. Everything is computed through R's own exports.
 */
public class sit_chrem implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** Functor frame: 0 R. */
    private static Format FORMAT_FUNCTOR = new Format(1);
    /**
     * ChineseRemaindering(R) level: 0 combine, 1 the machine-integer combine, then R's 2 "0", 3 "1"
     * (getters), 4 +, 5 -, 6 *, 7 quo, 8 rem, 9 coerce from MachineInteger, 10 zero?.
     */
    private static Format FORMAT_CHREM = new Format(11);
    /** A combined function's frame: 0 m1, 1 m2, 2 whether x2 is a machine integer. */
    private static Format FORMAT_COMBINED = new Format(3);

    private Clos sit_chrem_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_chrem(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_chrem_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_chrem_init.getProg().ocall(sit_chrem_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__chrem") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sit_chrem", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sit_chrem_ChineseRemaindering_104600509", new Clos(env, chineseRemainderingFn));
            return null;
        }
    };

    /** ChineseRemaindering(R): a domain, made without being filled until it is first needed. */
    private Fn chineseRemainderingFn = new Fn("C1_ChineseRemaindering") {
        public Value ocall(Env env, Value... vals) {
            Env functorEnv = new Env(new EnvRecord(FORMAT_FUNCTOR), env);
            functorEnv.level().setField(0, "R", vals[0]);
            return Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(functorEnv, addLevel0Fn));
        }
    };

    private Fn addLevel0Fn = new Fn("C2_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            int hashR = Clos.fromValue(Globals.getGlobal("domainHash!")).call(env.level().getField(0, "R")).toSInt();
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0], Clos.fromValue(
                Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("ChineseRemaindering\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0],
                Value.U.fromSInt(foamj.Math.hashCombine(hashR, 222437471)));
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C3_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env chremEnv = new Env(new EnvRecord(FORMAT_CHREM), env);
            EnvRecord level = chremEnv.level();
            Value r = env.parent().level().getField(0, "R");
            int h = Clos.fromValue(Globals.getGlobal("domainHash!")).call(r).toSInt();
            int seed = foamj.Math.hashCombine(h, 51489085);
            int pair = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(h, seed));
            int machinePair = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(33717313, seed));
            int binary = foamj.Math.hashCombine(h, pair);
            Word[] names = new Word[2];
            Word[] types = new Word[2];
            Word[] values = new Word[2];
            level.setField(0, "combine", new Clos(chremEnv, combineFn));
            level.setField(1, "combine", new Clos(chremEnv, machineCombineFn));
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(names), array(types), array(values));
            level.setField(2, "0", getter(r, 200089, h));
            level.setField(3, "1", getter(r, 200090, h));
            level.setField(4, "+", delayed(r, 200084, binary));
            level.setField(5, "-", delayed(r, 200086, binary));
            level.setField(6, "*", delayed(r, 200083, binary));
            level.setField(7, "quo", delayed(r, 318204816, binary));
            level.setField(8, "rem", delayed(r, 318266239, binary));
            level.setField(9, "coerce", delayed(r, 770345191, foamj.Math.hashCombine(h,
                foamj.Math.hashCombine(32236, foamj.Math.hashCombine(33717313, 51489085)))));
            level.setField(10, "zero?", delayed(r, 206475020, foamj.Math.hashCombine(740244383,
                foamj.Math.hashCombine(32236, seed))));
            // combine: (R, R) -> ((R, R) -> R) and (R, MachineInteger) -> ((R, MachineInteger) -> R)
            names[0] = Word.U.fromSInt(393444028);
            types[0] = Word.U.fromSInt(foamj.Math.hashCombine(binary, pair));
            values[0] = Word.U.fromValue(level.getField(0, "combine"));
            names[1] = Word.U.fromSInt(393444028);
            types[1] = Word.U.fromSInt(foamj.Math.hashCombine(foamj.Math.hashCombine(h, machinePair), machinePair));
            values[1] = Word.U.fromValue(level.getField(1, "combine"));
            return vals[0];
        }
    };

    private Fn combineFn = new Fn("C4_combine") {
        public Value ocall(Env env, Value... vals) {
            return combined(env, vals[0], vals[1], false);
        }
    };

    private Fn machineCombineFn = new Fn("C5_combine") {
        public Value ocall(Env env, Value... vals) {
            return combined(env, vals[0], call(env.level(), 9, vals[1]), true);
        }
    };

    private Clos combined(Env env, Value m1, Value m2, boolean machine) {
        Env combinedEnv = new Env(new EnvRecord(FORMAT_COMBINED), env);
        combinedEnv.level().setField(0, "m1", m1);
        combinedEnv.level().setField(1, "m2", m2);
        combinedEnv.level().setField(2, "machine", Value.U.fromBool(machine));
        return new Clos(combinedEnv, combinedFn);
    }

    /** x = x1 + m1 * ((x2 - x1) * (1/m1 mod m2) rem m2), then rem m1*m2. */
    private Fn combinedFn = new Fn("C6_combined") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.parent().level();
            Value m1 = env.level().getField(0, "m1");
            Value m2 = env.level().getField(1, "m2");
            Value x1 = vals[0];
            Value x2 = env.level().getField(2, "machine").toBool() ? call(level, 9, vals[1]) : vals[1];
            Value inverse = inverse(level, call(level, 8, m1, m2), m2);
            Value step = call(level, 8, call(level, 6, call(level, 5, x2, x1), inverse), m2);
            return call(level, 8, call(level, 4, x1, call(level, 6, m1, step)), call(level, 6, m1, m2));
        }
    };

    /** The inverse of a modulo m: the extended Euclidean coefficient of a times quo(1, r), r the last nonzero remainder. */
    private static Value inverse(EnvRecord level, Value a, Value m) {
        Value r0 = a;
        Value r1 = m;
        Value s0 = Clos.fromValue(level.getField(3, "1")).call();
        Value s1 = Clos.fromValue(level.getField(2, "0")).call();
        while (!call(level, 10, r1).toBool()) {
            Value q = call(level, 7, r0, r1);
            Value r = call(level, 5, r0, call(level, 6, q, r1));
            Value s = call(level, 5, s0, call(level, 6, q, s1));
            r0 = r1;
            r1 = r;
            s0 = s1;
            s1 = s;
        }
        return call(level, 6, s0, call(level, 7, Clos.fromValue(level.getField(3, "1")).call(), r0));
    }

    private static Value call(EnvRecord level, int field, Value... args) {
        return Clos.fromValue(level.getField(field, "")).call(args);
    }

    /** R's export, fetched when called. */
    private static Clos getter(Value dom, int name, int type) {
        return Clos.fromValue(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")).call(dom,
            Value.U.fromSInt(name), Value.U.fromSInt(type)));
    }

    /** R's function export, fetched on first call. */
    private static Clos delayed(Value dom, int name, int type) {
        return Clos.fromValue(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")).call(getter(dom, name, type)));
    }

    private static Record array(Word... values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
