/*
 * Builds the Parsable category and stores it in a global when run() calls the unit's init
 * function. Init calls the runtime loader, then gives categoryMake a closure over categoryFn
 * together with constant closures for the hash 426330994 and the NUL-terminated name. categoryFn
 * adds one export to the instance, named 51482908 and typed by that same hash.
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
 * The unit sit_pable: the Parsable category. An instance exports only "%%" with the category's
 * hash, which is how a domain is asked whether it has Parsable.
 */
public class sit_pable implements FoamClass {
    /** size, nsize and values. */
    private static Format FORMAT_ARRAY = new Format(3);

    private Clos sit_pable_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_pable(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_pable_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_pable_init.getProg().ocall(sit_pable_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__pable") {
        public Value ocall(Env env, Value... vals) {
            // Calls the runtime loader before categoryMake and the constant-closure globals are
            // read.
            runtime_init.call();
            Globals.setGlobal("sit_pable", Globals.getGlobal("noOperation"));
            // 426330994 is the hash of the name Parsable.
            Globals.setGlobal("sit_pable_Parsable_211233187",
                Clos.fromValue(Globals.getGlobal("categoryMake")).call(new Clos(env, categoryFn),
                    Clos.fromValue(Globals.getGlobal("rtConstSIntFn")).call(Value.U.fromSInt(426330994)),
                    Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("Parsable\0".toCharArray()))));
            return null;
        }
    };

    private Fn categoryFn = new Fn("C1_Parsable") {
        public Value ocall(Env env, Value... vals) {
            // vals[0] is the category instance and vals[1] the "%%" value. Each of the three
            // arrays holds one word at matching index 0.
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(426330994)), array(Word.U.fromValue(vals[1])));
            return null;
        }
    };

    /**
     * Sets size and nsize to the word count, 1 for every call in this unit.
     */
    private static Record array(Word... values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
