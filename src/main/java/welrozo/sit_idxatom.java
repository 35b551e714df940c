/*
 * Builds and registers with the foamj runtime a domain whose values are integers, with operations
 * that check positivity, take absolute values, negate, compare and hash them. run() calls
 * initModule, which loads the runtime and then publishes a domainMake result built from the
 * addLevel0 closure. It then registers the export names through rtAddStrings and fills the top
 * frame with lazy handles to three imported libraries. When the runtime instantiates the domain,
 * addLevel0 names and hashes it and returns the addLevel1 closure. addLevel1 builds the per-domain
 * frame, exports and Rep, and attaches a category built by categoryInit. The top frame is shared
 * state: its slots 0–2 hold the imports and slots 3–5 the load flags read by the three init
 * functions.
 */
package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.EnvRecord;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.FoamException;
import foamj.Format;
import foamj.Globals;
import foamj.Record;
import foamj.Value;
import foamj.Word;

/**
 * Constructing an instance only prepares closures; nothing is registered with the runtime until
 * run() is called.
 */
public class sit_idxatom implements FoamClass {
    /**
     * Three-slot layout (size, nsize, values) used for every array handed to the runtime. Here
     * size and nsize are always equal to the array length.
     */
    private static Format FORMAT_ARRAY_RECORD = new Format(3);
    /**
     * Per-domain frame: slots 0–9 hold the operation closures, slot 10 holds Rep and slot 11 holds
     * the domain hash code.
     */
    private static Format FORMAT_ATOM_FRAME = new Format(12);
    /**
     * Top frame: slot 0 HashType, 1 AldorInteger, 2 LogicAtom; slots 3, 4 and 5 are the load flags
     * for sit_integer, sal_htype and sit_logiccat.
     */
    private static Format FORMAT_TOP_FRAME = new Format(6);
    /**
     * Two-slot tag/value layout used only by extree to build its nested result.
     */
    private static Format FORMAT_TAGGED = new Format(2);
    
    /**
     * Entry closure for this module; it has a null environment, so the top frame built in
     * initModule has no parent level.
     */
    private Clos sit_idxatom_init;
    private Clos runtime_init;
    private Clos sit_integer_init;
    private Clos sal_htype_init;
    private Clos sit_logiccat_init;
    private FoamContext ctxt; 
    
    public sit_idxatom(FoamContext context) {
        ctxt = context;
        this.sit_idxatom_init = new Clos (null, initFn);
        // Loader closures for the four imported libraries; each is invoked with no arguments
        // through callVoid.
        this.runtime_init = ctxt.createLoadFn("runtime");
        this.sit_integer_init = ctxt.createLoadFn("sit_integer");
        this.sal_htype_init = ctxt.createLoadFn("sal_htype");
        this.sit_logiccat_init = ctxt.createLoadFn("sit_logiccat");

    }
    
    /**
     * Starts the module by calling the entry closure's program with its own environment and an
     * empty argument list.
     */
    public void run() {
        sit_idxatom_init.getProg().ocall(sit_idxatom_init.getEnv(), new Value[0]);
    }
    
    private Fn initFn = new Fn ("C0_sit__idxatom") {
        public Value ocall (Env env, Value ... vals) {
            initModule (env);
            return null;
        }
    };
    
