/*
 * Sets up three domains and one category around a shared unit frame. initFn makes a 13-field
 * frame, stores String's copy closure at field 12, hands domainMake one level-0 closure per
 * domain, and builds ExpressionType with categoryMake. Each level-0 function goes through
 * addLevel0 to name and hash its domain. Each level-1 function fills a record of closures with the
 * hash in the last field and registers them through addExports as name, type and value triples.
 * Type hashes come from unary and binary. Symbol's - keeps names in the instance's symbols map, so
 * symbols are shared only within one instance of the unit.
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

import java.util.HashMap;
import java.util.Map;

/**
 * The unit sit_basic: the domains Boolean (Bool words) with =, String (NUL-terminated char
 * arrays) with < and copy, and Symbol with - and name, and the ExpressionType category. A symbol
 * is the string of its name, the same array for the same name. sm_osymbol inlines the layout:
 * from Symbol's name closure's env, two levels up is this unit's frame, with String's copy at
 * field 12.
 */
public class sit_basic implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** Unit frame: 12 String's copy; the other fields are unused. */
    private static Format FORMAT_TOP = new Format(13);
    /** A domain's level: its exported closures, then the hash last. */
    private static Format FORMAT_BOOLEAN = new Format(2);
    /**
     * String's level: 0 <, 1 copy, 2 the hash.
     */
    private static Format FORMAT_STRING = new Format(3);
    /**
     * Symbol's level: 0 -, 1 name, 2 the hash.
     */
    private static Format FORMAT_SYMBOL = new Format(3);

    private Clos sit_basic_init;
    private Clos runtime_init;
    private FoamContext ctxt;
    /** The symbols made so far, by name. */
    private final Map<String, Word> symbols = new HashMap<>();

    public sit_basic(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_basic_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_basic_init.getProg().ocall(sit_basic_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__basic") {
        public Value ocall(Env outerEnv, Value... vals) {
            // Each run builds a fresh frame, and every closure made below captures it, so they all
            // reach the same copy at field 12.
            Env env = new Env(new EnvRecord(FORMAT_TOP), outerEnv);
            runtime_init.call();
            Globals.setGlobal("sit_basic", Globals.getGlobal("noOperation"));
            // copy must be stored before String's domain is filled, since stringLevel1Fn reads it
            // from this frame.
            env.level().setField(12, "copy", new Clos(env, copyFn));
            Clos domainMake = Clos.fromValue(Globals.getGlobal("domainMake"));
            Globals.setGlobal("sit_basic_Boolean_780090634", domainMake.call(new Clos(env, booleanLevel0Fn)));
            Globals.setGlobal("sit_basic_String_092819591", domainMake.call(new Clos(env, stringLevel0Fn)));
            Globals.setGlobal("sit_basic_Symbol_099987610", domainMake.call(new Clos(env, symbolLevel0Fn)));
            Globals.setGlobal("sit_basic_ExpressionType_329132579", Clos.fromValue(Globals.getGlobal("categoryMake"))
                .call(new Clos(env, expressionTypeFn),
                    Clos.fromValue(Globals.getGlobal("rtConstSIntFn")).call(Value.U.fromSInt(609023632)),
                    Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("ExpressionType\0".toCharArray()))));
            return null;
        }
    };

    private Fn expressionTypeFn = new Fn("C1_ExpressionType") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(609023632)), array(Word.U.fromValue(vals[1])));
            return null;
        }
    };

    private Fn booleanLevel0Fn = new Fn("C2_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            return addLevel0(env, vals[0], "Boolean\0", 740244383, booleanLevel1Fn);
        }
    };

    private Fn booleanLevel1Fn = new Fn("C3_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env domainEnv = new Env(new EnvRecord(FORMAT_BOOLEAN), env);
            int h = vals[1].toSInt();
            domainEnv.level().setField(1, "", vals[1]);
            domainEnv.level().setField(0, "=", new Clos(domainEnv, booleanEqualFn));
            // One export, =, with type (%, %) -> Boolean: 740244383 is the hash Boolean gives at
            // addLevel0 and h is the hash passed as vals[1].
            addExports(vals[0], 200102, binary(740244383, h), domainEnv.level().getField(0, "="));
            return vals[0];
        }
    };

    private Fn booleanEqualFn = new Fn("C4__EQ_") {
        public Value ocall(Env env, Value... vals) {
            // Two words are equal when their Bool values match, so true = true and false = false
            // both give true.
            return Value.U.fromBool(vals[0].toBool() == vals[1].toBool());
        }
    };

    private Fn stringLevel0Fn = new Fn("C5_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            return addLevel0(env, vals[0], "String\0", 585242861, stringLevel1Fn);
        }
    };

    private Fn stringLevel1Fn = new Fn("C6_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env domainEnv = new Env(new EnvRecord(FORMAT_STRING), env);
            EnvRecord level = domainEnv.level();
            int h = vals[1].toSInt();
            level.setField(2, "", vals[1]);
            level.setField(0, "<", new Clos(domainEnv, lessFn));
            // env is the empty level below the frame, so env.parent() is the unit frame; the same
            // copy closure is shared rather than a new one made for this domain.
            level.setField(1, "copy", env.parent().level().getField(12, "copy"));
            // Two triples: < as binary (%, %) -> Boolean and copy as unary % -> %.
            addExports(vals[0], 200101, binary(740244383, h), level.getField(0, "<"),
                865800799, unary(h, h), level.getField(1, "copy"));
            return vals[0];
        }
    };

    /** Lexicographic order of the characters before the NUL. */
    private Fn lessFn = new Fn("C7__LT_") {
        public Value ocall(Env env, Value... vals) {
            // String.compareTo orders by UTF-16 code units and puts a proper prefix first: "ab" <
            // "abc" is true, and equal strings give false.
            return Value.U.fromBool(text(vals[0]).compareTo(text(vals[1])) < 0);
        }
    };

    private Fn copyFn = new Fn("C8_copy") {
        public Value ocall(Env env, Value... vals) {
            // The clone copies the whole array, including the NUL and anything after it, so
            // changes to the result do not touch the argument.
            return Value.U.fromArray(((char[]) Word.U.toArray(Word.U.fromValue(vals[0]))).clone());
        }
    };

    private Fn symbolLevel0Fn = new Fn("C9_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            return addLevel0(env, vals[0], "Symbol\0", 162693356, symbolLevel1Fn);
        }
    };

    private Fn symbolLevel1Fn = new Fn("C10_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env domainEnv = new Env(new EnvRecord(FORMAT_SYMBOL), env);
            EnvRecord level = domainEnv.level();
            int h = vals[1].toSInt();
            level.setField(2, "", vals[1]);
            level.setField(0, "-", new Clos(domainEnv, symbolFn));
            level.setField(1, "name", new Clos(domainEnv, nameFn));
            // - maps String to Symbol and name maps Symbol to String; 585242861 is the hash String
            // gives in stringLevel0Fn.
            addExports(vals[0], 200086, unary(h, 585242861), level.getField(0, "-"),
                783167045, unary(585242861, h), level.getField(1, "name"));
            return vals[0];
        }
    };

    /** The symbol of that name. */
    private Fn symbolFn = new Fn("C11__MINUS_") {
        public Value ocall(Env env, Value... vals) {
            // Keyed by the text before the NUL, so the chars a, b, NUL, x and the chars a, b, NUL
            // give the same stored array, which holds "ab" plus one NUL.
            return symbols.computeIfAbsent(text(vals[0]), name -> Word.U.fromArray((name + "\0").toCharArray()));
        }
    };

    private Fn nameFn = new Fn("C12_name") {
        public Value ocall(Env env, Value... vals) {
            // A symbol is already the string of its name, so the argument is returned as it is.
            return vals[0];
        }
    };

    /** Names the domain and gives its hash; level 1 runs one level below, as in the other units. */
    private static Clos addLevel0(Env env, Value dom, String name, int hash, Fn level1) {
        // Every caller passes the name with its trailing NUL.
        Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(dom,
            Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray(name.toCharArray())));
        Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(dom, Value.U.fromSInt(hash));
        // The empty env level puts the level-1 closure one level below env, which is why
        // stringLevel1Fn reaches the frame through a single parent().
        return new Clos(new Env(null, env), level1);
    }

    /** Registers the exports given as triples of name id, type hash and value. */
    private static void addExports(Value dom, Object... exports) {
        // exports must come as Integer, Integer, Value in that order. n counts whole triples, so
        // one or two trailing items are ignored, and a wrong type throws ClassCastException at the
        // cast.
        int n = exports.length / 3;
        Word[] names = new Word[n];
        Word[] types = new Word[n];
        Word[] values = new Word[n];
        for (int i = 0; i < n; i++) {
            names[i] = Word.U.fromSInt((Integer) exports[3 * i]);
            types[i] = Word.U.fromSInt((Integer) exports[3 * i + 1]);
            values[i] = Word.U.fromValue((Value) exports[3 * i + 2]);
        }
        Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(dom, array(names), array(types), array(values));
    }

    /** The type hash of arg -> result. */
    private static int unary(int result, int arg) {
        // unary(r, a) combines r with the argument part hashCombine(32236, hashCombine(a,
        // 51489085)), the same shape sal_random builds by hand.
        return foamj.Math.hashCombine(result, foamj.Math.hashCombine(32236, foamj.Math.hashCombine(arg, 51489085)));
    }

    /** The type hash of (arg, arg) -> result. */
    private static int binary(int result, int arg) {
        // Like unary, but arg is combined in twice, once for each argument.
        return foamj.Math.hashCombine(result, foamj.Math.hashCombine(32236,
            foamj.Math.hashCombine(arg, foamj.Math.hashCombine(arg, 51489085))));
    }

    private static String text(Value chars) {
        String s = new String((char[]) Word.U.toArray(Word.U.fromValue(chars)));
        // The array must hold a NUL: otherwise indexOf returns -1 and substring(0, -1) throws
        // StringIndexOutOfBoundsException.
        return s.substring(0, s.indexOf('\0'));
    }

    private static Record array(Word... values) {
        // size and nsize both equal the number of words, 0 for an empty call.
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
