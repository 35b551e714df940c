/*
 * Loading the runtime and then publishing two functor closures as globals is all initialisation
 * does; no table is touched until a functor is applied. Both functors go through table, which
 * stores the chosen table, the functor's NUL-terminated name and its name hash in a fresh frame
 * and hands domainMake a level-0 closure. That closure names the domain and hashes it from the
 * table's hash and the name hash. It then returns a level-1 closure, which exports previousPrime
 * as a getter into the table.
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
 * The unit sit_prmtabl: the functors FixedPrimes(P), the prime table of P, and FixedPrimes2(P32,
 * P64), the table of P32 when machine integers have 32 bits and of P64 when they have 64. Machine
 * integers are Java ints here. Each exports previousPrime, forwarded to the chosen table.
 */
public class sit_prmtabl implements FoamClass {
    /**
     * Layout of the export vectors built by array: the count twice, then the words.
     */
    private static Format FORMAT_ARRAY = new Format(3);
    /** Functor frame: 0 the chosen table, 1 the name, 2 the hash of the constructor's name. */
    private static Format FORMAT_FUNCTOR = new Format(3);
    /** previousPrime: Integer -> Integer */
    private static final int PREVIOUS_PRIME_TYPE = foamj.Math.hashCombine(857429164,
        foamj.Math.hashCombine(32236, foamj.Math.hashCombine(857429164, 51489085)));

    private Clos sit_prmtabl_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_prmtabl(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_prmtabl_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        // Runs the init program with the closure's environment, which is null.
        sit_prmtabl_init.getProg().ocall(sit_prmtabl_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__prmtabl") {
        public Value ocall(Env env, Value... vals) {
            // The runtime is loaded before any global is read or set here.
            runtime_init.call();
            Globals.setGlobal("sit_prmtabl", Globals.getGlobal("noOperation"));
            // Both functor closures capture the init environment.
            Globals.setGlobal("sit_prmtabl_FixedPrimes_820218261", new Clos(env, fixedPrimesFn));
            Globals.setGlobal("sit_prmtabl_FixedPrimes2_893581952", new Clos(env, fixedPrimes2Fn));
            return null;
        }
    };

    private Fn fixedPrimesFn = new Fn("C1_FixedPrimes") {
        public Value ocall(Env env, Value... vals) {
            return table(env, vals[0], "FixedPrimes\0", 536846051);
        }
    };

    private Fn fixedPrimes2Fn = new Fn("C2_FixedPrimes2") {
        public Value ocall(Env env, Value... vals) {
            // Integer.SIZE is the Java constant 32, so this always passes vals[0], the P32
            // argument, and vals[1] is never read.
            return table(env, Integer.SIZE == 32 ? vals[0] : vals[1], "FixedPrimes2\0", 543460222);
        }
    };

    /** A domain over the chosen table, made without being filled until it is first needed. */
    private Value table(Env env, Value primes, String name, int nameHash) {
        Env functorEnv = new Env(new EnvRecord(FORMAT_FUNCTOR), env);
        functorEnv.level().setField(0, "P", primes);
        functorEnv.level().setField(1, "name", Value.U.fromArray(name.toCharArray()));
        functorEnv.level().setField(2, "hash", Value.U.fromSInt(nameHash));
        // domainMake gets the level-0 closure and returns the domain it makes from it.
        return Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(functorEnv, addLevel0Fn));
    }

    private Fn addLevel0Fn = new Fn("C3_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            int hashP = Clos.fromValue(Globals.getGlobal("domainHash!")).call(level.getField(0, "P")).toSInt();
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(level.getField(1, "name")));
            // The hash combines the table's hash with the functor's name hash, so it depends both
            // on the table and on which functor built the domain.
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0],
                Value.U.fromSInt(foamj.Math.hashCombine(hashP, level.getField(2, "hash").toSInt())));
            // Level 1 runs in the same frame, so it reads P from field 0 of env.level().
            return new Clos(env, addLevel1Fn);
        }
    };

    /** previousPrime is the chosen table's own. */
    private Fn addLevel1Fn = new Fn("C4_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            // The getter is asked for the export whose name and type hashes are exactly the ones
            // published below.
            Value getter = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")).call(env.level().getField(0, "P"),
                Value.U.fromSInt(834010831), Value.U.fromSInt(PREVIOUS_PRIME_TYPE));
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(Word.U.fromSInt(834010831)),
                array(Word.U.fromSInt(PREVIOUS_PRIME_TYPE)),
                array(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")).call(getter)));
            // Returns the domain it was given.
            return vals[0];
        }
    };

    private static Record array(Value... values) {
        // Each value becomes a word, and size and nsize both get the count, so array(x) gives a
        // one-element vector.
        Word[] words = new Word[values.length];
        for (int i = 0; i < values.length; i++) {
            words[i] = Word.U.fromValue(values[i]);
        }
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(words.length));
        r.setField(1, "nsize", Value.U.fromSInt(words.length));
        r.setField(2, "values", Word.U.fromArray(words));
        return r;
    }
}
