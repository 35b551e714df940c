/*
 * Publishes the CanonicalSimplification category as a global once runtime is loaded. categoryMake
 * builds it from a body closure, a constant hash closure and a NUL-terminated name. runtime later
 * calls the body with a new instance and the domain it is for, and the body records that
 * instance's single export.
 */
package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.Format;
import foamj.Globals;
import foamj.Record;
import foamj.Value;
import foamj.Word;

/**
 * The unit alg_cansimp: the CanonicalSimplification category. An instance exports only "%%" with the category's
 * hash, which is how a domain is asked whether it has CanonicalSimplification.
 */
public class alg_cansimp implements FoamClass {
    /** size, nsize and values. */
    private static Format FORMAT_ARRAY = new Format(3);

    private Clos alg_cansimp_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public alg_cansimp(FoamContext ctxt) {
        this.ctxt = ctxt;
        alg_cansimp_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        alg_cansimp_init.getProg().ocall(alg_cansimp_init.getEnv());
    }

    private Fn initFn = new Fn("C0_alg__cansimp") {
        public Value ocall(Env env, Value... vals) {
            // runtime must be loaded first, or every getGlobal below returns null.
            runtime_init.call();
            Globals.setGlobal("alg_cansimp", Globals.getGlobal("noOperation"));
            // 560454322 is the hash of the name CanonicalSimplification.
            Globals.setGlobal("alg_cansimp_CanonicalSimplification_280056119",
                Clos.fromValue(Globals.getGlobal("categoryMake")).call(new Clos(env, categoryFn),
                    Clos.fromValue(Globals.getGlobal("rtConstSIntFn")).call(Value.U.fromSInt(560454322)),
                    Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("CanonicalSimplification\0".toCharArray()))));
            return null;
        }
    };

    private Fn categoryFn = new Fn("C1_CanonicalSimplification") {
        public Value ocall(Env env, Value... vals) {
            // vals[0] is the instance and vals[1] its domain, so the one export's value is that
            // domain. No parents are added, so lookups through the instance stop here.
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(560454322)), array(Word.U.fromValue(vals[1])));
            return null;
        }
    };

    private static Record array(Word... values) {
        // Both size fields carry the count, and values boxes the varargs array itself.
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
