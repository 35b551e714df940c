/*
 * Stores in a global the GMPInteger domain that domainMake builds from a chain of two closures.
 * addLevel0Fn gives the domain its NUL-terminated name and the hash 896386508. It then returns a
 * closure over addLevel1Fn in a new env that has no record. addLevel1Fn adds three empty export
 * arrays and returns the domain it was given, so the domain exports nothing of its own.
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
 * The unit sit_gcdintg: the GMPInteger domain, an integer domain of BInt words with the hash of its
 * name. Its integers are read as BInt words by the units that extend it; it has no exports of its
 * own.
 */
public class sit_gcdintg implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);

    private Clos sit_gcdintg_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_gcdintg(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_gcdintg_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_gcdintg_init.getProg().ocall(sit_gcdintg_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__gcdintg") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sit_gcdintg", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sit_gcdintg_GMPInteger_972477864",
                Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(env, addLevel0Fn)));
            return null;
        }
    };

    private Fn addLevel0Fn = new Fn("C1_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("GMPInteger\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0], Value.U.fromSInt(896386508));
            // The new Env has no record of its own and only chains to env, which keeps the same
            // depth shape as the other units' domains.
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C2_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            // Called with no arguments, array() gives size 0 and nsize 0: an export table of the
            // usual shape with no entries.
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(), array(), array());
            // Returns vals[0], the domain the empty exports were added to.
            return vals[0];
        }
    };

    /**
     * size and nsize both take values.length, which is 0 for every call in this unit.
     */
    private static Record array(Word... values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
