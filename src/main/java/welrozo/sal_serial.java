/*
 * Defines the SerializableType category. run calls initFn, which loads the runtime before reading
 * any of its globals and binds the unit's global to noOperation. It then stores the category that
 * categoryMake builds from the categoryFn closure, the category hash and the NUL-terminated name.
 * categoryFn later gives the instance it receives one export: a single name id, that same hash as
 * its type, and its second argument as the value.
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
 * The unit sal_serial: the SerializableType category. An instance exports only "%%" with the category's
 * hash, which is how a domain is asked whether it has SerializableType.
 */
public class sal_serial implements FoamClass {
    /** size, nsize and values. */
    private static Format FORMAT_ARRAY = new Format(3);

    private Clos sal_serial_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sal_serial(FoamContext ctxt) {
        this.ctxt = ctxt;
        sal_serial_init = new Clos(null, initFn);
        // The runtime loader is only kept here and is called from initFn.
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sal_serial_init.getProg().ocall(sal_serial_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sal__serial") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sal_serial", Globals.getGlobal("noOperation"));
            // 921719561 is the hash of the name SerializableType.
            Globals.setGlobal("sal_serial_SerializableType_771740099",
                Clos.fromValue(Globals.getGlobal("categoryMake")).call(new Clos(env, categoryFn),
                    Clos.fromValue(Globals.getGlobal("rtConstSIntFn")).call(Value.U.fromSInt(921719561)),
                    Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("SerializableType\0".toCharArray()))));
            return null;
        }
    };

    private Fn categoryFn = new Fn("C1_SerializableType") {
        public Value ocall(Env env, Value... vals) {
            Clos.fromValue(Globals.getGlobal("categoryAddExports!")).call(vals[0],
                array(Word.U.fromSInt(51482908)), array(Word.U.fromSInt(921719561)), array(Word.U.fromValue(vals[1])));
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
