/*
 * Initializes a compiled module that defines the FiniteVariableType category and publishes it as a
 * global. run() invokes the init closure, which loads the runtime and points the sm_fvt global at
 * noOperation. It then stores, in a two-slot environment, a lazy VariableType handle and an
 * sm_vt-loaded flag, and registers the category through categoryMake. When the category is built,
 * finiteVariableTypeBody attaches one export and one parent; the parent is the lazy handle, whose
 * initializer vtMinusInit loads sm_vt the first time it runs.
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

public class sm_fvt implements FoamClass {
    
    /**
     * Only prepares closures; nothing is loaded until run() is called.
     */
    public sm_fvt(FoamContext ctxt) {
        this.ctxt = ctxt;
        smFvtInit = new Clos(null, smFvtInitFn);
        runtimeInit = ctxt.createLoadFn("runtime");
        smVtInit = ctxt.createLoadFn("sm_vt"); 
    }

    /* Aldor file init function
     * Sets up and exports sm_fvt_FiniteVariableType
     */
    public void run() {
        // Calls the init function with an empty argument array and the closure's null environment
        // as outer.
        smFvtInit.getProg().ocall(smFvtInit.getEnv(),  new Value[] {  });

    }
    
    private Fn smFvtInitFn = new Fn("C0_sm__fvt") {
        public Value ocall(Env env, Value ... arg) {
            smFvtInitBody(env);
            return null;
        }
    };

    /* Body of the file initialization
     * Registers vtMinusInit as the lazy initializer of VariableType
     * and creates FiniteVariableType
     */
    private void smFvtInitBody(Env outer) {
        Clos varTypeInit = null;
        // Slot 0 holds the lazy VariableType handle and slot 1 the flag that vtMinusInit reads and
        // sets; both closures made below share this environment.
        Env env = new Env(new EnvRecord(ENV_FORMAT), outer);
        EnvRecord envRecord = env.level();
        callVoid(runtimeInit);
        Globals.setGlobal("sm_fvt", Clos.fromValue(Globals.getGlobal("noOperation")));
        varTypeInit = new Clos(env, vtMinusInitFn);
        // The flag must be false before the lazy handle exists, so that the first call to
        // vtMinusInit performs the load of sm_vt.
        envRecord.setField(1, (""), Value.U.fromBool(false));
        envRecord.setField(0, ("VariableType"),
                callWordClosInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), varTypeInit, 0));
        // The name goes in as a NUL-terminated char array; the integer given to rtConstSIntFn is
        // the same one later stored as the export size.
        Globals.setGlobal("sm_fvt_FiniteVariableType_638525093",
                callWordClosClosWord
                (Clos.fromValue(Globals.getGlobal("categoryMake")), new Clos(env, finiteVariableTypeFn),
                        callClosInt
                        (Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 976280713),
                        callWordArray
                        (Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "FiniteVariableType\0".toCharArray())));
    }
    
    private Fn finiteVariableTypeFn = new Fn("C1_FiniteVariableType") {
        public Value ocall(Env env, Value ... arg) {
            // arg[0] is the category being filled and arg[1] the domain argument; the result is
            // always null.
            finiteVariableTypeBody(env, Word.U.fromValue(arg[0]), Word.U.fromValue(arg[1]));
            return null;
        }
    };

    private void finiteVariableTypeBody(Env outer, Word self, Word dom) {
        EnvRecord envRecord = outer.level();
        Word[] exportNames = new Word[1];
        Word[] exportSizes = new Word[1];
        Word[] exportValues = new Word[1];
        Word[] parentValues = new Word[1];
        // Each of the four records uses the same layout: size and nsize of 1, and a one-element
        // array as values.
        Record exportsNames = new Record(RECORD_FORMAT);
        exportsNames.setField(0, "size", Value.U.fromSInt(1));
        exportsNames.setField(1, "nsize", Value.U.fromSInt(1));
        exportsNames.setField(2, "values", Word.U.fromArray(exportNames));
        Record exportsSizes = new Record(RECORD_FORMAT);
        exportsSizes.setField(0, "size", Value.U.fromSInt(1));
        exportsSizes.setField(1, "nsize", Value.U.fromSInt(1));
        exportsSizes.setField(2, "values", Word.U.fromArray(exportSizes));
        Record exportsValues = new Record(RECORD_FORMAT);
        exportsValues.setField(0, "size", Value.U.fromSInt(1));
        exportsValues.setField(1, "nsize", Value.U.fromSInt(1));
        exportsValues.setField(2, "values", Word.U.fromArray(exportValues));
        callCategoryAddExports (Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, exportsNames, exportsSizes, exportsValues );
        // These slots are filled only after categoryAddExports! has been handed the records that
        // wrap these arrays.
        exportNames[0] = Word.U.fromSInt(51482908);
        exportSizes[0] = Word.U.fromSInt(976280713);
        exportValues[0] = dom;
        // The parent is the lazy handle from slot 0, so sm_vt is loaded only when that handle is
        // forced.
        parentValues[0] = Word.U.fromValue(envRecord.getField(0, "VariableType"));
        Record parents = new Record(RECORD_FORMAT);
        parents.setField(0, "size", Value.U.fromSInt(1));
        parents.setField(1, "nsize", Value.U.fromSInt(1));
        parents.setField(2, "values", Word.U.fromArray(parentValues));
        callWordWithRecord(Clos.fromValue(Globals.getGlobal("categoryAddParents!")), self, parents, dom);
    }
    
    private Fn vtMinusInitFn = new Fn("C2_sm__vt_MINUS_init") {
        public Value ocall(Env env, Value ... arg) {
            Word ret = vtMinusInit(env, arg[0].toSInt());
            return ret;
        }
    };

    /* Loads sm_vt on first use, then returns its VariableType category */
    private Word vtMinusInit (Env outer, int idx) {
        EnvRecord envRecord = outer.level();
        // Target starts at -1; if the flag is already set it becomes 0, otherwise the flag is set
        // and sm_vt is loaded. Both paths fall through into case 0 and return, so the loop body
        // runs once. Because the flag is set before the load, a call made during the load does not
        // start it again.
        int target = -1;
        do {
            switch (target) {
            case -1:
                if (envRecord.getField(1, "").toBool()) target = 0;
                else {
                    envRecord.setField(1, "", Value.U.fromBool(true));
                    callVoid(smVtInit);
                }
            case 0:
                return Word.U.fromValue(Globals.getGlobal("sm_vt_VariableType_388251207"));
            }
        } while (true);
    }

    /**
     * Each helper packs its arguments in order into a Value array for Clos.call and converts the
     * result to its return type.
     */
    private static Word callWordWithRecord(Clos f, Word self, Record a, Word b) {
        Value result = f.call(new Value[] {self, a, b});
        return Word.U.fromValue(result);
    }


    private static void callVoid(Clos f) {
        f.call(new Value[] { });
    }
    
    private static void callCategoryAddExports (Clos f, Word self, Record a, Record b, Record c ) {
        f.call(new Value[] {self, a, b, c});
    }

    private static Word callWordClosInt(Clos f, Clos a, int b) {
        Value result = f.call(new Value[] { a, Value.U.fromSInt(b) });
        return Word.U.fromValue(result);
    }


    private static Clos callClosInt(Clos f, int a) {
        Value result = f.call(new Value[] { Value.U.fromSInt(a) });
        return Clos.fromValue(result);
    }

    private static Word callWordArray(Clos f, char[] a) {
        Value result = f.call(new Value[] { Value.U.fromArray(a) });
        return Word.U.fromValue(result);
    }

    private static Word callWordClosClosWord(Clos f, Clos a, Clos b, Word c) {
        Value result = f.call(new Value[] { a, b, c });
        return Word.U.fromValue(result);
    }
    
    /**
     * Closure over smFvtInitFn that run() invokes.
     */
    private Clos smFvtInit;
    private Clos runtimeInit;
    /**
     * Loader for sm_vt, called by vtMinusInit only while the environment flag is false.
     */
    private Clos smVtInit;
    private FoamContext ctxt;

    
    /**
     * Layout of the size, nsize and values records built in finiteVariableTypeBody.
     */
    private static Format RECORD_FORMAT = new Format(3);
    /**
     * Two slots: the VariableType handle and the sm_vt-loaded flag.
     */
    private static Format ENV_FORMAT = new Format(2);

}
