/*
 * Defines the TotallyOrderedType category. run calls initFn, which calls the runtime loader before
 * any runtime global is read and binds the unit's global to noOperation. It then stores the result
 * of categoryMake, given the categoryFn closure, the category hash and the NUL-terminated name.
 * categoryFn, when called with an instance and a value, registers one export whose type is that
 * hash and whose value is the given value.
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
 * The unit sal_torder: the TotallyOrderedType category. An instance exports only "%%" with the category's
 * hash, which is how a domain is asked whether it has TotallyOrderedType.
 */
public class sal_torder implements FoamClass {
    /** size, nsize and values. */
    private static Format FORMAT_ARRAY = new Format(3);

    private Clos sal_torder_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sal_torder(FoamContext ctxt) {
        this.ctxt = ctxt;
        sal_torder_init = new Clos(null, initFn);
        // Creating the loader here does no loading; initFn calls it first.
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sal_torder_init.getProg().ocall(sal_torder_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sal__torder") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sal_torder", Globals.getGlobal("noOperation"));
            // 474384050 is the hash of the name TotallyOrderedType.
            Globals.setGlobal("sal_torder_TotallyOrderedType_789626613",
                Clos.fromValue(Globals.getGlobal("categoryMake")).call(new Clos(env, categoryFn),
                    Clos.fromValue(Globals.getGlobal("rtConstSIntFn")).call(Value.U.fromSInt(474384050)),
                    Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("TotallyOrderedType\0".toCharArray()))));
            return null;
        }
    };

    private Fn categoryFn = new Fn("C1_TotallyOrderedType") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(474384050)), array(Word.U.fromValue(vals[1])));
            return null;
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
