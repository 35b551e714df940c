/*
 * Makes the ExpressionTreeSubscript domain through domainMake in two stages. addLevel0Fn sets its
 * name and hash and returns a closure over addLevel1Fn in a new env level with no record.
 * addLevel1Fn registers an empty export table and returns the domain. run starts all this by
 * invoking initFn, which loads the runtime before reading any runtime global.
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
 * The unit sit_OPsubsc: the ExpressionTreeSubscript domain, the subscript operator that FiniteSet's
 * apply puts into the expression tree it builds. The operator is known by the domain itself, which
 * has no exports of its own.
 */
public class sit_OPsubsc implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);

    private Clos sit_OPsubsc_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_OPsubsc(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_OPsubsc_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_OPsubsc_init.getProg().ocall(sit_OPsubsc_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__OPsubsc") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sit_OPsubsc", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sit_OPsubsc_ExpressionTreeSubscript_171219395",
                Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(env, addLevel0Fn)));
            return null;
        }
    };

    private Fn addLevel0Fn = new Fn("C1_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0], Clos.fromValue(
                Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("ExpressionTreeSubscript\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0], Value.U.fromSInt(193423342));
            // The extra Env with a null record keeps the level-1 closure one level below this one,
            // the same layout the other units use.
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C2_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            // array() with no arguments gives records of size 0 and nsize 0 around an empty word
            // array, so the domain exports nothing.
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(), array(), array());
            // Returns the domain passed in as vals[0].
            return vals[0];
        }
    };

    private static Record array(Word... values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
