/*
 * Builds the AldorInteger domain with one export, random, backed by a xorshift generator created
 * when the unit loads. initSitInteger makes the unit frame and, below it, a source level that
 * holds apply and the generator record rand0; randomInteger goes into frame field 9. domainMake
 * gets addLevel0Fn, which names and hashes the domain and then returns the addLevel1Fn stage. That
 * stage builds the level that holds random and the hash. random climbs two levels to
 * randomInteger, which steps rand0 and turns the resulting machine integer into a BInt word.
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

import java.math.BigInteger;

/**
 * The unit sit_integer: the AldorInteger domain, whose integers are BInt words, with random.
 * sit_fset inlines random: from random's env, two levels up is this unit's frame, whose field 9 is
 * randomInteger; that closure's own level holds apply at field 0 and the generator rand0 at field
 * 9, and apply(rand0) gives the next machine integer.
 */
public class sit_integer implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** Unit frame: 9 randomInteger; the other fields are unused. */
    private static Format FORMAT_TOP = new Format(10);
    /** The random source's level: 0 apply, 9 rand0. */
    private static Format FORMAT_SOURCE = new Format(10);
    /** rand0: its state, a nonzero machine integer. */
    private static Format FORMAT_GENERATOR = new Format(1);
    /** Domain level: 0 random, 1 the hash. */
    private static Format FORMAT_DOMAIN = new Format(2);

    private Clos sit_integer_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_integer(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_integer_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_integer_init.getProg().ocall(sit_integer_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__integer") {
        public Value ocall(Env env, Value... vals) {
            initSitInteger(env);
            return null;
        }
    };

    private void initSitInteger(Env outerEnv) {
        Env env = new Env(new EnvRecord(FORMAT_TOP), outerEnv);
        runtime_init.call();
        Globals.setGlobal("sit_integer", Globals.getGlobal("noOperation"));

        Env sourceEnv = new Env(new EnvRecord(FORMAT_SOURCE), env);
        Record rand0 = new Record(FORMAT_GENERATOR);
        // Casting nanoTime keeps its low 32 bits, and the "| 1" makes the seed odd and so nonzero.
        // A state of 0 would stay 0 under applyFn's shifts and xors.
        rand0.setField(0, "state", Value.U.fromSInt((int) System.nanoTime() | 1));
        sourceEnv.level().setField(0, "apply", new Clos(sourceEnv, applyFn));
        sourceEnv.level().setField(9, "rand0", rand0);
        // randomInteger closes over sourceEnv, so when it reads fields 0 and 9 it reaches apply
        // and rand0 on that level.
        env.level().setField(9, "randomInteger", new Clos(sourceEnv, randomIntegerFn));

        Globals.setGlobal("sit_integer_AldorInteger_479056792",
            Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(env, addLevel0Fn)));
    }

    /** Steps the generator (xorshift) and gives its new state. */
    private Fn applyFn = new Fn("C1_apply") {
        public Value ocall(Env env, Value... vals) {
            Record generator = (Record) vals[0];
            int x = generator.getField(0, "state").toSInt();
            // These are three xorshift steps on a 32-bit int. From state 1: 1 ^ (1 << 13) = 8193;
            // the unsigned shift by 17 adds 0; then 8193 ^ 262176 = 270369.
            x ^= x << 13;
            x ^= x >>> 17;
            x ^= x << 5;
            // The new state is written back into rand0, so each call continues the sequence
            // instead of repeating it.
            generator.setField(0, "state", Value.U.fromSInt(x));
            return Value.U.fromSInt(x);
        }
    };

    private Fn randomIntegerFn = new Fn("C2_randomInteger") {
        public Value ocall(Env env, Value... vals) {
            return Clos.fromValue(env.level().getField(0, "apply")).call(env.level().getField(9, "rand0"));
        }
    };

    private Fn addLevel0Fn = new Fn("C3_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("AldorInteger\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0], Value.U.fromSInt(857429164));
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C4_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            // domainEnv's parent is the record-free level made in addLevel0Fn, and that level's
            // parent is the unit frame. randomFn relies on this depth of two.
            Env domainEnv = new Env(new EnvRecord(FORMAT_DOMAIN), env);
            EnvRecord level = domainEnv.level();
            Word[] names = new Word[1];
            Word[] types = new Word[1];
            Word[] values = new Word[1];
            // Field 1 keeps vals[1], the hash that the type of random is built from below.
            level.setField(1, "", vals[1]);
            level.setField(0, "random", new Clos(domainEnv, randomFn));
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(names), array(types), array(values));
            // random: () -> %
            names[0] = Word.U.fromSInt(787170551);
            // This is the type hash of () -> %: the domain hash is combined with
            // hashCombine(32236, 51489085). sit_primes uses the same shape for its own export
            // type.
            types[0] = Word.U.fromSInt(foamj.Math.hashCombine(level.getField(1, "").toSInt(),
                foamj.Math.hashCombine(32236, 51489085)));
            values[0] = Word.U.fromValue(level.getField(0, "random"));
            return vals[0];
        }
    };

    private Fn randomFn = new Fn("C5_random") {
        public Value ocall(Env env, Value... vals) {
            // nthParent(2) from domainEnv reaches the unit frame, where field 9 holds
            // randomInteger.
            Value raw = Clos.fromValue(env.nthParent(2).level().getField(9, "randomInteger")).call();
            // The int is widened to a BigInteger, so results stay in the int range, negatives
            // included; a raw -5 becomes the BInt -5.
            return Word.U.fromBInt(BigInteger.valueOf(raw.toSInt()));
        }
    };

    /**
     * Takes an array, not varargs, so the caller can keep the same arrays and fill them
     * afterwards.
     */
    private static Record array(Word[] values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
