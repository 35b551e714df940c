/*
 * Stores six prime-table domains that differ only in name, hash and bit bound. table() puts those
 * three values in a frame and gives domainMake a closure over addLevel0Fn. addLevel0Fn names and
 * hashes the domain from that frame and returns addLevel1Fn over the same env. addLevel1Fn exports
 * previousPrime, which reads the bit count from the frame, caps its argument at 2^bits, and counts
 * down to the first probable prime.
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
 * The unit sit_primes: the prime tables PrimesSmall (the primes below 2^8) and PrimesNN (the
 * primes below 2^NN), each exporting previousPrime: Integer -> Integer, the largest prime of the
 * table below its argument. There is none below 3, and asking for it is an error.
 */
public class sit_primes implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** A table's frame: 0 its name, 1 its hash, 2 the bit count that bounds its primes. */
    private static Format FORMAT_TABLE = new Format(3);

    private Clos sit_primes_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_primes(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_primes_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_primes_init.getProg().ocall(sit_primes_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__primes") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sit_primes", Globals.getGlobal("noOperation"));
            // Each name string carries its own NUL, which is passed on to rtConstNameFn in
            // addLevel0Fn.
            Globals.setGlobal("sit_primes_PrimesSmall_891186662", table(env, "PrimesSmall\0", 239827436, 8));
            Globals.setGlobal("sit_primes_Primes13_964358886", table(env, "Primes13\0", 658863900, 13));
            Globals.setGlobal("sit_primes_Primes15_964358886", table(env, "Primes15\0", 658863902, 15));
            Globals.setGlobal("sit_primes_Primes27_964358886", table(env, "Primes27\0", 658863649, 27));
            Globals.setGlobal("sit_primes_Primes31_964358886", table(env, "Primes31\0", 658864412, 31));
            Globals.setGlobal("sit_primes_Primes63_964358886", table(env, "Primes63\0", 658864673, 63));
            return null;
        }
    };

    /**
     * Each call makes its own frame, so the tables share code but not state; Primes13 stores bits
     * 13.
     */
    private Value table(Env env, String name, int hash, int bits) {
        Env tableEnv = new Env(new EnvRecord(FORMAT_TABLE), env);
        tableEnv.level().setField(0, "name", Value.U.fromArray(name.toCharArray()));
        tableEnv.level().setField(1, "hash", Value.U.fromSInt(hash));
        tableEnv.level().setField(2, "bits", Value.U.fromSInt(bits));
        return Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(tableEnv, addLevel0Fn));
    }

    private Fn addLevel0Fn = new Fn("C1_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(env.level().getField(0, "name")));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0], env.level().getField(1, "hash"));
            // No new level is added here, so previousPrime's env.level() is the table frame itself
            // and field 2 is the bit count.
            return new Clos(env, addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C2_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            // previousPrime: Integer -> Integer
            int type = foamj.Math.hashCombine(857429164, foamj.Math.hashCombine(32236,
                foamj.Math.hashCombine(857429164, 51489085)));
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(Word.U.fromSInt(834010831)),
                array(Word.U.fromSInt(type)), array(new Clos(env, previousPrimeFn)));
            return vals[0];
        }
    };

    private Fn previousPrimeFn = new Fn("C3_previousPrime") {
        public Value ocall(Env env, Value... vals) {
            BigInteger n = vals[0].toBInt();
            BigInteger bound = BigInteger.ONE.shiftLeft(env.level().getField(2, "bits").toSInt());
            // p starts just below the smaller of n and 2^bits. With bits 8 and n = 300, p starts
            // at 255, passes 254, 253 and 252, and stops at 251; with n = 10 it starts at 9 and
            // stops at 7.
            BigInteger p = n.min(bound).subtract(BigInteger.ONE);
            // isProbablePrime(64) wrongly accepts a composite with probability below 2^-64. The p
            // >= 2 test ends the descent before it reaches 1, 0 or negative values.
            while (p.compareTo(BigInteger.TWO) >= 0 && !p.isProbablePrime(64)) {
                p = p.subtract(BigInteger.ONE);
            }
            // Every table's bound is at least 2^8, so only n of 2 or less gets here, negatives
            // included. n = 3 starts at 2 and stops at once, while n = 2 starts at 1 and throws.
            if (p.compareTo(BigInteger.TWO) < 0) {
                throw new IllegalStateException("previousPrime: no prime below " + n);
            }
            // The result goes back as a BInt word, the integer form sit_integer's domain uses.
            return Word.U.fromBInt(p);
        }
    };

    /**
     * Gives size and nsize equal to the count, so the single export arrays have size 1.
     */
    private static Record array(Word... values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