    /**
     * Steps run in a fixed order: load the runtime, publish globals, register strings, then fill
     * top-frame slots 0–2. addLevel1 and categoryInit read those slots, so they see the imports
     * only when they run after this method returns.
     */
    private void initModule (Env env) {
        Clos f1 = null;
        Clos f2 = null;
        Clos f3 = null;
        
        // The six-slot top frame is the level that every closure created below sees as its own
        // level or as an ancestor.
        Env orig = new Env (new EnvRecord (FORMAT_TOP_FRAME), env);
        EnvRecord topLevel = orig.level ();
        
        // Loads the runtime before any Globals lookup in this method.
        callVoid(runtime_init);
        
        {
          Value domain = Globals.getGlobal("noOperation");
          // The module's own global is bound to the closure found under noOperation.
          Globals.setGlobal("sit_idxatom", Clos.fromValue(domain));
        }
        
        // These closures capture orig, so when the lazy initialisers call them, their own level is
        // topLevel, where the flags at slots 3–5 live.
        f1 = new Clos (orig, htypeInitFn);
        f2 = new Clos (orig, logicCatInitFn);
        f3 = new Clos (orig, integerInitFn);
        
        {
          Clos fn = Clos.fromValue(Globals.getGlobal("domainMake"));
          // domainMake receives the addLevel0 closure and returns the domain handle, which is
          // published under the module's qualified global name.
          Clos arg = new Clos (orig, addLevel0Fn);
          Globals.setGlobal("sit_idxatom_IndexedAtom_989286612", callWordClo(fn, arg));
        }
        
        // "already loaded" flags for the imported libraries
        topLevel.setField(3, "", Value.U.fromBool(false));
        topLevel.setField(4, "", Value.U.fromBool(false));
        topLevel.setField(5, "", Value.U.fromBool(false));
        {
          // Parallel arrays: symbols[i] pairs with strings[i], so 316169058 pairs with "Rep" and
          // 200101 with "<". Each name ends in '\0', and the same integers reappear as export
          // names in addLevel1.
          Word[] symbols = new Word[11];
          Word[] strings = new Word[11];
          
          symbols[0] = Word.U.fromSInt(200102);
          strings[0] = Word.U.fromArray("=\0".toCharArray());
          symbols[1] = Word.U.fromSInt(357240149);
          strings[1] = Word.U.fromArray("atom\0".toCharArray());
          symbols[2] = Word.U.fromSInt(495655658);
          strings[2] = Word.U.fromArray("negate\0".toCharArray());
          symbols[3] = Word.U.fromSInt(316169058);
          strings[3] = Word.U.fromArray("Rep\0".toCharArray());
          symbols[4] = Word.U.fromSInt(472600579);
          strings[4] = Word.U.fromArray("extree\0".toCharArray());
          symbols[5] = Word.U.fromSInt(1027591891);
          strings[5] = Word.U.fromArray("isNegation?\0".toCharArray());
          symbols[6] = Word.U.fromSInt(40720223);
          strings[6] = Word.U.fromArray("negated?\0".toCharArray());
          symbols[7] = Word.U.fromSInt(746853960);
          strings[7] = Word.U.fromArray("hash\0".toCharArray());
          symbols[8] = Word.U.fromSInt(536107963);
          strings[8] = Word.U.fromArray("positive\0".toCharArray());
          symbols[9] = Word.U.fromSInt(495289381);
          strings[9] = Word.U.fromArray("index\0".toCharArray());
          symbols[10] = Word.U.fromSInt(200101);
          strings[10] = Word.U.fromArray("<\0".toCharArray());
          {
            // Both records report 11 for size and nsize, matching the eleven pairs filled above.
            Record symbolsRec = new Record(FORMAT_ARRAY_RECORD);
            symbolsRec.setField(0, "size", Value.U.fromSInt(11));
            symbolsRec.setField(1, "nsize", Value.U.fromSInt(11));
            symbolsRec.setField(2, "values", Word.U.fromArray(symbols));
            Record stringsRec = new Record(FORMAT_ARRAY_RECORD);
            stringsRec.setField(0, "size", Value.U.fromSInt(11));
            stringsRec.setField(1, "nsize", Value.U.fromSInt(11));
            stringsRec.setField(2, "values", Word.U.fromArray(strings));
            Word rec1 = Word.U.fromRec(symbolsRec);
            Word rec2 = Word.U.fromRec(stringsRec);
            Clos fn = Clos.fromValue(Globals.getGlobal("rtAddStrings"));
            callVoidWordWord(fn, rec1, rec2);
          }
        }
        
        // Each slot receives the result of a lazy initialiser given an init closure and 0; that 0
        // reaches the init function as its idx. HashType and LogicAtom use the category variant
        // and AldorInteger uses the domain variant.
        topLevel.setField(0, "HashType", callWordCloInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), f1, 0));
        topLevel.setField(2, "LogicAtom", callWordCloInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), f2, 0));
        topLevel.setField(1, "AldorInteger", callWordCloInt(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), f3, 0));
    }
    
    
    /**
     * Adapter for the runtime: vals[0] is the domain being built.
     */
    private Fn addLevel0Fn = new Fn ("C1_addLevel0") {
        public Value ocall (Env env, Value ... vals) {
            Clos ret = addLevel0(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    /**
     * First instantiation stage: attaches the name IndexedAtom and the fixed hash 503954133 to
     * self, then returns the second-stage closure.
     */
    private Clos addLevel0(Env env, Word self) {
        
        // This level has no record, and categoryInit counts it: it takes two parent() steps from
        // its own env to reach the top frame.
        Env orig = new Env (null, env);
        
        {
            Clos fn = Clos.fromValue(Globals.getGlobal("domainAddNameFn!"));
            Word name = callWordChars(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "IndexedAtom\0".toCharArray());
            callWordWordWord(fn, self, name);
        }
        
        // Uses the same constant as the category built in addLevel1, so the domain and its default
        // category carry one hash.
        callWordWordInt(Clos.fromValue(Globals.getGlobal("domainAddHash!")), self, 503954133);
        // The runtime later calls this closure with self and a hash code, which addLevel1 stores
        // in slot 11.
        return new Clos (orig, addLevel1Fn);
    }
    
    
    private Fn addLevel1Fn = new Fn ("C2_addLevel1") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = addLevel1(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return ret;
        }
    };
    
    /**
     * Second instantiation stage: creates the 12-slot frame, derives a type hash for each export,
     * and registers exports, defaults and Rep on self. It returns self.
     */
    private Word addLevel1(Env env, Word self, Word hashCode) {
        
        int atomType;
        int extreeType;
        int binaryTestType;
        int fromDomain;
        int domainArgs;
        int unaryType;
        int indexType;
        int unaryTestType;
        int hashType;
        Word rep;
        
        // env is addLevel0's record-less level, so its parent is initModule's top frame, from
        // which AldorInteger is read below.
        Env topFrame = env.parent();
        Env orig = new Env (new EnvRecord (FORMAT_ATOM_FRAME), env);
        EnvRecord ownLevel = orig.level();
        EnvRecord parent = topFrame.level();
        
        Word[] exportNames = new Word[11];
        Word[] exportHashes = new Word[11];
        Word[] exportDescrs = new Word[11];
        
        // Dispatch box for self; it is passed to domainAddDefaults! together with the category.
        Word domainBox = callWordWord(Clos.fromValue(Globals.getGlobal("domainMakeDispatch")), self);
        // Every derived type hash below reads this slot, so a different hash code yields different
        // export hashes.
        ownLevel.setField(11, "", Value.U.fromSInt(hashCode.toSInt()));
        ownLevel.setField(9, "atom", new Clos(orig, atomFn));
        ownLevel.setField(8, "extree", new Clos(orig, extreeFn));
        ownLevel.setField(7, "<", new Clos (orig, ltFn));
        ownLevel.setField(6, "=", new Clos(orig, eqFn));
        ownLevel.setField(5, "index", new Clos(orig, indexFn));
        ownLevel.setField(4, "negate", new Clos(orig, negateFn));
        ownLevel.setField(3, "positive", new Clos(orig, positiveFn));
        ownLevel.setField(2, "negated?", new Clos(orig, negatedFn));
        ownLevel.setField(1, "isNegation?", new Clos(orig, isNegationFn));
        ownLevel.setField(0, "hash", new Clos(orig, hashFn));
        
        // Type hashes of the exports
        atomType = foamj.Math.hashCombine(ownLevel.getField(11, "").toSInt(), 512110924);
        // domainArgs mixes the domain hash with a constant, and fromDomain wraps it with 32236.
        // Four hashes (extree, index, test, hash) combine a distinct constant with fromDomain.
        // unaryType instead combines the domain hash with fromDomain.
        domainArgs = foamj.Math.hashCombine(ownLevel.getField(11, "").toSInt(), 51489085);
        fromDomain = foamj.Math.hashCombine(32236, domainArgs);
        extreeType = foamj.Math.hashCombine(608805758, fromDomain);
        // The binary test hash nests one more combine step than unaryTestType, though both use the
        // outer constant 740244383. It is shared by <, = and isNegation?.
        binaryTestType = foamj.Math.hashCombine(740244383, foamj.Math.hashCombine(32236,
                foamj.Math.hashCombine(ownLevel.getField(11, "").toSInt(), domainArgs)));
        indexType = foamj.Math.hashCombine(857429164, fromDomain);
        unaryType = foamj.Math.hashCombine(ownLevel.getField(11, "").toSInt(), fromDomain);
        unaryTestType = foamj.Math.hashCombine(740244383, fromDomain);
        hashType = foamj.Math.hashCombine(33717313, fromDomain);
        
        // The three arrays are still all null when these records are built and passed on; their
        // entries are written at the end of this method.
        Record nameRecord = new Record(FORMAT_ARRAY_RECORD);
        nameRecord.setField(0, "size", Value.U.fromSInt(11));
        nameRecord.setField(1, "nsize", Value.U.fromSInt(11));
        nameRecord.setField(2, "values", Word.U.fromArray(exportNames));
        
        Record hashRecord = new Record(FORMAT_ARRAY_RECORD);
        hashRecord.setField(0, "size", Value.U.fromSInt(11));
        hashRecord.setField(1, "nsize", Value.U.fromSInt(11));
        hashRecord.setField(2, "values", Word.U.fromArray(exportHashes));
        
        Record descrRecord = new Record(FORMAT_ARRAY_RECORD);
        descrRecord.setField(0, "size", Value.U.fromSInt(11));
        descrRecord.setField(1, "nsize", Value.U.fromSInt(11));
        descrRecord.setField(2, "values", Word.U.fromArray(exportDescrs));
        
        {
            Clos fn = Clos.fromValue(Globals.getGlobal("domainAddExports!"));
            // Registers self's export records with the runtime before Rep and the export entries
            // are set below.
            callVoidWordRecordRecordRecord(fn, self, nameRecord, hashRecord, descrRecord);
        }
        
        {
            // The category built here is named IndexedAtom with the same hash as in addLevel0. It is
            // attached to self as a default package together with the dispatch box.
            Clos fn5 = Clos.fromValue(Globals.getGlobal("domainAddDefaults!"));
            Clos fn1 = Clos.fromValue(Globals.getGlobal("categoryMake"));
            Clos fn2 = new Clos (orig, categoryInitFn);
            Clos fn3res = callCloInt(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 503954133);
            Word fn4res = callWordChars(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "IndexedAtom\0".toCharArray());
            Word res = callWordCloCloWord(fn1, fn2, fn3res, fn4res);
            callWordWordWordWord(fn5, self, res, domainBox);
        }
        
        // Rep starts as a dummy domain that is then filled from AldorInteger
        ownLevel.setField(10, "Rep", callWord(Clos.fromValue(Globals.getGlobal("domainMakeDummy"))));
        rep = Word.U.fromValue(ownLevel.getField(10, "Rep"));
        {
          // Slot 10 briefly holds AldorInteger so it can be passed to domainFill!, which fills the
          // dummy from it.
          Word arg = Word.U.fromValue(parent.getField(1, "AldorInteger"));
          ownLevel.setField(10, "Rep", arg);
          Clos fn = Clos.fromValue(Globals.getGlobal("domainFill!"));
          callVoidWordWord(fn, rep, Word.U.fromValue(ownLevel.getField(10, "Rep")));
        }
        // Restores the dummy, so the Rep export below is the filled dummy rather than AldorInteger
        // itself.
        ownLevel.setField(10, "Rep", rep);
        
        {
          // Entry i pairs a name id, a type hash and an implementation. Rep alone uses the fixed
          // hash 850925108; every operation uses a hash derived above.
          exportNames[0] = Word.U.fromSInt(316169058);
          exportHashes[0] = Word.U.fromSInt(850925108);
          exportDescrs[0] = Word.U.fromValue(ownLevel.getField(10, "Rep"));
        }
        
        {
          exportNames[1] = Word.U.fromSInt(357240149);
          exportHashes[1] = Word.U.fromSInt(atomType);
          exportDescrs[1] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(9, "atom")));
        }
        
        {
          exportNames[2] = Word.U.fromSInt(472600579);
          exportHashes[2] = Word.U.fromSInt(extreeType);
          exportDescrs[2] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(8, "extree")));
        }
        
        {
          // < and = receive the same type hash, binaryTestType.
          exportNames[3] = Word.U.fromSInt(200101);
          exportHashes[3] = Word.U.fromSInt(binaryTestType);
          exportDescrs[3] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(7, "<")));
        }
        
        {
          exportNames[4] = Word.U.fromSInt(200102);
          exportHashes[4] = Word.U.fromSInt(binaryTestType);
          exportDescrs[4] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(6, "=")));
        }
        
        {
          exportNames[5] = Word.U.fromSInt(495289381);
          exportHashes[5] = Word.U.fromSInt(indexType);
          exportDescrs[5] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(5, "index")));
        }
        
        {
          // negate and positive share unaryType, since both map one value to another.
          exportNames[6] = Word.U.fromSInt(495655658);
          exportHashes[6] = Word.U.fromSInt(unaryType);
          exportDescrs[6] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(4, "negate")));
        }
        
        {
          exportNames[7] = Word.U.fromSInt(536107963);
          exportHashes[7] = Word.U.fromSInt(unaryType);
          exportDescrs[7] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(3, "positive")));
        }
        
        {
          exportNames[8] = Word.U.fromSInt(40720223);
          exportHashes[8] = Word.U.fromSInt(unaryTestType);
          exportDescrs[8] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(2, "negated?")));
        }
        
        {
          exportNames[9] = Word.U.fromSInt(1027591891);
          exportHashes[9] = Word.U.fromSInt(binaryTestType);
          exportDescrs[9] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(1, "isNegation?")));
        }
        
        {
          exportNames[10] = Word.U.fromSInt(746853960);
          exportHashes[10] = Word.U.fromSInt(hashType);
          exportDescrs[10] = Word.U.fromClos(Clos.fromValue(ownLevel.getField(0, "hash")));
        }
        // Returning self completes the stage the runtime started with domainMake.
        return self;
    }
    
    
    private Fn categoryInitFn = new Fn ("C3_sit__idxatom") {
        public Value ocall (Env env, Value ... vals) {
            categoryInit(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return null;
        }
    };
    
    /**
     * Builds the category attached as self's default package: no exports of its own, with HashType
     * and LogicAtom as parents.
     */
    private void categoryInit(Env env, Word self, Word dom) {
        
        Value f0;
        Value f1;
        
        // The env chain runs from addLevel1's frame to addLevel0's record-less level and then to
        // the top frame, whose record is base.
        Env emptyLevel = env.parent();
        Env topFrame;
        {
            topFrame = emptyLevel.parent();
        }
        EnvRecord base = topFrame.level();
        

        {
            // Three empty arrays give the category zero exports, tests and defaults.
            Word[] exports = new Word[0];
            Word[] tests = new Word[0];
            Word[] defaults = new Word[0];
            Record exportRec = new Record(FORMAT_ARRAY_RECORD);
            exportRec.setField(0, "size", Value.U.fromSInt(0));
            exportRec.setField(1, "nsize", Value.U.fromSInt(0));
            exportRec.setField(2, "values", Word.U.fromArray(exports));
            Record testRec = new Record(FORMAT_ARRAY_RECORD);
            testRec.setField(0, "size", Value.U.fromSInt(0));
            testRec.setField(1, "nsize", Value.U.fromSInt(0));
            testRec.setField(2, "values", Word.U.fromArray(tests));
            Record defaultRec = new Record(FORMAT_ARRAY_RECORD);
            defaultRec.setField(0, "size", Value.U.fromSInt(0));
            defaultRec.setField(1, "nsize", Value.U.fromSInt(0));
            defaultRec.setField(2, "values", Word.U.fromArray(defaults));
            callVoidWordRecordRecordRecord(Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, exportRec, testRec, defaultRec);
        }
        
        // Parent categories: HashType and LogicAtom
        {
            Word[] items = new Word[2];
            // Reads top-frame slots 0 and 2; slot 1 (AldorInteger) is skipped because it is a
            // domain, not a category.
            f0 = base.getField(0, "HashType");
            items[0] = Word.U.fromValue(f0);
            f1 = base.getField(2, "LogicAtom");
            items[1] = Word.U.fromValue(f1);
            
            Record rec = new Record(FORMAT_ARRAY_RECORD);
            rec.setField(0, "size", Value.U.fromSInt(2));
            rec.setField(1, "nsize", Value.U.fromSInt(2));
            rec.setField(2, "values", Word.U.fromArray(items));

            // dom is forwarded so the parents are added relative to the domain this category is
            // attached to.
            callWordWordRecordWord(Clos.fromValue(Globals.getGlobal("categoryAddParents!")), self, rec, dom);
        }
    }
    
    
    private Fn atomFn = new Fn("C4_atom") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = atom(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    /**
     * Returns x unchanged when isPos accepts it; otherwise it throws FoamException 102. For
     * example, atom(5) returns 5, while atom(-3) throws.
     */
    private Word atom(Env env, Word x) {
        
        int gt;
        
        gt = -1;
        while (true) {
            switch (gt) {
                case -1:
                    if (foamj.Math.isPos(x.toBInt())) {
                        gt = 2;
                        continue;
                    } else {
                        throw new FoamException(102);
                    }

                case 2:
                    return x;
            }
        
        }
    }
    
    
    private Fn extreeFn = new Fn("C5_extree") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = extree(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    
    /**
     * Wraps a twice: the result is a tag-0 record whose value is a tag-4 record holding a. For a =
     * 7 this gives {0, {4, 7}}.
     */
    private Word extree(Env env, Word a) {
        
        {
          Record inner = new Record(FORMAT_TAGGED);
          inner.setField(0, "tag", Value.U.fromSInt(4));
          inner.setField(1, "value", a);
          Word innerWord = Word.U.fromRec(inner);
          
          Record outer = new Record(FORMAT_TAGGED);
          outer.setField(0, "tag", Value.U.fromSInt(0));
          outer.setField(1, "value", innerWord);
          Word outerWord = Word.U.fromRec(outer);
          
          return outerWord;
        }
    }
    
    
    private Fn ltFn = new Fn("C6__LT_") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = lt(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return ret;
        }
    };
    
    
    /**
     * Ordinary integer ordering: lt(-3, 2) is true and lt(2, 2) is false.
     */
    private Word lt(Env env, Word a, Word b) {
        return Word.U.fromBool(foamj.Math.lt(a.toBInt(), b.toBInt()));
    }
    
    
    private Fn eqFn = new Fn("C7__EQ_") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = eq(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return ret;
        }
    };
    
    
    
    /**
     * Numeric equality of the two values, returned as a boolean word.
     */
    private Word eq(Env env, Word a, Word b) {
        return Word.U.fromBool(foamj.Math.eq(a.toBInt(), b.toBInt()));
    }
    
    private Fn indexFn = new Fn("C8_index") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = index(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    
    /**
     * Returns the absolute value. For x = -7, isNeg is true, state 0 negates it to 7, state 1
     * breaks out and 7 is returned. For x = 7, the first case sets neg to x and breaks straight to
     * the return.
     */
    private Word index(Env env, Word x) {
        
        Word neg = null;
        
        int lt;
        
        lt = -1;
        while (true) {
            switch (lt) {
                case -1:
                    if (foamj.Math.isNeg(x.toBInt())) {
                        lt = 0;
                        continue;
                    } else {
                        neg = x;
                        break;
                    }
                case 0:
                    neg = Word.U.fromBInt(x.toBInt().negate()); 
                    lt = 1;
                    continue;
                case 1:
                    break;
                default:
                    continue;
            }
            return neg;
        }
    }
    
    private Fn negateFn = new Fn("C9_negate") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = negate(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    /**
     * Arithmetic negation: 4 becomes -4, and 0 stays 0.
     */
    private Word negate(Env env, Word x) {
        return Word.U.fromBInt(x.toBInt().negate());
    }
    
    
    private Fn positiveFn = new Fn("C10_positive") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = positive(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    /**
     * Follows the same steps as index, so positive(-5) and positive(5) both return 5.
     */
    private Word positive(Env env, Word x) {
        
        Word neg = null;
        
        int lt;
        
        lt = -1;
        while (true) {
            switch (lt) {
                case -1:
                    if (foamj.Math.isNeg(x.toBInt())) {
                        lt = 0;
                        continue;
                    } else {
                        neg = x;
                        break;
                    }
                case 0:
                    neg = Word.U.fromBInt(x.toBInt().negate()); 
                    lt = 1;
                    continue;
                case 1:
                    break;
                default:
                    continue;
            }
            return neg;
        }
    }
    
    
    private Fn negatedFn = new Fn("C11_negated_QMARK_") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = negated(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    /**
     * True exactly when the value is negative; 0 yields false.
     */
    private Word negated(Env env, Word x) {
        return Word.U.fromBool(foamj.Math.isNeg(x.toBInt()));
    }
    
    private Fn isNegationFn = new Fn("C12_isNegation_QMARK_") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = isNegation(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return ret;
        }
    };
    
    /**
     * True when a equals -b, e.g. (3, -3) is true and (3, 3) is false; (0, 0) is also true because
     * -0 is 0.
     */
    private Word isNegation(Env env, Word a, Word b) {
        return Word.U.fromBool(foamj.Math.eq(a.toBInt(), b.toBInt().negate()));
    }
    
    
    private Fn hashFn = new Fn ("C13_hash") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = hash(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };
    
    /**
     * The hash is the value narrowed through intValue, so small values such as -7 hash to
     * themselves.
     */
    private Word hash(Env env, Word a) {
        return Word.U.fromSInt(a.toBInt().intValue());
    }
    
    private Fn integerInitFn = new Fn("C14_sit__integer_MINUS_init") {
        public Value ocall (Env env, Value ... vals) {
            Word ret = integerInit(env, vals[0].toSInt());
            return ret;
        }
    };
    
    
    /**
     * Returns AldorInteger, loading sit_integer first if the flag in top-frame slot 3 is still
     * false.
     */
    private Word integerInit(Env env, int idx) {
        
        Word ans;
        
        int lt;
        
        Env orig = env;
        EnvRecord ownLevel = orig.level();
        
        lt = -1;
        
        while (true) {
            switch (lt) {
                case -1:
                    if (ownLevel.getField(3, "").toBool()) {
                        lt = 0;
                        continue;
                    }
                    
                    // The flag is set before the loader runs, so a nested call made during the
                    // load skips straight to the global lookup. Execution then falls through into
                    // case 0.
                    ownLevel.setField(3, "", Value.U.fromBool(true));
                    callVoid(sit_integer_init);
                case 0:
                    ans = Word.U.fromValue(Globals.getGlobal("sit_integer_AldorInteger_479056792"));
                    return ans;
            }
        }
    }
    
    
    private Fn htypeInitFn = new Fn("C15_sal__htype_MINUS_init") {
        public Value ocall(Env env, Value ... vals) {
            Word ret = htypeInit(env, vals[0].toSInt());
            return ret;
        }
    };
    
    /**
     * Same pattern as integerInit, using flag slot 4, the sal_htype loader and the HashType
     * global.
     */
    private Word htypeInit(Env env, int idx) {
        
        Word ans;
        
        int lt;
        
        Env orig = env;
        EnvRecord ownLevel = orig.level();
        
        lt = -1;
        
        while (true) {
            switch (lt) {
                case -1:
                    if (ownLevel.getField(4, "").toBool()) {
                        lt = 0;
                        continue;
                    }
                    
                    ownLevel.setField(4, "", Value.U.fromBool(true));
                    callVoid(sal_htype_init);
                case 0:
                    ans = Word.U.fromValue(Globals.getGlobal("sal_htype_HashType_474867357"));
                    return ans;
            }
        }
    }
    
    
    private Fn logicCatInitFn = new Fn("C16_sit__logiccat_MINUS_init") {
        public Value ocall(Env env, Value ... vals) {
            Word ret = logicCatInit(env, vals[0].toSInt());
            return ret;
        }
    };
    
    /**
     * Same pattern as integerInit, using flag slot 5, the sit_logiccat loader and the LogicAtom
     * global.
     */
    private Word logicCatInit(Env env, int idx) {
        
        Word ans;
        
        int lt;
        
        Env orig = env;
        EnvRecord ownLevel = orig.level();
        
        lt = -1;
        
        while (true) {
            switch (lt) {
                case -1:
                    if (ownLevel.getField(5, "").toBool()) {
                        lt = 0;
                        continue;
                    }
                    
                    ownLevel.setField(5, "", Value.U.fromBool(true));
                    callVoid(sit_logiccat_init);
                case 0:
                    ans = Word.U.fromValue(Globals.getGlobal("sit_logiccat_LogicAtom_098034325"));
                    return ans;
            }
        }
    }
    
    /**
     * Call helpers are named by result type followed by argument types. Each packs its arguments,
     * in order, into a Value array for Clos.call and converts the result; Record arguments are
     * passed as they are.
     */
    private static Word callWordWordRecordWord(Clos clos, Word arg0, Record arg1, Word arg2) {
      Value ret = clos.call(new Value[] { arg0 , arg1 , arg2 });
      return Word.U.fromValue(ret);
    }
    
    private static Word callWordWord(Clos clos, Word arg0) {
      Value ret = clos.call(new Value[] { arg0 });
      return Word.U.fromValue(ret);
    }
    
    private static void callVoidWordWord(Clos fn, Word arg0, Word arg1) {
      fn.call(new Value[] { arg0 , arg1 });
    }
    private static void callVoid(Clos fn) {
      fn.call(new Value[] { });
    }
    
    private static Word callWordClo(Clos fn, Clos arg0) {
      Value ret = fn.call(new Value[] { arg0 });
      return Word.U.fromValue(ret);
    }
    
    private static Word callWordCloInt(Clos fn, Clos arg0, int arg1) {
      // int arguments are boxed with Value.U.fromSInt before the call.
      Value ret = fn.call(new Value[] { arg0, Value.U.fromSInt(arg1) });
      return Word.U.fromValue(ret);
    }
    
    private static void callVoidWordRecordRecordRecord(Clos fn, Word arg0, Record arg1, Record arg2, Record arg3) {
      fn.call(new Value[] { arg0 , arg1 , arg2 , arg3 });
    }
   
    private static Clos callCloInt(Clos fn, int arg0) {
      Value ret = fn.call(new Value[] { Value.U.fromSInt(arg0) });
      return Clos.fromValue(ret);
    }
    
    private static Word callWordCloCloWord(Clos fn, Clos arg0, Clos arg1, Word arg2) {
      Value ret = fn.call(new Value[] { arg0 , arg1 , arg2 });
      return Word.U.fromValue(ret);
    }
    
    private static Word callWordWordWordWord(Clos fn, Word arg0, Word arg1, Word arg2) {
      Value ret = fn.call(new Value[] { arg0 , arg1 , arg2 });
      return Word.U.fromValue(ret);
    }
    
    private static Word callWord(Clos fn) {
      Value ret = fn.call(new Value[] { });
      return Word.U.fromValue(ret);
    }
    
    private static Word callWordChars(Clos fn, char[] arg0) {
      // The char array, with its trailing '\0', is passed as an array value.
      Value ret = fn.call(new Value[] { Value.U.fromArray(arg0) });
      return Word.U.fromValue(ret);
    }

    private static Word callWordWordWord(Clos fn, Word arg0, Word arg1) {
      Value ret = fn.call(new Value[] { arg0 , arg1 });
      return Word.U.fromValue(ret);
    }

    private static Word callWordWordInt(Clos fn, Word arg0, int arg1) {
      // Used for domainAddHash!, where the int is the domain's fixed hash.
      Value ret = fn.call(new Value[] { arg0 , Value.U.fromSInt(arg1) });
      return Word.U.fromValue(ret);
    }

}
