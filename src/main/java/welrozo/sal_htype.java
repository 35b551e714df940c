/*
 * Defines the HashType category when the unit runs. run invokes initFn through its closure, and
 * initFn calls the runtime loader before it reads any runtime global. initFn then binds the unit's
 * own global and stores, under a second global, what categoryMake returns when given the
 * hashTypeFn closure, the category hash and the NUL-terminated name. When hashTypeFn is later
 * called with an instance and a value, it adds one export made of three one-entry arrays built by
 * array.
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
 * The unit sal_htype: the HashType category. An instance exports only "%%" with the category's
 * hash, which is how a domain is asked whether it has HashType.
 */
public class sal_htype implements FoamClass {
    /** size, nsize and values. */
    private static Format FORMAT_ARRAY = new Format(3);

    private Clos sal_htype_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sal_htype(FoamContext ctxt) {
        this.ctxt = ctxt;
        sal_htype_init = new Clos(null, initFn);
        // Only the loader closure is made here; it is called at the start of initFn, so
        // constructing the unit loads nothing.
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sal_htype_init.getProg().ocall(sal_htype_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sal__htype") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sal_htype", Globals.getGlobal("noOperation"));
            // 474765166 is the hash of the name HashType.
            Globals.setGlobal("sal_htype_HashType_474867357",
                Clos.fromValue(Globals.getGlobal("categoryMake")).call(new Clos(env, hashTypeFn),
                    Clos.fromValue(Globals.getGlobal("rtConstSIntFn")).call(Value.U.fromSInt(474765166)),
                    Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("HashType\0".toCharArray()))));
            return null;
        }
    };

    private Fn hashTypeFn = new Fn("C1_HashType") {
        public Value ocall(Env env, Value... vals) {
            // The three arrays are parallel: the one name id, the category hash as its type, and
            // vals[1] as its value, all added to the instance vals[0].
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(474765166)), array(Word.U.fromValue(vals[1])));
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
