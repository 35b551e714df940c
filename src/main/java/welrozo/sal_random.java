/*
 * Builds the MachineInteger domain in two stages handed to domainMake. addLevel0Fn names the
 * domain and gives its hash, then returns a closure over addLevel1Fn. addLevel1Fn fills a
 * seven-field level with Operation closures and registers them as exports. All export closures
 * share one domain environment. Each Operation picks its arithmetic by the field index it was made
 * with, so the order of ops, names and types must match the cases in Operation.ocall.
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
 * The unit sal_random: the MachineInteger domain, whose integers are SInt words, with abs, >=,
 * zero? and the arithmetic +, - (binary and unary) and *, which wrap as Java ints do.
 */
public class sal_random implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** Domain level: 0 abs, 1 >=, 2 zero?, 3 binary -, 4 unary -, 5 +, 6 *. */
    private static Format FORMAT_DOMAIN = new Format(7);

    private Clos sal_random_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sal_random(FoamContext ctxt) {
        this.ctxt = ctxt;
        sal_random_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sal_random_init.getProg().ocall(sal_random_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sal__random") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sal_random", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sal_random_MachineInteger_201380545",
                Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(env, addLevel0Fn)));
            return null;
        }
    };

    private Fn addLevel0Fn = new Fn("C1_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("MachineInteger\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0], Value.U.fromSInt(33717313));
            // The returned closure runs one empty env level below this one; addLevel1Fn reads the
            // domain from vals[0] and the hash from vals[1].
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C2_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env domainEnv = new Env(new EnvRecord(FORMAT_DOMAIN), env);
            EnvRecord level = domainEnv.level();
            int h = vals[1].toSInt();
            // unary and binary are the argument parts of a type hash, with h standing for % once
            // or twice. Each types entry combines a result hash with one of them: 33717313 is the
            // hash this domain gives at domainAddHash!, and 740244383 is the hash sit_basic gives
            // Boolean.
            int unary = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(h, 51489085));
            int binary = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(h, foamj.Math.hashCombine(h, 51489085)));
            // Fields 3 and 4 share the name "-" and the same name id, so only their type hashes
            // tell binary from unary minus.
            String[] ops = {"abs", ">=", "zero?", "-", "-", "+", "*"};
            int[] names = {315051633, 51492941, 206475020, 200086, 200086, 200084, 200083};
            // abs: % -> MachineInteger, >=: (%, %) -> Boolean, zero?: % -> Boolean, - : (%, %) -> %,
            // - : % -> %, + and *: (%, %) -> %
            int[] types = {foamj.Math.hashCombine(33717313, unary), foamj.Math.hashCombine(740244383, binary),
                foamj.Math.hashCombine(740244383, unary), foamj.Math.hashCombine(h, binary),
                foamj.Math.hashCombine(h, unary), foamj.Math.hashCombine(h, binary), foamj.Math.hashCombine(h, binary)};
            Word[] nameWords = new Word[7];
            Word[] typeWords = new Word[7];
            Word[] values = new Word[7];
            for (int i = 0; i < 7; i++) {
                level.setField(i, ops[i], new Clos(domainEnv, new Operation(i)));
                nameWords[i] = Word.U.fromSInt(names[i]);
                typeWords[i] = Word.U.fromSInt(types[i]);
                // The value is read back from the level, so the export is the very closure stored
                // in field i.
                values[i] = Word.U.fromValue(level.getField(i, ops[i]));
            }
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(nameWords), array(typeWords),
                array(values));
            // Returns the domain that was passed in, now holding its seven exports.
            return vals[0];
        }
    };

    /** The export at field op of the domain level. */
    private static final class Operation extends Fn {
        private final int op;

        Operation(int op) {
            // Prog names run from C3 to C9 for ops 0 to 6.
            super("C" + (3 + op) + "_op");
            this.op = op;
        }

        public Value ocall(Env env, Value... vals) {
            int x = vals[0].toSInt();
            switch (op) {
                case 0:
                    // Java's abs leaves -2147483648 unchanged, since +2147483648 does not fit in
                    // an int.
                    return Value.U.fromSInt(java.lang.Math.abs(x));
                case 1:
                    return Value.U.fromBool(x >= vals[1].toSInt());
                case 2:
                    return Value.U.fromBool(x == 0);
                case 3:
                    return Value.U.fromSInt(x - vals[1].toSInt());
                case 4:
                    // Negating -2147483648 wraps back to -2147483648.
                    return Value.U.fromSInt(-x);
                case 5:
                    return Value.U.fromSInt(x + vals[1].toSInt());
                // Op 6, and any index above 5, multiplies; for instance 65536 * 65536 wraps to 0.
                default:
                    return Value.U.fromSInt(x * vals[1].toSInt());
            }
        }
    }

    private static Record array(Word[] values) {
        // size and nsize both get the array length, 7 for the seven exports.
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
