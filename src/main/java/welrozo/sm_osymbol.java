/*
 * Builds and registers the OrderedSymbol domain at runtime: run() calls the module initializer,
 * which loads the runtime, publishes a domainMake result under a global, and fills a ten-slot
 * module frame with lazily loaded Symbol, String and VariableType domains plus imported
 * operations. The addLevel0 closure names and hashes the domain, then returns the addLevel1
 * closure. addLevel1 builds a frame of five exported closures, each of which climbs two
 * environment levels back to that module frame to reach the imported operations. Two once-only
 * loaders pull in the sit_basic and sm_vt units on first use, guarded by boolean flags in slots 8
 * and 9 of the module frame.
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

public class sm_osymbol implements FoamClass {
    /**
     * Closure wrapping moduleInitFn with a null environment, so the module frame becomes its own
     * outermost level.
     */
    private Clos moduleInit;
    private Clos runtimeInit;
    private Clos sitBasicInit;
    private Clos smVtInit;

    /**
     * Only wires up closures; no unit is loaded until run() or a lazy loader calls them.
     */
    public sm_osymbol(FoamContext ctxt) {
        this.ctxt = ctxt;
        moduleInit = new Clos(null, moduleInitFn);
        runtimeInit = ctxt.createLoadFn("runtime");
        sitBasicInit = ctxt.createLoadFn("sit_basic");
        smVtInit = ctxt.createLoadFn("sm_vt");
    }

    public void run() {
        // Invokes the program directly with the closure's own environment and no arguments, which
        // is the same path a closure call takes.
        moduleInit.getProg().ocall(moduleInit.getEnv(), new Value[0]);
    }

    private Fn moduleInitFn = new Fn("C0_sm__osymbol") {
        public Value ocall(Env env, Value[] vals) {
            runModuleInit(env);
            return null;
        }
    };

    private void runModuleInit(Env outerEnv) {
        Clos vtInitClos = null;
        Clos sitInitClos = null;
        // The ten slots are used as 0 String, 1 Symbol, 2 VariableType, 3 "<", 4 "-", 5 name, 6
        // and 7 lookup domains, 8 and 9 load flags.
        Env env = new Env(new EnvRecord(OUTER_FORMAT), outerEnv);
        EnvRecord frame = env.level();
        // The runtime unit must load first, since every later step reads globals such as
        // domainMake and rtAddStrings.
        callVoid(this.runtimeInit);
        
        Globals.setGlobal("sm_osymbol", Clos.fromValue(Globals.getGlobal("noOperation")));
        
        // Both loader closures capture this env, so they read and set the load flags in this
        // frame.
        vtInitClos = new Clos(env, smVtInitFn);
        sitInitClos = new Clos(env, sitBasicInitFn);
        Clos temp0 = Clos.fromValue(Globals.getGlobal("domainMake"));
        Clos temp1 = new Clos(env, addLevel0Fn);
        // domainMake receives the addLevel0 closure, and its result is stored under this global
        // for other code to look up.
        Globals.setGlobal("sm_osymbol_OrderedSymbol_689308380", callWordClos(temp0, temp1));
        // Slots 8 and 9 start false and become true once initSitBasic or initSmVt has loaded its
        // unit.
        frame.setField(8, "", Value.U.fromBool(false));
        frame.setField(9, "", Value.U.fromBool(false));
        // Two parallel five-entry tables: addStrings0 holds numeric ids and addStrings1 holds the
        // matching null-terminated names, index-aligned. These ids reappear as the export names in
        // addLevel1.
        Word[] addStrings0 = new Word[5];
        Word[] addStrings1 = new Word[5];
        addStrings0[0] = Word.U.fromSInt(994571662);
        addStrings1[0] = Word.U.fromArray("variable\0".toCharArray());
        addStrings0[1] = Word.U.fromSInt(316169058);
        addStrings1[1] = Word.U.fromArray("Rep\0".toCharArray());
        addStrings0[2] = Word.U.fromSInt(263020812);
        addStrings1[2] = Word.U.fromArray("symbol\0".toCharArray());
        addStrings0[3] = Word.U.fromSInt(200101);
        addStrings1[3] = Word.U.fromArray("<\0".toCharArray());
        addStrings0[4] = Word.U.fromSInt(112310960);
        addStrings1[4] = Word.U.fromArray("orderedSymbol\0".toCharArray());
        // Each table is wrapped in a three-field record of size, nsize and values, the shape used
        // for every table passed to the runtime here.
        Record addStringsRec0 = new Record(RECORD_FORMAT);
        addStringsRec0.setField(0, "size", Value.U.fromSInt(5));
        addStringsRec0.setField(1, "nsize", Value.U.fromSInt(5));
        addStringsRec0.setField(2, "values", Word.U.fromArray(addStrings0));
        Record addStringsRec1 = new Record(RECORD_FORMAT);
        addStringsRec1.setField(0, "size", Value.U.fromSInt(5));
        addStringsRec1.setField(1, "nsize", Value.U.fromSInt(5));
        addStringsRec1.setField(2, "values", Word.U.fromArray(addStrings1));
        callVoid2(Clos.fromValue(Globals.getGlobal("rtAddStrings")), 
            Word.U.fromRec(addStringsRec0),
            Word.U.fromRec(addStringsRec1));
        // The lazy-init helpers receive a loader closure and an index; index 0 picks VariableType
        // from sm_vt and Symbol from sit_basic, and index 1 picks String.
        frame.setField(2, "VariableType", callWordClosInt(
            Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), vtInitClos, 0));
        frame.setField(1, "Symbol", callWordClosInt(
            Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), sitInitClos, 0));
        frame.setField(0, "String", callWordClosInt(
            Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), sitInitClos, 1));
        // Slot 6 holds Symbol so that the two delayed exports below are looked up in it.
        frame.setField(6, "dom", Word.U.fromValue(frame.getField(1, "Symbol")));
        temp0 = Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0"));
        // Asks for an export of the dom in slot 6 by a name id and a type hash; stdGetWordRetWord0
        // then turns the delayed handle into the closure stored in the slot.
        Word temp2 = callWordInts(
            Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
            Word.U.fromValue(frame.getField(6, "dom")), 200086, 506557985);
        frame.setField(4, "-", callClos(temp0, temp2));
        temp0 = Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0"));
        temp2 = callWordInts(
            Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
            Word.U.fromValue(frame.getField(6, "dom")), 783167045, 855577931);
        frame.setField(5, "name", callClos(temp0, temp2));
        // Slot 7 switches the lookup domain to String for the "<" import, whose name id 200101 is
        // also the "<" entry in the string table above.
        frame.setField(7, "dom", Word.U.fromValue(frame.getField(0, "String")));
        // The two-argument getter is used because "<" takes two operands, unlike "-" and name.
        temp0 = Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0"));
        temp2 = callWordInts(
            Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
            Word.U.fromValue(frame.getField(7, "dom")), 200101, 403248862);
        frame.setField(3, "<", callClos(temp0, temp2));
    }

    private Fn addLevel0Fn = new Fn("C1_addLevel0") {
        public Value ocall(Env env, Value[] vals) {
            // Exposes addLevel0 to the runtime; the first argument is the domain being built.
            Clos ret = addLevel0(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };

    /**
     * Adds the constant name and the hash to the domain, then returns a closure for the next
     * level, whose env sits one level below the module frame.
     */
    private Clos addLevel0(Env closureEnv, Word domain) {
        Env env = new Env(null, closureEnv);
        callWord2(
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")),
            domain,
            callWordChars(
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")),
                    "OrderedSymbol\0".toCharArray()));
        callWordInt(
            Clos.fromValue(Globals.getGlobal("domainAddHash!")),
            domain, 181874832);
        // The returned closure's env has no frame of its own; it only links addLevel1's frame to
        // the module frame.
        return new Clos(env, addLevel1Fn);
    }

    private Fn addLevel1Fn = new Fn("C2_addLevel1") {
        public Value ocall(Env env, Value[] vals) {
            // Both arguments arrive as words, and the hashcode is later read back as a signed int.
            Word ret = addLevel1(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return ret;
        }
    };

    /**
     * Two levels of environment are involved here: closureEnv is the addLevel0 env, and its parent
     * is the module frame that holds String, Symbol and VariableType.
     */
    private Word addLevel1(Env closureEnv, Word domain, Word hashcode) {
        Word t0 = null;
        int t1 = 0;
        int t2 = 0;
        int t3 = 0;
        int t4 = 0;
        Env parentEnv = closureEnv.parent();
        Env env = new Env(new EnvRecord(ADD_LEVEL_FORMAT), closureEnv);
        EnvRecord frame = env.level();
        EnvRecord parentFrame = parentEnv.level();
        Word[] addExports0 = new Word[5];
        Word[] addExports1 = new Word[5];
        Word[] addExports2 = new Word[5];
        // The dispatch value is made once and passed to both domainAddDefaults! and
        // domainAddParents!.
        final Word t5 = callWord(Clos.fromValue(Globals.getGlobal("domainMakeDispatch")), domain);
        // Slot 5 keeps the incoming hash so every export hash below is derived from it.
        frame.setField(5, "", Value.U.fromSInt(hashcode.toSInt()));
        // Each export closure captures this env, so inside it the parent of the parent is the
        // module frame.
        frame.setField(3, "orderedSymbol", new Clos(env, orderedSymbolFn));
        frame.setField(2, "variable", new Clos(env, variableFn));
        frame.setField(1, "symbol", new Clos(env, symbolFn));
        frame.setField(0, "<", new Clos(env, lessFn));
        // Per-export hashes are derived with hashCombine: t1 for orderedSymbol, t2 (chained from
        // t3) for variable, t7 for symbol and the final t4 for "<". The first t4 is used by t6 and
        // t3 before t4 is overwritten, so this order must be kept.
        t1 = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), 134790492);
        t3 = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), 704555436);
        t2 = foamj.Math.hashCombine(t3, 615754348);
        t4 = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), 51489085);
        int t6 = foamj.Math.hashCombine(32236, t4);
        int t7 = foamj.Math.hashCombine(162693356, t6);
        t3 = foamj.Math.hashCombine(frame.getField(5, "").toSInt(), t4);
        int t8 = foamj.Math.hashCombine(32236, t3);
        t4 = foamj.Math.hashCombine(740244383, t8);
        Record addExportsRec0 = new Record(RECORD_FORMAT);
        addExportsRec0.setField(0, "size", Value.U.fromSInt(5));
        addExportsRec0.setField(1, "nsize", Value.U.fromSInt(5));
        addExportsRec0.setField(2, "values", Word.U.fromArray(addExports0));
        Record addExportsRec1 = new Record(RECORD_FORMAT);
        addExportsRec1.setField(0, "size", Value.U.fromSInt(5));
        addExportsRec1.setField(1, "nsize", Value.U.fromSInt(5));
        addExportsRec1.setField(2, "values", Word.U.fromArray(addExports1));
        Record addExportsRec2 = new Record(RECORD_FORMAT);
        addExportsRec2.setField(0, "size", Value.U.fromSInt(5));
        addExportsRec2.setField(1, "nsize", Value.U.fromSInt(5));
        addExportsRec2.setField(2, "values", Word.U.fromArray(addExports2));
        // The three records pair export names, hashes and values by index.
        callVoidRecords(
            Clos.fromValue(Globals.getGlobal("domainAddExports!")),
            domain,
            addExportsRec0,
            addExportsRec1,
            addExportsRec2);
        // VariableType from the module frame supplies defaults for the domain.
        callWord3(
            Clos.fromValue(Globals.getGlobal("domainAddDefaults!")),
            domain,
            Word.U.fromValue(parentFrame.getField(2, "VariableType")),
            t5);
        // The domain gets one parent, Symbol, so only a one-entry table is built here.
        Word[] addParents0 = new Word[1];
        addParents0[0] = Word.U.fromValue(parentFrame.getField(1, "Symbol"));
        Record addParentsRec0 = new Record(RECORD_FORMAT);
        addParentsRec0.setField(0, "size", Value.U.fromSInt(1));
        addParentsRec0.setField(1, "nsize", Value.U.fromSInt(1));
        addParentsRec0.setField(2, "values", Word.U.fromArray(addParents0));
        callWordRecord(
            Clos.fromValue(Globals.getGlobal("domainAddParents!")),
            domain,
            addParentsRec0,
            t5);
        // Rep starts as a dummy domain that is then filled from String
        frame.setField(4, "Rep", callWord0(Clos.fromValue(Globals.getGlobal("domainMakeDummy"))));
        // t0 keeps the dummy while slot 4 briefly points at String, so domainFill! can take both;
        // afterward slot 4 is set back to the now-filled dummy.
        t0 = Word.U.fromValue(frame.getField(4, "Rep"));
        frame.setField(4, "Rep", Word.U.fromValue(parentFrame.getField(0, "String")));
        callVoid2(
            Clos.fromValue(Globals.getGlobal("domainFill!")),
            t0,
            Word.U.fromValue(frame.getField(4, "Rep")));
        frame.setField(4, "Rep", t0);
        // Entry 0 exports Rep; its name id matches "Rep" in the module string table and its value
        // is the filled dummy, not a closure.
        addExports0[0] = Word.U.fromSInt(316169058);
        addExports1[0] = Word.U.fromSInt(850925108);
        addExports2[0] = Word.U.fromValue(frame.getField(4, "Rep"));
        // Entries 1 to 4 pair the remaining string-table ids with the hashes computed above and
        // the closures set in slots 3 down to 0.
        addExports0[1] = Word.U.fromSInt(112310960);
        addExports1[1] = Word.U.fromSInt(t1);
        addExports2[1] = Word.U.fromClos(
            Clos.fromValue(frame.getField(3, "orderedSymbol")));
        addExports0[2] = Word.U.fromSInt(994571662);
        addExports1[2] = Word.U.fromSInt(t2);
        addExports2[2] = Word.U.fromClos(
            Clos.fromValue(frame.getField(2, "variable")));
        addExports0[3] = Word.U.fromSInt(263020812);
        addExports1[3] = Word.U.fromSInt(t7);
        addExports2[3] = Word.U.fromClos(
            Clos.fromValue(frame.getField(1, "symbol")));
        addExports0[4] = Word.U.fromSInt(200101);
        addExports1[4] = Word.U.fromSInt(t4);
        addExports2[4] = Word.U.fromClos(
            Clos.fromValue(frame.getField(0, "<")));
        // Returns the same domain it was given, now populated.
        return domain;
    }

    private Fn orderedSymbolFn = new Fn("C3_orderedSymbol") {
        public Value ocall(Env env, Value[] vals) {
            Word ret = orderedSymbol(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };

    /**
     * Climbing two parents from the addLevel1 frame reaches the module frame, where slot 5 holds
     * the imported name closure.
     */
    private Word orderedSymbol(Env closureEnv, Word s) {
        Env t0 = null;
        Env parentEnv = closureEnv.parent();
        Env t1 = parentEnv.parent();
        EnvRecord t2 = t1.level();
        // ensure() runs on the name closure's env before that env is read, so its slot 12 is ready
        // when fetched two levels up.
        Clos.fromValue(t2.getField(5, "name")).getEnv().ensure();
        t0 = Clos.fromValue(t2.getField(5, "name")).getEnv();
        // Takes the name of the symbol s, then copies it with String's copy.
        final Word t4 = callWord(Clos.fromValue(t2.getField(5, "name")), s);
        return callWord(Clos.fromValue(t0.nthParent(2).level().getField(12, "copy")), t4);
    }

    private Fn variableFn = new Fn("C4_variable") {
        public Value ocall(Env env, Value[] vals) {
            Word ret = variable(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };

    /**
     * Uses the same module-frame path as orderedSymbol, but applies copy directly to s without
     * first calling name.
     */
    private Word variable(Env closureEnv, Word s) {
        Env t0 = null;
        Word t1 = null;
        Env parentEnv = closureEnv.parent();
        Env t2 = parentEnv.parent();
        EnvRecord t3 = t2.level();
        Clos.fromValue(t3.getField(5, "name")).getEnv().ensure();
        t0 = Clos.fromValue(t3.getField(5, "name")).getEnv();
        t1 = callWord(Clos.fromValue(t0.nthParent(2).level().getField(12, "copy")), s);
        // The copied value is boxed in a one-field record, and the record word is what is
        // returned.
        Record valRec = new Record(VALUE_FORMAT);
        valRec.setField(0, "val", t1);
        return Word.U.fromRec(valRec);
    }

    private Fn symbolFn = new Fn("C5_symbol") {
        public Value ocall(Env env, Value[] vals) {
            Word ret = symbol(env, Word.U.fromValue(vals[0]));
            return ret;
        }
    };

    /**
     * Forwards s to the imported "-" operation in module slot 4 and returns its result unchanged.
     */
    private Word symbol(Env closureEnv, Word s) {
        Word t0 = null;
        Env parentEnv = closureEnv.parent();
        Env t1 = parentEnv.parent();
        EnvRecord t2 = t1.level();
        t0 = callWord(Clos.fromValue(t2.getField(4, "-")), s);
        return t0;
    }

    private Fn lessFn = new Fn("C6__LT_") {
        public Value ocall(Env env, Value[] vals) {
            Word ret = less(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
            return ret;
        }
    };

    /**
     * Forwards both operands to the "<" imported from String into module slot 3.
     */
    private Word less(Env closureEnv, Word x, Word y) {
        Word t0 = null;
        Env parentEnv = closureEnv.parent();
        Env t1 = parentEnv.parent();
        EnvRecord t2 = t1.level();
        t0 = callWord2(Clos.fromValue(t2.getField(3, "<")), x, y);
        return t0;
    }

    private Fn sitBasicInitFn = new Fn("C7_sit__basic_MINUS_init") {
        public Value ocall(Env env, Value[] vals) {
            // The index selects which sit_basic domain comes back.
            Word ret = initSitBasic(env, vals[0].toSInt());
            return ret;
        }
    };

    // Loads sit_basic once, then returns its domain for the given index
    private Word initSitBasic(Env closureEnv, int i) {
        Word t0 = null;
        final Env t1 = closureEnv;
        EnvRecord t2 = t1.level();
        // t3 is a state label: -1 is the entry state, 0 picks the result, 1 and 2 return String
        // and Boolean.
        int t3 = -1;
        loop: while (true) {
            switch (t3) {
            case -1:
                if (t2.getField(8, "").toBool()) {
                    t3 = 0;
                    continue loop;
                }
                // The flag is set before loading, so any call made while sit_basic loads jumps
                // straight to selection instead of loading again.
                t2.setField(8, "", Value.U.fromBool(true));
                callVoid(sitBasicInit);
            // Case -1 falls through into case 0 on purpose, so the first call loads the unit and
            // then selects the same way later calls do. Example: a first call with i=1 loads,
            // falls through, sees i==1 and returns String; a later call with i=0 skips loading and
            // returns Symbol.
            case 0:
                if (i == 1) {
                    t3 = 1;
                    continue loop;
                }
                if (i == 2) {
                    t3 = 2;
                    continue loop;
                }
                // Any index other than 1 or 2, including 0, yields Symbol.
                t0 = Word.U.fromValue(Globals.getGlobal("sit_basic_Symbol_099987610"));
                break loop;
            case 1:
                t0 = Word.U.fromValue(Globals.getGlobal("sit_basic_String_092819591"));
                break loop;
            case 2:
                t0 = Word.U.fromValue(Globals.getGlobal("sit_basic_Boolean_780090634"));
                break loop;
            }
        }
        return t0;
    }

    private Fn smVtInitFn = new Fn("C8_sm__vt_MINUS_init") {
        public Value ocall(Env env, Value[] vals) {
            Word ret = initSmVt(env, vals[0].toSInt());
            return ret;
        }
    };

    // Loads sm_vt once, then returns its VariableType category
    private Word initSmVt(Env closureEnv, int i) {
        Word t0 = null;
        final Env t1 = closureEnv;
        EnvRecord t2 = t1.level();
        // Same state machine as initSitBasic, using flag slot 9; with only one result, the index
        // is never looked at.
        int t3 = -1;
        loop: while (true) {
            switch (t3) {
            case -1:
                if (t2.getField(9, "").toBool()) {
                    t3 = 0;
                    continue loop;
                }
                t2.setField(9, "", Value.U.fromBool(true));
                callVoid(smVtInit);
            case 0:
                t0 = Word.U.fromValue(Globals.getGlobal("sm_vt_VariableType_388251207"));
                break loop;
            }
        }
        return t0;
    }

    /**
     * Call helpers wrap arguments in a Value array, with ints boxed through fromSInt, and convert
     * the result to the word, closure or nothing the caller expects.
     */
    private static Word callWord(Clos fn, Word a) {
        Value ret = fn.call(new Value[]{a});
        return Word.U.fromValue(ret);
    }

    private static Word callWord2(Clos fn, Word a, Word b) {
        Value ret = fn.call(new Value[]{a, b});
        return Word.U.fromValue(ret);
    }

    private static Word callWord3(Clos fn, Word a, Word b, Word c) {
        Value ret = fn.call(new Value[]{a, b, c});
        return Word.U.fromValue(ret);
    }

    private static Word callWord0(Clos fn) {
        Value ret = fn.call(new Value[0]);
        return Word.U.fromValue(ret);
    }

    private static Word callWordClos(Clos fn, Clos a) {
        Value ret = fn.call(new Value[]{a});
        return Word.U.fromValue(ret);
    }

    private static Word callWordClosInt(Clos fn, Clos a, int b) {
        Value ret = fn.call(new Value[]{a, Value.U.fromSInt(b)});
        return Word.U.fromValue(ret);
    }

    private static Word callWordRecord(Clos fn, Word a, Record b0, Word c) {
        Value ret = fn.call(new Value[]{a, b0, c});
        return Word.U.fromValue(ret);
    }

    private static Word callWordChars(Clos fn, char[] a) {
        Value ret = fn.call(new Value[]{Value.U.fromArray(a)});
        return Word.U.fromValue(ret);
    }

    private static Word callWordInt(Clos fn, Word a, int b) {
        Value ret = fn.call(new Value[]{a, Value.U.fromSInt(b)});
        return Word.U.fromValue(ret);
    }

    private static Word callWordInts(Clos fn, Word a, int b, int c) {
        Value ret = fn.call(new Value[]{a, Value.U.fromSInt(b), Value.U.fromSInt(c)});
        return Word.U.fromValue(ret);
    }

    private static void callVoidRecords(Clos fn, Word a, Record b, Record c, Record d) {
        fn.call(new Value[]{a, b, c, d});
    }

    private static Clos callClos(Clos fn, Word a) {
        Value ret = fn.call(new Value[]{a});
        return Clos.fromValue(ret);
    }

    private static void callVoid(Clos fn) {
        fn.call(new Value[0]);
    }

    private static void callVoid2(Clos fn, Word a, Word b) {
        fn.call(new Value[]{a, b});
    }

    private FoamContext ctxt;
    /**
     * Record and frame layouts, sized by slot count: three-field tables, the six-slot addLevel1
     * frame, the ten-slot module frame and the one-field box returned by variable.
     */
    private static Format RECORD_FORMAT = new Format(3);
    private static Format ADD_LEVEL_FORMAT = new Format(6);
    private static Format OUTER_FORMAT = new Format(10);
    private static Format VALUE_FORMAT = new Format(1);
}
