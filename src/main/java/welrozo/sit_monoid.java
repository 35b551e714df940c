/*
 * Sets up a category named Monoid in the runtime's global table and supplies the code that fills
 * in each domain's exports for it. run invokes the init function, which loads the runtime,
 * registers the export names one? and times! as strings, and publishes the result of categoryMake
 * as a global, with monoidFn as the per-domain builder. When that builder runs for a domain,
 * makeMonoid records the domain's exports and parent and fills an eight-slot frame that the one?
 * and times! closures read only when they are later called. sit_basic is loaded through
 * sitBasicInitFn behind a flag, so repeat calls on the same init frame do not reload it.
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

public class sit_monoid implements FoamClass {
    /**
     * Every count/size/values record built here has three fields; the per-domain frame has eight
     * slots and the init frame two.
     */
    private static Format RECORD_FORMAT = new Format(3);
    private static Format MONOID_ENV_FORMAT = new Format(8);
    private static Format INIT_ENV_FORMAT = new Format(2);
    
    /**
     * initClos wraps sitMonoidFn with a null environment. runtimeInit and sitBasicInit are loader
     * closures from the context: initSitMonoid calls runtimeInit directly, while sitBasicInit runs
     * only from sitBasicInitBody.
     */
    private Clos initClos;
    private Clos runtimeInit; 
    private Clos sitBasicInit; 
    
    private FoamContext ctxt;
    
    public sit_monoid(FoamContext ctxt) {
        this.ctxt = ctxt;
        this.initClos = new Clos(null, this.sitMonoidFn);
        this.runtimeInit = ctxt.createLoadFn("runtime");
        this.sitBasicInit = ctxt.createLoadFn("sit_basic");
    }
    
    /**
     * Calls sitMonoidFn with the closure's null environment and no arguments, so initSitMonoid
     * receives null as its outer environment.
     */
    public void run() {
        this.initClos.getProg().ocall(this.initClos.getEnv(), new Value[0]);
    }
    
    /**
     * Entry function of the init closure; it ignores its arguments and returns null.
     */
    private Fn sitMonoidFn = new Fn("C0_sit__monoid") {
        public Value ocall(Env env, Value... vals) {
            initSitMonoid(env);
            return null;
        }
    };
    
    /**
     * Builds a two-slot frame. Slot 0 holds the lazily initialised ExpressionType parent word, and
     * slot 1 holds a flag telling whether sit_basic has been loaded.
     */
    private void initSitMonoid(Env outerEnv) {    
        Clos basicInitClos = null;
    
        Env env = new Env(new EnvRecord(INIT_ENV_FORMAT), outerEnv);
        EnvRecord frame = env.level();
        
        // The runtime loader runs before any global lookup below, since noOperation, rtAddStrings
        // and the category helpers are all read from Globals afterwards.
        callVoid(runtimeInit);
        
        // The module's own global name is bound to the runtime's noOperation closure.
        Globals.setGlobal("sit_monoid", Clos.fromValue(Globals.getGlobal("noOperation")));
        
        basicInitClos = new Clos(env, sitBasicInitFn);
        
        // The loaded flag starts false before basicInitClos is handed to rtLazyCatFrInit, so the
        // first call of sitBasicInitBody through this frame sees false and loads sit_basic.
        frame.setField(1, "", Value.U.fromBool(false));
         
        // Register the export names with the runtime string table.
        Word[] names = new Word[2];
        // names[i] and strings[i] form pairs: the integer key at index i is registered with the
        // NUL-terminated text at the same index, so both arrays must keep the same length and
        // order. The same two keys reappear as export keys in makeMonoid.
        Word[] strings = new Word[2];
        names[0] = Word.U.fromSInt(665990437);
        strings[0] = Word.U.fromArray("one?\0".toCharArray());
        
        names[1] = Word.U.fromSInt(232281017);
        strings[1] = Word.U.fromArray("times!\0".toCharArray());
        
        // Each record wraps an array as size, nsize and values, with both counts equal to the
        // array length (2 here). Changing an array's length means changing both counts with it.
        Record namesRecord = new Record(RECORD_FORMAT);
        namesRecord.setField(0, "size", Value.U.fromSInt(2));
        namesRecord.setField(1, "nsize", Value.U.fromSInt(2));
        namesRecord.setField(2, "values", Word.U.fromArray(names));

        Record stringsRecord = new Record(RECORD_FORMAT);
        stringsRecord.setField(0, "size", Value.U.fromSInt(2));
        stringsRecord.setField(1, "nsize", Value.U.fromSInt(2));
        stringsRecord.setField(2, "values", Word.U.fromArray(strings));
        
        callVoidWithWords(Clos.fromValue(Globals.getGlobal("rtAddStrings")), Word.U.fromRec(namesRecord), Word.U.fromRec(stringsRecord));
        
        // Slot 0 receives the word rtLazyCatFrInit builds from basicInitClos and selector 0.
        // makeMonoid later reads it through its outer frame as the category's parent.
        frame.setField(0, "ExpressionType", callWordFromClosAndInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), basicInitClos, 0));
        
        // categoryMake gets three arguments: the builder closure over this frame, a constant-int
        // closure from rtConstSIntFn and a constant name. The number given to rtConstSIntFn also
        // appears as hashes[0] in makeMonoid.
        Globals.setGlobal("sit_monoid_Monoid_561693251", callWordFromTwoClosAndWord(Clos.fromValue(Globals.getGlobal("categoryMake")), 
                new Clos(env, monoidFn),
                callClosFromInt(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 715533276),
                callWordFromChars(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "Monoid\0".toCharArray())));        
    }
    
    /**
     * Per-domain builder: vals[0] is the category instance being filled and vals[1] the domain; it
     * returns null.
     */
    private Fn monoidFn = new Fn("C1_Monoid") {
        public Value ocall(Env env, Value... vals) {
            makeMonoid(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return null;
        }
    };
    
    /**
     * Frame layout: 0 the domain (%), 1 the imported one, 2 the * closure, 3 the one? closure, 4
     * the = closure, 5 the domain hash, 6 the copy closure, 7 a second reference to the domain.
     * oneClos and timesClos share this frame and read slots 0 to 4 and 6 only when called, so
     * every slot must be filled before either export is invoked.
     */
    private void makeMonoid(Env outerEnv, Word self, Word dom) {
        Word importedOne = null;
        Clos oneClos = null;
        Clos timesClos = null;
        int oneHash = 0;
        int copyHash = 0;
        int timesHash = 0;
        int domainHashValue = 0;
        int equalHash = 0;
        
        Env env = new Env(new EnvRecord(MONOID_ENV_FORMAT), outerEnv);
        EnvRecord frame = env.level();
        EnvRecord outerFrame = outerEnv.level();
        
        Word[] keys = new Word[3];
        Word[] hashes = new Word[3];
        Word[] impls = new Word[3];        
        
        frame.setField(0, "%", dom);
        // Slot 5 caches the result of domainHash! for the domain, and every export hash below is
        // combined from it, so the hashes differ from domain to domain.
        frame.setField(5, "", Value.U.fromSInt(callIntFromWord(Clos.fromValue(Globals.getGlobal("domainHash!")), Word.U.fromValue(frame.getField(0, "%")))));
        
        Word[] parentWords = new Word[1];
        
        oneClos = new Clos(env, oneFn);
        timesClos = new Clos(env, timesFn);        
        
        // Type hashes of the exports, derived from the domain hash.
        int hash1 = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), 51489085);
        int hash2 = foamj.Math.hashCombine(32236, hash1);
        
        // The hashes form a chain: hash1 = combine(domain hash, constant) and hash2 =
        // combine(constant, hash1). one? then uses combine(constant, hash2), while copy uses
        // combine(domain hash, hash2).
        oneHash = foamj.Math.hashCombine(740244383, hash2);
        copyHash = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), hash2);
        
        // The times! side branches off hash1: hash3 = combine(domain hash, hash1) and hash4 =
        // combine(constant, hash3). times! and = then mirror the copy and one? pair, but on hash4.
        int hash3 = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), hash1);
        int hash4 = foamj.Math.hashCombine(32236, hash3);
        
        timesHash = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), hash4);
        // domainHashValue is the plain domain hash, used below as the type hash when probing the
        // domain for its one export.
        domainHashValue = frame.getField(5, "").toSInt();
        equalHash = 	foamj.Math.hashCombine(740244383, hash4);
        
        // The three records wrap keys, hashes and impls while their elements are still null. The
        // arrays are filled only after categoryAddExports! returns, in index order 0, 1, 2.
        Record keysRecord = new Record(RECORD_FORMAT);
        keysRecord.setField(0, "size", Value.U.fromSInt(3));
        keysRecord.setField(1, "nsize", Value.U.fromSInt(3));
        keysRecord.setField(2, "values", Word.U.fromArray(keys));

        Record hashesRecord = new Record(RECORD_FORMAT);
        hashesRecord.setField(0, "size", Value.U.fromSInt(3));
        hashesRecord.setField(1, "nsize", Value.U.fromSInt(3));
        hashesRecord.setField(2, "values", Word.U.fromArray(hashes));

        Record implsRecord = new Record(RECORD_FORMAT);
        implsRecord.setField(0, "size", Value.U.fromSInt(3));
        implsRecord.setField(1, "nsize", Value.U.fromSInt(3));
        implsRecord.setField(2, "values", Word.U.fromArray(impls));
        
        callVoidWithRecords(Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, keysRecord, hashesRecord, implsRecord);
        // Entry 0 maps its key to the domain itself, using the same number categoryMake received
        // as its constant.
        keys[0] = Word.U.fromSInt(51482908);    
        hashes[0] = Word.U.fromSInt(715533276);
        
        impls[0] = Word.U.fromValue(frame.getField(0, "%"));
        
        // The parent list holds a single word, the ExpressionType slot of the init frame; the
        // domain is passed alongside it.
        parentWords[0] = Word.U.fromValue(outerFrame.getField(0, "ExpressionType"));
        
        Record parentRecord = new Record(RECORD_FORMAT);
        parentRecord.setField(0, "size", Value.U.fromSInt(1));
        parentRecord.setField(1, "nsize", Value.U.fromSInt(1));
        parentRecord.setField(2, "values", Word.U.fromArray(parentWords));
        
        callWordWithRecord(Clos.fromValue(Globals.getGlobal("categoryAddParents!")), self, parentRecord, Word.U.fromValue(frame.getField(0, "%")));
        
        // Entry 1 is one?, with its domain-dependent hash and oneClos.
        keys[1] = Word.U.fromSInt(665990437);
        hashes[1] = Word.U.fromSInt(oneHash);
        
        impls[1] = Word.U.fromClos(oneClos);
        
        // Slot 7 holds the same domain word as slot 0, and the copy lookup reads slot 7.
        frame.setField(7, "dom", Word.U.fromValue(frame.getField(0, "%")));
        
        // rtDelayedGetExport! fetches copy, and stdGetWordRetWord0 turns it into a one-argument
        // closure; timesBang calls it on b.
        frame.setField(6, "copy", callClosFromWord(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")), 
                                      callWordFromWordAndInts(
                                          Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
                                Word.U.fromValue(frame.getField(7, "dom")), 
                                865800799, 
                                copyHash)));
                                
        
        // Entry 2 is times!, with timesClos.
        keys[2] = Word.U.fromSInt(232281017);
        hashes[2] = Word.U.fromSInt(timesHash);
        impls[2] = Word.U.fromClos(timesClos);
        
        // The constant switch always enters case 0. If domainTestExport! finds the export under
        // domainHashValue, control leaves lab0 and reaches the lazyForceImport call. Otherwise
        // importedOne stays null and lab1 skips the import, so slot 1 holds null for such a
        // domain.
        lab1:
        {lab0:
        {switch (0)
         {
           case 0:
             if  (callBoolFromWordAndInts(Clos.fromValue(Globals.getGlobal("domainTestExport!")), 
                              Word.U.fromValue(frame.getField(0, "%")), 
                              200090, 
                              domainHashValue)) {
                               break lab0;};
             break;
          }
          importedOne = null;
          break lab1;
        }
        
        importedOne = callWordFromWord(Clos.fromValue(Globals.getGlobal("lazyForceImport")), 
                           callWordFromWordAndInts(Clos.fromValue(Globals.getGlobal("lazyGetExport!")),
                                   Word.U.fromValue(frame.getField(0, "%")), 
                                   200090, 
                                   domainHashValue));  
        }
        
        // isOne compares its argument against this slot.
        frame.setField(1, "1", importedOne);
        
        // * and = are fetched as two-argument closures and one? as a one-argument closure, each
        // keyed by the domain and a hash computed above.
        frame.setField(2, "*", callClosFromWord(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")), 
                                      callWordFromWordAndInts(
                                          Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
                                Word.U.fromValue(frame.getField(0, "%")), 
                                200083, 
                                timesHash)));
           
        
        frame.setField(3, "one?",  callClosFromWord(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")), 
                                      callWordFromWordAndInts(
                                          Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
                                Word.U.fromValue(frame.getField(0, "%")), 
                                665990437, 
                                oneHash)));
                                
                              
        
        frame.setField(4, "=",  callClosFromWord(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")), 
                                      callWordFromWordAndInts(
                                          Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
                                Word.U.fromValue(frame.getField(0, "%")), 
                                200102, 
                                equalHash)));
                                
    }

    /**
     * one? export: applies isOne to its single argument and returns the word it yields.
     */
    private Fn oneFn = new Fn("C2_one_QMARK_") {
        public Value ocall(Env env, Value... vals) {
            Word ret = isOne(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    /**
     * Applies = from slot 4 to a and the domain's one from slot 1, both read from the frame
     * makeMonoid filled.
     */
    private Word isOne(Env outerEnv, Word a) {
        EnvRecord outerFrame = outerEnv.level();
        return callWordFromTwoWords(Clos.fromValue(outerFrame.getField(4, "=")), a, Word.U.fromValue(outerFrame.getField(1, "1")));
    }    
    
    /**
     * times! export: takes two arguments and returns timesBang's word.
     */
    private Fn timesFn = new Fn("C3_times_BANG_") {
        public Value ocall(Env env, Value... vals) {
            Word ret = timesBang(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return ret;
        }
    };
    
    /**
     * When one?(a) is false, the result is a * b. When a is one, the result is b, passed through
     * the domain's copy closure only if domainTestExport! confirms the export probed below. For
     * example, times!(one, x) yields copy(x) or x itself and never calls *.
     */
    private Word timesBang(Env outerEnv, Word a, Word b) {
        Word result = null;
        Word copied = null;
        Word domainWord = null;
        
        EnvRecord outerFrame = outerEnv.level();
        
        lab1:
        {lab2:
        {switch (0)
         {case 0:
            if  (!(callWordFromWord(Clos.fromValue(outerFrame.getField(3, "one?")), a)).toBool()) {
                              // Taken when a is not one: the product comes from the * closure in
                              // slot 2, and break lab1 returns it at once.
                              result = callWordFromTwoWords(Clos.fromValue(outerFrame.getField(2, "*")), a, b);
                              break lab1;}
            else
                              break lab2;
          }}
        // Reached only when one?(a) was true.
        domainWord = Word.U.fromValue(outerFrame.getField(0, "%"));
        
        lab3:
        {lab4:
        {switch (2)
         {case 2:
            if  (callBoolFromWordAndInts(Clos.fromValue(Globals.getGlobal("domainTestExport!")), domainWord, 51482908, 1031711165)) {
                              // The test succeeded, so control leaves lab4 and reaches the copy
                              // call.
                              break lab4;};
            break;
          }
          // The test failed, so b is returned without copying.
          copied = b;
          break lab3;
        }
        // b goes through the copy closure in slot 6.
        copied = callWordFromWord(Clos.fromValue(outerFrame.getField(6, "copy")), b);
          }
        
        result = copied;
          }
        
        return result;
        
    }            
    
    /**
     * Lazy-init function for the parent word; vals[0] carries an int selector.
     */
    private Fn sitBasicInitFn = new Fn("C4_sit__basic_MINUS_init") {
        public Value ocall(Env env, Value... vals) {
            Word ret = sitBasicInitBody(env, vals[0].toSInt());
            return ret;
        }
    };
    
    /**
     * The first call through a given frame finds flag slot 1 false and loads sit_basic; later
     * calls skip the load. Selector 1 then returns the sit_basic Boolean global, and any other
     * value returns the ExpressionType global; for example, index 0 gives ExpressionType and index
     * 1 gives Boolean.
     */
    private Word sitBasicInitBody(Env outerEnv, int index) {
        EnvRecord outerFrame = outerEnv.level();
        
        lab1:
        {lab2:
        {switch (0)
         {case 0:
            if  (!(outerFrame.getField(1, "")).toBool()) {
                              // The flag is set before the loader runs, so a nested call to this
                              // function during loading does not start the loader again.
                              outerFrame.setField(1, "", Value.U.fromBool(true));
                              callVoid(sitBasicInit);
                              break lab2;}
            else
                              break lab1;
          }}
        }
        
        lab3:
        {lab4:
        {switch (0)
         {
           case 0:
             if  (!intEqual(index, 1)) {
                               break lab4;};
             return (Word.U.fromValue(Globals.getGlobal("sit_basic_Boolean_780090634")));
          }
         }
        }
        return (Word.U.fromValue(Globals.getGlobal("sit_basic_ExpressionType_329132579")));    
    }    
    
    private static boolean intEqual(int i1, int i2) {
        return i1 == i2;
    }
    
    /**
     * The call helpers below pass their arguments to Clos.call in the order given. Each then
     * converts the result to a Word, int, boolean or Clos, or drops it.
     */
    private static Word callWordFromTwoWords(Clos fn, Word arg1, Word arg2) {
        Value result = fn.call(new Value[]{arg1, arg2});
        return Word.U.fromValue(result);
    }
    
    private static int callIntFromWord(Clos fn, Word arg) {
        Value result = fn.call(new Value[]{arg});
        return result.toSInt();
    }
    
    private static void callVoidWithRecords(Clos fn, Word arg1, Record arg2, Record arg3, Record arg4) {
        fn.call(new Value[]{arg1, arg2, arg3, arg4});
    }   
    
    private static Word callWordWithRecord(Clos fn, Word arg1, Record arg2, Word arg3) {
        Value result = fn.call(new Value[]{arg1, arg2, arg3});
        return Word.U.fromValue(result);
    }
    
    private static Word callWordFromWordAndInts(Clos fn, Word arg1, int arg2, int arg3) {
        Value result = fn.call(new Value[]{arg1, Value.U.fromSInt(arg2), Value.U.fromSInt(arg3)});
        return Word.U.fromValue(result);
    }    
    
    private static Clos callClosFromWord(Clos fn, Word arg) {
        Value result = fn.call(new Value[]{arg});
        return Clos.fromValue(result);
    }    
    
    private static boolean callBoolFromWordAndInts(Clos fn, Word arg1, int arg2, int arg3) {
        Value result = fn.call(new Value[]{arg1, Value.U.fromSInt(arg2), Value.U.fromSInt(arg3)});
        return result.toBool();
    }       
    
    private static Word callWordFromWord(Clos fn, Word arg) {
        Value result = fn.call(new Value[]{arg});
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
    
    
    /**
     * Passes both closures and the word as one three-element argument array, in that order.
     */
    private static Word callWordFromTwoClosAndWord(Clos fn, Clos arg1, Clos arg2, Word arg3) {
        Value result = fn.call(new Value[]{arg1, arg2, arg3});
        return Word.U.fromValue(result);        
    }
}
