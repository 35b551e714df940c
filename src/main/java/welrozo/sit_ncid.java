/*
 * Defines a category named NonCommutativeIntegralDomain with Ring as its single parent and
 * publishes it as a global. run calls the init function, which loads the runtime, registers the
 * export name commutative? as a string and stores a lazily initialised Ring word in frame slot 0.
 * It then passes makeNonCommutativeIntegralDomain to categoryMake as the per-domain builder. For
 * each domain the builder records two exports, the domain itself and commutative? bound to false,
 * plus Ring as the parent. sit_ring is loaded only when sitRingInitBody first runs through the
 * init frame.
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

public class sit_ncid implements FoamClass {
    private static Format RECORD_FORMAT = new Format(3);
    private static Format INIT_ENV_FORMAT = new Format(2);
    
    /**
     * initClos wraps sitNcidFn with a null environment. runtimeInit and sitRingInit are loader
     * closures from the context; sitRingInit runs only from sitRingInitBody.
     */
    private Clos initClos;
    private Clos runtimeInit; 
    private Clos sitRingInit; 
    
    private FoamContext ctxt;
    
    public sit_ncid(FoamContext ctxt) {
        this.ctxt = ctxt;
        this.initClos = new Clos(null, this.sitNcidFn);
        this.runtimeInit = ctxt.createLoadFn("runtime");
        this.sitRingInit = ctxt.createLoadFn("sit_ring");
    }
    
    public void run() {
        this.initClos.getProg().ocall(this.initClos.getEnv(), new Value[0]);
    }
    
    private Fn sitNcidFn = new Fn("C0_sit__ncid") {
        public Value ocall(Env env, Value... vals) {
            initSitNcid(env);
            return null;
        }
    };
    
    /**
     * Two-slot frame: slot 0 holds the Ring parent word, and slot 1 holds the flag telling whether
     * sit_ring has been loaded.
     */
    private void initSitNcid(Env outerEnv) {    
        Clos ringInitClos = null;
    
        Env env = new Env(new EnvRecord(INIT_ENV_FORMAT), outerEnv);
        EnvRecord frame = env.level();
        
        // The runtime is loaded before any Globals lookup in this method.
        callVoid(runtimeInit);
        
        Globals.setGlobal("sit_ncid", Clos.fromValue(Globals.getGlobal("noOperation")));
        
        ringInitClos = new Clos(env, sitRingInitFn);
        
        // The flag is cleared before ringInitClos is handed to rtLazyCatFrInit, so the first
        // sitRingInitBody call sees false.
        frame.setField(1, "", Value.U.fromBool(false));
         
        // Register the export name with the runtime string table.
        Word[] names = new Word[1];
        // A single key/name pair, with the name NUL-terminated. The key matches keys[1] in the
        // builder, and both records give 1 as size and nsize.
        Word[] strings = new Word[1];
        names[0] = Word.U.fromSInt(1041712601);
        strings[0] = Word.U.fromArray("commutative?\0".toCharArray());
        
        
        Record namesRecord = new Record(RECORD_FORMAT);
        namesRecord.setField(0, "size", Value.U.fromSInt(1));
        namesRecord.setField(1, "nsize", Value.U.fromSInt(1));
        namesRecord.setField(2, "values", Word.U.fromArray(names));

        Record stringsRecord = new Record(RECORD_FORMAT);
        stringsRecord.setField(0, "size", Value.U.fromSInt(1));
        stringsRecord.setField(1, "nsize", Value.U.fromSInt(1));
        stringsRecord.setField(2, "values", Word.U.fromArray(strings));
        
        callVoidWithWords(Clos.fromValue(Globals.getGlobal("rtAddStrings")), Word.U.fromRec(namesRecord), Word.U.fromRec(stringsRecord));
        
        // Slot 0 gets the word rtLazyCatFrInit builds from ringInitClos with selector 0; the
        // builder reads it back as the parent.
        frame.setField(0, "Ring", callWordFromClosAndInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), ringInitClos, 0));
        
        // The number given to rtConstSIntFn is the same one stored as hashes[0] in the builder.
        Globals.setGlobal("sit_ncid_NonCommutativeIntegralDomain_251777351", callWordFromTwoClosAndWord(Clos.fromValue(Globals.getGlobal("categoryMake")), 
                new Clos(env, nonCommutativeIntegralDomainFn),
                callClosFromInt(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 941877699),
                callWordFromChars(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "NonCommutativeIntegralDomain\0".toCharArray())));        
    }
    
    private Fn nonCommutativeIntegralDomainFn = new Fn("C1_NonCommutativeIntegralDomain") {
        public Value ocall(Env env, Value... vals) {
            makeNonCommutativeIntegralDomain(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return null;
        }
    };
    
    /**
     * This builder creates no frame of its own: it reads only the Ring slot of the init frame and
     * uses dom directly. The two export entries are written into the arrays after
     * categoryAddExports! returns.
     */
    private void makeNonCommutativeIntegralDomain(Env outerEnv, Word self, Word dom) {
        EnvRecord outerFrame = outerEnv.level();
        
        Word[] keys = new Word[2];
        Word[] hashes = new Word[2];
        Word[] impls = new Word[2];        
        Word[] parentWords = new Word[1];
        
        Record keysRecord = new Record(RECORD_FORMAT);
        keysRecord.setField(0, "size", Value.U.fromSInt(2));
        keysRecord.setField(1, "nsize", Value.U.fromSInt(2));
        keysRecord.setField(2, "values", Word.U.fromArray(keys));

        Record hashesRecord = new Record(RECORD_FORMAT);
        hashesRecord.setField(0, "size", Value.U.fromSInt(2));
        hashesRecord.setField(1, "nsize", Value.U.fromSInt(2));
        hashesRecord.setField(2, "values", Word.U.fromArray(hashes));

        Record implsRecord = new Record(RECORD_FORMAT);
        implsRecord.setField(0, "size", Value.U.fromSInt(2));
        implsRecord.setField(1, "nsize", Value.U.fromSInt(2));
        implsRecord.setField(2, "values", Word.U.fromArray(impls));
        
        callVoidWithRecords(Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, keysRecord, hashesRecord, implsRecord);
        
        // Entry 0 maps its key to the domain, with the category's constant as its hash.
        keys[0] = Word.U.fromSInt(51482908);    
        hashes[0] = Word.U.fromSInt(941877699);
        
        impls[0] = dom;
        
        // The single parent is the Ring word from slot 0; the domain is passed alongside it.
        parentWords[0] = Word.U.fromValue(outerFrame.getField(0, "Ring"));
        
        Record parentRecord = new Record(RECORD_FORMAT);
        parentRecord.setField(0, "size", Value.U.fromSInt(1));
        parentRecord.setField(1, "nsize", Value.U.fromSInt(1));
        parentRecord.setField(2, "values", Word.U.fromArray(parentWords));
        
        callWordWithRecord(Clos.fromValue(Globals.getGlobal("categoryAddParents!")), self, parentRecord, dom);
        
        // Entry 1 is commutative?, whose implementation is the constant false rather than a
        // closure.
        keys[1] = Word.U.fromSInt(1041712601);
        hashes[1] = Word.U.fromSInt(740244383);
        
        impls[1] = Word.U.fromBool(false);
        
    }
    
        
    private Fn sitRingInitFn = new Fn("C2_sit__ring_MINUS_init") {
        public Value ocall(Env env, Value... vals) {
            Word ret = sitRingInitBody(env, vals[0].toSInt());
            return ret;
        }
    };
    
    /**
     * The first call through a given frame sets the flag and loads sit_ring. Every call, the first
     * included, returns the sit_ring Ring global whatever the index.
     */
    private Word sitRingInitBody(Env outerEnv, int index) {
        EnvRecord outerFrame = outerEnv.level();
        
        lab1:
        {lab2:
        {switch (0)
         {case 0:
            if  (!(outerFrame.getField(1, "")).toBool()) {
                              // The flag is set before the loader runs, so a nested call during
                              // loading skips the load.
                              outerFrame.setField(1, "", Value.U.fromBool(true));
                              callVoid(sitRingInit);
                              break lab2;}
            else
                              break lab1;
          }}
        }
        
        
        return (Word.U.fromValue(Globals.getGlobal("sit_ring_Ring_645260125")));    
    }    


    /**
     * These helpers pass their arguments to Clos.call in the order given and convert or drop the
     * result.
     */
    private static void callVoidWithRecords(Clos fn, Word arg1, Record arg2, Record arg3, Record arg4) {
        fn.call(new Value[]{arg1, arg2, arg3, arg4});
    }   
    
    private static Word callWordWithRecord(Clos fn, Word arg1, Record arg2, Word arg3) {
        Value result = fn.call(new Value[]{arg1, arg2, arg3});
        return Word.U.fromValue(result);
    }   

    private static void callVoid(Clos fn) {
        fn.call(new Value[0]);
    }
    
    private static void callVoidWithWords(Clos fn, Word arg1, Word arg2) {
        fn.call(new Value[]{arg1, arg2});
    }
    
    private static Word callWordFromClosAndInt(Clos fn, Clos arg1, int arg2) {
        Value result = fn.call(new Value[]{arg1, Value.U.fromSInt(arg2)});
        return Word.U.fromValue(result);
    }      
    
    private static Clos callClosFromInt(Clos fn, int arg) {
        Value result = fn.call(new Value[]{Value.U.fromSInt(arg)});
        return Clos.fromValue(result);   
    }
    
    private static Word callWordFromChars(Clos fn, char[] arg) {
        Value result = fn.call(new Value[]{Value.U.fromArray(arg)});
        return Word.U.fromValue(result);   
    }
    
    
    private static Word callWordFromTwoClosAndWord(Clos fn, Clos arg1, Clos arg2, Word arg3) {
        Value result = fn.call(new Value[]{arg1, arg2, arg3});
        return Word.U.fromValue(result);        
    }
}
