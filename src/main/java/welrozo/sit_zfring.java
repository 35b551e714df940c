/*
 * Sets up a lazily loaded domain that exports factor, integerRoots and rationalRoots, built on
 * runtime globals. run calls the init closure, which loads the runtime, builds a top-level
 * environment record, registers the domain through domainMake and extendMake, and stores lazy
 * initializers for three dependent units. Each of those units' loaders is guarded by a flag in the
 * top record. addLevel0, handed to domainMake, names and hashes the domain and returns addLevel1,
 * which builds the dispatch value, computes export signature hashes and fills the export arrays
 * with getter closures. Each getter takes a parameter P, builds a factorizer domain from P and
 * fetches the matching export from it; the roots exports are wrapped in a self-replacing lazy
 * closure.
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
import foamj.MultiRecord;
import foamj.Record;
import foamj.Value;
import foamj.Word;

public class sit_zfring implements FoamClass {
    private FoamContext ctxt;

    /**
     * Only builds closures; nothing is loaded here. The four load closures come from the context
     * by unit name. runtime is invoked during init, and the other three only when their lazy
     * initializers first fire.
     */
    public sit_zfring(FoamContext ctxt) {
        this.ctxt = ctxt;

        // The init closure has no environment of its own; initZfring creates a fresh top-level
        // environment on each call.
        sit_zfring_init = new Clos(null, zfringInitFn);
	runtime_init = ctxt.createLoadFn("runtime");
	sit_zfactor_init = ctxt.createLoadFn("sit_zfactor");
	sit_fring_init = ctxt.createLoadFn("sit_fring");
	sit_gcdint_init = ctxt.createLoadFn("sit_gcdint");
    }

    public void run() {
	// Runs the init program with no arguments. A second call would build a new top record and set
	// every global again.
	sit_zfring_init.getProg().ocall(sit_zfring_init.getEnv(), new Value[0]);
    }

    private Clos sit_zfring_init;

    /**
     * Adapter that serves as the program of sit_zfring_init; it ignores its arguments and returns
     * null.
     */
    private Fn zfringInitFn = new Fn("C0_sit__zfring") {
        public Value ocall(Env env, Value... args) {
	    initZfring(env);
            return null;
        }
    };

    /**
     * Loader for the runtime unit, invoked at the start of initZfring.
     */
    private Clos runtime_init;

    /**
     * Loader invoked only through zfactorInit, guarded by slot 3 of the top record.
     */
    private Clos sit_zfactor_init;

    private Clos sit_fring_init;

    private Clos sit_gcdint_init;

    private void initZfring(Env zfringInitEnv) {
            Env env = zfringInitEnv;
	    // The top record has six slots: 0 AldorInteger, 1 FactorizationRing, 2
	    // UnivariateIntegralFactorizer, and 3 to 5 the load flags checked by zfactorInit,
	    // fringInit and gcdintInit.
	    EnvRecord initRec = new EnvRecord(topFormat);
	    env = new Env(initRec, env);
	    EnvRecord res = env.level();

	    /* called immediately */
		invokeVoid(runtime_init);
		// The runtime loader runs before any Globals.getGlobal lookup in this method. This step
		// publishes the global noOperation closure under this unit's name.
		Globals.setGlobal (
		    "sit_zfring", 
		    Clos.fromValue(Globals.getGlobal("noOperation"))
		);

	    // All five closures capture the top environment, so the getters and init functions created
	    // later reach the top record through parent links.
	    Clos addLevel0Clos = new Clos(env, addLevel0Fn);
	    Clos extendClos = new Clos(env, extendFn);
	    Clos fringInitClos = new Clos(env, fringInitFn);
	    Clos zfactorInitClos = new Clos(env, zfactorInitFn);
	    Clos gcdintInitClos = new Clos(env, gcdintInitFn);

	    // domainMake receives addLevel0 as the domain's builder. The resulting domain word is
	    // stored as a global so that extend can place it in its parts record.
	    Word tmpRes1 = invokeWordClos(Clos.fromValue(Globals.getGlobal("domainMake")), addLevel0Clos);
	    Globals.setGlobal(
		    "sit_zfring_AldorInteger_237895963", tmpRes1
	    );

	    Word tmpRes2 = invokeWordClos(Clos.fromValue(Globals.getGlobal("extendMake")), extendClos);
	    Globals.setGlobal(
		    "sit_zfring_AldorInteger_165767817", tmpRes2
	    );

	    // load flags for sit_zfactor, sit_fring and sit_gcdint
	    res.setField(3, "", Value.U.fromBool(false));
	    // The flags start false, so the first call to each init function runs its loader.
	    res.setField(4, "", Value.U.fromBool(false));
	    res.setField(5, "", Value.U.fromBool(false));

        // Two parallel arrays: ids[i] is paired with the null-terminated name strings[i]. The same
        // ids reappear as export names in addLevel1 and as lookup keys in rtDelayedGetExport!.
        Word[] ids = new Word[3];
        Word[] strings = new Word[3];
        ids[0] = Word.U.fromSInt(432805877);
        strings[0] = Word.U.fromArray("factor\000".toCharArray());
        ids[1] = Word.U.fromSInt(886852337);
        strings[1] = Word.U.fromArray("integerRoots\000".toCharArray());
        ids[2] = Word.U.fromSInt(42472646);
        strings[2] = Word.U.fromArray("rationalRoots\000".toCharArray());
        // Each record follows recordFormat: size, nsize, then the backing array. Both counts are 3
        // to match the array length.
        Record idsRec = new Record(recordFormat);
        idsRec.setField(0, "size", Value.U.fromSInt(3));
        idsRec.setField(1, "nsize", Value.U.fromSInt(3));
        idsRec.setField(2, "values", Word.U.fromArray(ids));
        Record stringsRec = new Record(recordFormat);
        stringsRec.setField(0, "size", Value.U.fromSInt(3));
        stringsRec.setField(1, "nsize", Value.U.fromSInt(3));
        stringsRec.setField(2, "values", Word.U.fromArray(strings));
        invokeVoidWordWord(Clos.fromValue(Globals.getGlobal("rtAddStrings")), Word.U.fromRec(idsRec), Word.U.fromRec(stringsRec));

		// Stores lazy initializers rather than values; fringInitClos runs the sit_fring loader
		// only when it is invoked. The trailing 0 reaches the init function as p0_idx.
		res.setField(1, "FactorizationRing", invokeWordClosInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), fringInitClos, 0));

		// The delayed init result is wrapped by stdGetWordWordRetWord0. The getters later call the
		// wrapped closure with (%, P) and take a domain word back.
		res.setField(2, "UnivariateIntegralFactorizer", invokeClosWord(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")), invokeWordClosInt(Clos.fromValue(Globals.getGlobal("rtDelayedInit!")), zfactorInitClos, 0)));

		res.setField(0, "AldorInteger", invokeWordClosInt(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), gcdintInitClos, 0));
    }

    private Fn addLevel0Fn = new Fn("C1_addLevel0") {
        public Value ocall(Env env, Value... args) {
	    Word p0_domain = Word.U.fromValue(args[0]);
	    Clos res = addLevel0(env, p0_domain);
	    return res;
        }
    };

    /**
     * Adds a constant name function and a fixed hash to the domain, then returns addLevel1 for the
     * next stage. The new Env has a null level, so it only adds a link; closures below it need one
     * extra parent() to reach the top record.
     */
    private Clos addLevel0(Env outerEnv, Word p0_domain) {
            Env env = outerEnv;
	    env = new Env(null, env);

	    Clos namefun = Clos.fromValue(Globals.getGlobal("rtConstNameFn"));
		invokeWordWordWord(Clos.fromValue(Globals.getGlobal("domainAddNameFn!")), p0_domain, invokeWordChars(namefun, "AldorInteger\000".toCharArray()));
		invokeWordWordInt(Clos.fromValue(Globals.getGlobal("domainAddHash!")), p0_domain, 857429164);

	    Clos addLevel1Clos = new Clos(env, addLevel1Fn);

	    return addLevel1Clos; 
    }

    private Fn addLevel1Fn = new Fn("C2_addLevel1") {
        public Value ocall(Env env, Value... args) {
	    Word p0_domain = Word.U.fromValue(args[0]);
	    Word p1_hashcode = Word.U.fromValue(args[1]);
	    Word res = addLevel1(env, p0_domain, p1_hashcode);
	    return res;
        }
    };

    private Word addLevel1(Env outerEnv2, Word p0_domain, Word p1_hashcode) {
	    int rootsSigHash = 0; 
	    int factorSigHash = 0; 
	    // outerEnv2 is addLevel0's empty level, so its parent is the top environment; res2 is
	    // therefore the top record.
	    Env outerEnv = outerEnv2.parent();
	    // Slots of the new level: 0 factor, 1 rationalRoots and 2 integerRoots getters, 3 the
	    // dispatch value %, 4 the hashcode.
	    Env env = new Env(new EnvRecord(addLevelFormat), outerEnv2);

	    EnvRecord res = env.level();
	    EnvRecord res2 = outerEnv.level();

	    Word tmpRes1 = invokeWordWord(Clos.fromValue(Globals.getGlobal("domainMakeDispatch")), p0_domain);
	    res.setField(3, "%", tmpRes1);

		// factorGetter reads the hashcode back from slot 4 when it builds the factor export hash.
		res.setField(4, "", Value.U.fromSInt(p1_hashcode.toSInt()));

	Clos integerRootsGetterFunc = new Clos(env, integerRootsGetterFn);
		res.setField(2, "integerRoots", integerRootsGetterFunc);

	Clos rationalRootsGetterFunc = new Clos(env, rationalRootsGetterFn);
		res.setField(1, "rationalRoots", rationalRootsGetterFunc);

	Clos factorGetterFunc = new Clos(env, factorGetterFn);
		res.setField(0, "factor", factorGetterFunc);


		// With h the stored hashcode: hashPart1 = combine(h, 161835414), hashPart2 =
		// combine(hashPart1, 51489085), hashPart3 = combine(32236, hashPart2).
		int hashPart1 = foamj.Math.hashCombine(res.getField(4, "").toSInt(), 161835414);
		int hashPart2 = foamj.Math.hashCombine(hashPart1, 51489085);
		int hashPart3 = foamj.Math.hashCombine(32236, hashPart2);

		// Both roots exports get this signature hash. factor below combines its own prefix on h,
		// combine(121588353, combine(h, 606866838)), with the same hashPart3.
		int rootsHash = foamj.Math.hashCombine(454252076, hashPart3);

		rootsSigHash = rootsHash;

		factorSigHash = foamj.Math.hashCombine(foamj.Math.hashCombine(121588353, foamj.Math.hashCombine(res.getField(4, "").toSInt(), 606866838)), hashPart3);



            // The three arrays start with null entries. They are registered with domainAddExports!
            // first and populated only after domainAddDefaults! has run.
            Record namesRec = new Record(recordFormat);
            Record typesRec = new Record(recordFormat);
            Record valuesRec = new Record(recordFormat);

	    Word[] names = new Word[3];
	    Word[] nsigs = new Word[3];
	    Word[] cons = new Word[3];

	    namesRec.setField(0, "size", Value.U.fromSInt(3));
	    namesRec.setField(1, "nsize", Value.U.fromSInt(3));
	    namesRec.setField(2, "values", Word.U.fromArray(names));
	    typesRec.setField(0, "size", Value.U.fromSInt(3));
	    typesRec.setField(1, "nsize", Value.U.fromSInt(3));
	    typesRec.setField(2, "values", Word.U.fromArray(nsigs));
	    valuesRec.setField(0, "size", Value.U.fromSInt(3));
	    valuesRec.setField(1, "nsize", Value.U.fromSInt(3));
	    valuesRec.setField(2, "values", Word.U.fromArray(cons));

	    invokeVoidWordRecords(Clos.fromValue(Globals.getGlobal("domainAddExports!")), p0_domain, namesRec, typesRec, valuesRec);

		// domainAddDefaults! gets the FactorizationRing initializer word from top slot 1, plus the
		// dispatch value made above.
		invokeWordWordWordWord(Clos.fromValue(Globals.getGlobal("domainAddDefaults!")), p0_domain, Word.U.fromValue(res2.getField(1, "FactorizationRing")), tmpRes1);

	    // the export arrays are shared with the records registered above
	    names[2] = Word.U.fromSInt(432805877);
	    nsigs[2] = Word.U.fromSInt(factorSigHash);
	    cons[2] = Word.U.fromClos(Clos.fromValue(res.getField(0, "factor")));

	    // Index order is integerRoots 0, rationalRoots 1, factor 2. Each name id is the one paired
	    // with that string in rtAddStrings, and cons holds the getter closure read back from this
	    // level's record.
	    names[0] = Word.U.fromSInt(886852337);
	    nsigs[0] = Word.U.fromSInt(rootsSigHash);
	    cons[0] = Word.U.fromClos(Clos.fromValue(res.getField(2, "integerRoots")));

	    names[1] = Word.U.fromSInt(42472646);
	    nsigs[1] = Word.U.fromSInt(rootsSigHash);
	    cons[1] = Word.U.fromClos(Clos.fromValue(res.getField(1, "rationalRoots"))); 

	    // Returns the same domain word it received, now carrying exports and defaults.
	    return p0_domain;
    }

    private Fn integerRootsGetterFn = new Fn("C3_integerRoots") {
        public Value ocall(Env env, Value... args) {
	    Word p0_P = Word.U.fromValue(args[0]);
	    Clos res = integerRootsGetter(env, p0_P);
	    return res;
        }
    };

    /**
     * Slots of the new level: 0 P, 1 the lazy integerRoots closure, 2 dom. env2 is addLevel1's
     * level, its parent is addLevel0's empty level, and outerEnv is the top level.
     */
    private Clos integerRootsGetter(Env levelEnv, Word p0_P) {
	    int exportHash = 0; 
            Env env2 = levelEnv;
            Env outerEnv2 = env2.parent();
	    Env outerEnv = outerEnv2.parent();
	    Env env = new Env(new EnvRecord(integerRootsFormat), env2);

	    EnvRecord res = env.level();
	    EnvRecord res2 = env2.level();
	    EnvRecord res3 = outerEnv.level();

		res.setField(0, "P", p0_P);

		// exportHash = combine(487717003, combine(32236, combine(domainHash!(P), 51489085))). This
		// has the same tail shape as hashPart3 in addLevel1, but it is built from P's domain hash.
		exportHash = foamj.Math.hashCombine(487717003, foamj.Math.hashCombine(32236, foamj.Math.hashCombine(invokeInt(Clos.fromValue(Globals.getGlobal("domainHash!")), Word.U.fromValue(res.getField(0, "P"))), 51489085)));

		// Calls the factorizer constructor from top slot 2 with this domain's % and P; the export
		// is looked up in the domain it returns.
		res.setField(2, "dom", invokeWordWordWord(Clos.fromValue(res3.getField(2, "UnivariateIntegralFactorizer")), Word.U.fromValue(res2.getField(3, "%")), Word.U.fromValue(res.getField(0, "P"))));

	    Clos delayedGetExport = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!"));

	    // The returned word is later called with no arguments by lazyGetter to produce the real
	    // export closure.
	    Word exportGetter = invokeWordWordIntInt(delayedGetExport, Word.U.fromValue(res.getField(2, "dom")), 886852337, exportHash);

	    // The lazy closure's environment hangs off the top level rather than this level, since it
	    // reads only its own three slots.
	    Clos tmpRes = lazyGetterMaker(outerEnv, exportGetter);

		res.setField(1, "integerRoots", tmpRes);

	    Clos integerRootsClos = new Clos(env, integerRootsFn);
	    

	    return integerRootsClos;
    }

    private Fn integerRootsFn = new Fn("C4_integerRoots") {
        public Value ocall(Env env, Value... args) {
	    Word p0_p = Word.U.fromValue(args[0]);
	    Clos res = integerRoots(env, p0_p);
	    return res;
        }
    };

    /**
     * Forwards p to the lazy closure in slot 1. After the first call that closure has been
     * rebound, so later calls reach the fetched export directly.
     */
    private Clos integerRoots(Env outerEnv, Word p0_p) {
            Env env = outerEnv;
	    EnvRecord res = env.level();
	    Clos res2 = (Clos) invokeWordWord(Clos.fromValue(res.getField(1, "integerRoots")), p0_p);
	    return res2;
    }

    private Fn rationalRootsGetterFn = new Fn("C5_rationalRoots") {
        public Value ocall(Env env, Value... args) {
	    Word p0_P = Word.U.fromValue(args[0]);
	    Clos res = rationalRootsGetter(env, p0_P);
	    return res;
        }
    };

    /**
     * Identical to integerRootsGetter except for the record format and export id 42472646. The
     * export hash uses the same formula, so for a given P both roots lookups use equal hashes.
     */
    private Clos rationalRootsGetter(Env levelEnv, Word p0_P) {
	    int exportHash = 0; 
            Env env2 = levelEnv;
            Env outerEnv2 = env2.parent();
	    Env outerEnv = outerEnv2.parent();
	    Env env = new Env(new EnvRecord(rationalRootsFormat), env2);

	    EnvRecord res = env.level();
	    EnvRecord res2 = env2.level();
	    EnvRecord res3 = outerEnv.level();

		res.setField(0, "P", p0_P);

		exportHash = foamj.Math.hashCombine(487717003, foamj.Math.hashCombine(32236, foamj.Math.hashCombine(invokeInt(Clos.fromValue(Globals.getGlobal("domainHash!")), Word.U.fromValue(res.getField(0, "P"))), 51489085)));

		res.setField(2, "dom", invokeWordWordWord(Clos.fromValue(res3.getField(2, "UnivariateIntegralFactorizer")), Word.U.fromValue(res2.getField(3, "%")), Word.U.fromValue(res.getField(0, "P"))));

	    Clos delayedGetExport = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!"));

	    Word exportGetter = invokeWordWordIntInt(delayedGetExport, Word.U.fromValue(res.getField(2, "dom")), 42472646, exportHash);

	    Clos tmpRes = lazyGetterMaker(outerEnv, exportGetter);

		res.setField(1, "rationalRoots", tmpRes);

	    Clos rationalRootsClos = new Clos(env, rationalRootsFn);
	    

	    return rationalRootsClos;
    }

    private Fn rationalRootsFn = new Fn("C6_rationalRoots") {
        public Value ocall(Env env, Value... args) {
	    Word p0_p = Word.U.fromValue(args[0]);
	    Clos res = rationalRoots(env, p0_p);
	    return res;
        }
    };

    private Clos rationalRoots(Env outerEnv, Word p0_p) {
            Env env = outerEnv;
	    EnvRecord res = env.level();
	    // The result is cast to Clos, so a non-closure export result throws ClassCastException.
	    Clos res2 = (Clos) invokeWordWord(Clos.fromValue(res.getField(1, "rationalRoots")), p0_p);
	    return res2;
    }
    

    private Fn factorGetterFn = new Fn("C7_factor") {
        public Value ocall(Env env, Value... args) {
	    Word p0_P = Word.U.fromValue(args[0]);
	    Clos res = factorGetter(env, p0_P);
	    return res;
        }
    };



    /**
     * Same level layout as the roots getters: 0 P, 1 factor, 2 dom.
     */
    private Clos factorGetter(Env levelEnv, Word p0_P) {
	    int exportHash = 0; 
            Env env2 = levelEnv;
            Env outerEnv2 = env2.parent();
	    Env outerEnv = outerEnv2.parent();
	    Env env = new Env(new EnvRecord(factorFormat), env2);

	    EnvRecord res = env.level();
	    EnvRecord res2 = env2.level();
	    EnvRecord res3 = outerEnv.level();

		res.setField(0, "P", p0_P);

                // With d = domainHash!(P) and h = addLevel1's slot 4, exportHash =
                // combine(combine(d, 162325184), combine(h, combine(32236, combine(d,
                // 51489085)))). domainHash! is called twice on P.
                int domHash = invokeInt(Clos.fromValue(Globals.getGlobal("domainHash!")), Word.U.fromValue(res.getField(0, "P")));
		exportHash = foamj.Math.hashCombine(domHash, 162325184);

		exportHash = foamj.Math.hashCombine(exportHash, foamj.Math.hashCombine(res2.getField(4, "").toSInt(), foamj.Math.hashCombine(32236, foamj.Math.hashCombine(invokeInt(Clos.fromValue(Globals.getGlobal("domainHash!")), Word.U.fromValue(res.getField(0, "P"))), 51489085))));

		res.setField(2, "dom", invokeWordWordWord(Clos.fromValue(res3.getField(2, "UnivariateIntegralFactorizer")), Word.U.fromValue(res2.getField(3, "%")), Word.U.fromValue(res.getField(0, "P"))));

	    Clos delayedGetExport = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!"));

	    Word exportGetter = invokeWordWordIntInt(delayedGetExport, Word.U.fromValue(res.getField(2, "dom")), 432805877, exportHash);

		// Unlike the roots getters, factor is not wrapped by lazyGetterMaker; stdGetWordRetNOp2
		// turns the getter word into a closure whose result factor reads as a multi-value record.
		res.setField(1, "factor", invokeClosWord(Clos.fromValue(Globals.getGlobal("stdGetWordRetNOp2")), exportGetter));

	    Clos factorClos = new Clos(env, factorFn);
	    

	    return factorClos;
    }

    private Fn factorFn = new Fn("C8_factor") {
        public Value ocall(Env env, Value... args) {
	    Word p0_p = Word.U.fromValue(args[0]);
	    MultiRecord res = factor(env, p0_p);
	    return res;
        }
    };

    /**
     * Calls the stored factor closure and repacks its two results into a fresh pairFormat record,
     * so the callee's own MultiRecord is never returned.
     */
    private MultiRecord factor(Env outerEnv, Word p0_p) {
	    Word arg1 = null;
	    Word arg2 = null;

            Env env2 = outerEnv;
	    EnvRecord res2 = env2.level();

	    MultiRecord multiTmp = invokeMulti(Clos.fromValue(res2.getField(1, "factor")), p0_p);
	    arg1 = Word.U.fromValue(multiTmp.getField(0, ""));
	    arg2 = Word.U.fromValue(multiTmp.getField(1, ""));

            MultiRecord res = new MultiRecord(pairFormat);
            res.setField(0, "", arg1);
            res.setField(1, "", arg2);
            return res;
    }

    private Fn extendFn = new Fn("C9_extend0") {
        public Value ocall(Env env, Value... args) {
	    Word p0_domain = Word.U.fromValue(args[0]);
	    Clos res = extend(env, p0_domain);
	    return res;
        }
    };


    /**
     * Fills the extend domain with two parts: index 0 is the domain made by domainMake, and index
     * 1 is the AldorInteger initializer word from top slot 0. Returns null as the Clos result.
     */
    private Clos extend(Env outerEnv, Word p0_domain) {
            Env env = outerEnv;
	    EnvRecord res = env.level();

            Record partsRec = new Record(recordFormat);

	    Word[] cons = new Word[2];

		cons[1] = Word.U.fromValue(res.getField(0, "AldorInteger"));

	    cons[0] = Word.U.fromValue(Globals.getGlobal("sit_zfring_AldorInteger_237895963"));

	    partsRec.setField(0, "size", Value.U.fromSInt(2));
	    partsRec.setField(1, "nsize", Value.U.fromSInt(2));
	    partsRec.setField(2, "values", Word.U.fromArray(cons));

	    invokeWordWordRecord(Clos.fromValue(Globals.getGlobal("extendFill!")), p0_domain, partsRec);

	    return null;
    }

    private Fn lazyGetterMakerFn = new Fn("C10_lazyFnGetter") {
        public Value ocall(Env env, Value... args) {
	    Word p0_init = Word.U.fromValue(args[0]);
	    Clos res = lazyGetterMaker(env, p0_init);
	    return res;
        }
    };
   
    /**
     * Builds a three-slot level (0 getter, 1 flag, 2 self) and returns the self closure, whose
     * program is lazyGetter. The env's info word holds a second closure over the same level,
     * lazyGetterInit, which does the same rebinding without making a call.
     */
    private Clos lazyGetterMaker(Env outerEnv, Word p0_init) {
            Env env = outerEnv;
	    env = new Env(new EnvRecord(lazyFormat), env);


	    EnvRecord res = env.level();
	    // The cast requires the word from rtDelayedGetExport! to be a Clos; any other word throws
	    // ClassCastException here.
	    res.setField(0, "getter", (Clos) p0_init);

	    res.setField(1, "flag", Value.U.fromBool(false));

	    Clos lazyGetterFnClos = new Clos(env, lazyGetterFn);

	    res.setField(2, "self", lazyGetterFnClos);

	    Clos lazyGetterInitFnClos = new Clos(env, lazyGetterInitFn);
	    Word lazyGetterInitFnWord = Word.U.fromClos(lazyGetterInitFnClos);

	    env.setInfo(lazyGetterInitFnWord);

	    Clos resClos = Clos.fromValue(res.getField(2, "self"));
	    return resClos;
    }
    private static Format lazyFormat =
	new Format(3); // flag + getter + self

    private Fn lazyGetterFn = new Fn("C11_lazyGetter") {
        public Value ocall(Env env, Value... args) {
	    Word p0_a = Word.U.fromValue(args[0]);
	    Clos res = lazyGetter(env, p0_a);
	    return res;
        }
    };
   
    // On first use, fetches the real closure and rebinds "self" to it.
    private Clos lazyGetter(Env outerEnv, Word p0_a) {
	    // jumpFlag -1 is the entry state and 0 the call state, so the loop runs at most two
	    // passes. On the first call with flag false, the getter is invoked and the fetched
	    // closure's env and program are copied into self. The flag is then set and self is called,
	    // now running the fetched program with p0_a.
	    Clos tmpClos = null;
	    int jumpFlag = -1;
            Env env = outerEnv;
	    EnvRecord res = env.level();

	    while (true) {
		switch (jumpFlag) {
		case -1:
		    if (res.getField(1, "flag").toBool())
			jumpFlag = 0;
		    else {
			Clos prev = Clos.fromValue(res.getField(0, "getter"));
			tmpClos = (Clos) invokeWord(prev);
		        Clos target = Clos.fromValue(res.getField(2, "self"));
			// The env and program are copied into the existing self object instead of replacing
			// slot 2. Every reference already handed out therefore skips lazyGetter from then on.
			target.setEnv(tmpClos.getEnv());
		        target.setProg(tmpClos.getProg());
			res.setField(1, "flag", Value.U.fromBool(true));
			jumpFlag = 0;
		    }
		    break;
		case 0:
		    Clos targetFn = Clos.fromValue(res.getField(2, "self"));
		    Clos resClos = invokeClosWord(targetFn, p0_a);
		    return resClos;
		}
	    }
    }

    private Fn lazyGetterInitFn = new Fn("C12_lazyGetter2") {
        public Value ocall(Env env, Value... args) {
	    lazyGetterInit(env);
	    return null;
        }
    };

    /**
     * Performs the same rebinding as lazyGetter but returns without calling anything. It sets flag
     * before rebinding and afterwards clears the env info word that lazyGetterMaker set. If flag
     * is already true, it returns at once.
     */
    private void lazyGetterInit(final Env outerEnv) {
	    final Env env = outerEnv;
	    Clos tmpClos = null;
	    int jumpFlag = -1;
	    EnvRecord res = env.level();

	    while (true) {
		switch (jumpFlag) {
		case -1:
		    if (res.getField(1, "flag").toBool())
			jumpFlag = 0;
		    else {
			Clos prev = Clos.fromValue(res.getField(0, "getter"));
			tmpClos = (Clos) invokeWord(prev);
			res.setField(1, "flag", Value.U.fromBool(true));
		        Clos target = Clos.fromValue(res.getField(2, "self"));
			target.setEnv(tmpClos.getEnv());
		        target.setProg(tmpClos.getProg());
                        outerEnv.setInfo(null);
			jumpFlag = 0;
		    }
		    break;
		case 0:
		    return;
		}
	    }
    }

    private Fn zfactorInitFn = new Fn("C13_sit__zfactor_MINUS_init") {
        public Value ocall(Env env, Value... args) {
	    int p0_idx = args[0].toSInt();
	    Word res = zfactorInit(env, p0_idx);
	    return res;
        }
    };

    /**
     * The flag in top slot 3 is set before the loader runs, so a re-entrant call made during
     * loading reads the global instead of loading again. Every call returns the global's value as
     * it is after any loading.
     */
    private Word zfactorInit(Env outerEnv, int p0_idx) {
            Env env = outerEnv;
	    EnvRecord res = env.level();
	    int jumpFlag = -1;

		while (true) {
			switch (jumpFlag) {
			case -1:
			    if (res.getField(3, "").toBool())
				jumpFlag = 0;
			    else
			        {
			            res.setField(3, "", Value.U.fromBool(true));
				    invokeVoid(sit_zfactor_init);
			            jumpFlag = 0;
			        }
    		            break;
			case 0:
				Clos globRes = Clos.fromValue(Globals.getGlobal("sit_zfactor_UnivariateIntegralFactorizer_916705162"));	    
			        return Word.U.fromClos(globRes); 
			}
		}
    }

    private Fn fringInitFn = new Fn("C14_sit__fring_MINUS_init") {
        public Value ocall(Env env, Value... args) {
	    int p0_idx = args[0].toSInt();
	    Word res = fringInit(env, p0_idx);
	    return res;
        }
    };

    /**
     * Same pattern as zfactorInit, guarded by top slot 4 and returning the sit_fring global.
     */
    private Word fringInit(Env outerEnv, int p0_idx) {
            Env env = outerEnv;
	    EnvRecord res = env.level();
	    int jumpFlag = -1;

		while (true) {
			switch (jumpFlag) {
			case -1:
			    if (res.getField(4, "").toBool())
				jumpFlag = 0;
			    else
			        {
			            res.setField(4, "", Value.U.fromBool(true));
				    invokeVoid(sit_fring_init);
			            jumpFlag = 0;
			        }
    		            break;
			case 0:
			        return Word.U.fromValue(Globals.getGlobal("sit_fring_FactorizationRing_849330375")); 
			}
		}
    }

    private Fn gcdintInitFn = new Fn("C15_sit__gcdint_MINUS_init") {
        public Value ocall(Env env, Value... args) {
	    int p0_idx = args[0].toSInt();
	    Word res = gcdintInit(env, p0_idx);
	    return res;
        }
    };

    /**
     * Same pattern as zfactorInit, guarded by top slot 5 and returning the sit_gcdint global.
     */
    private Word gcdintInit(Env outerEnv, int p0_idx) {
            Env env = outerEnv;
	    EnvRecord res = env.level();
	    int jumpFlag = -1;

		while (true) {
			switch (jumpFlag) {
			case -1:
			    if (res.getField(5, "").toBool())
				jumpFlag = 0;
			    else
			        {
			            res.setField(5, "", Value.U.fromBool(true));
				    invokeVoid(sit_gcdint_init);
			            jumpFlag = 0;
			        }
    		            break;
			case 0:
			        return Word.U.fromValue(Globals.getGlobal("sit_gcdint_AldorInteger_173706757")); 
			}
		}
    }

    /**
     * Three slots, size, nsize and the values array, as filled by every Record built in this
     * class.
     */
    private static Format recordFormat = new Format(3);

    /**
     * Holds the two results that factor copies out of the callee's multi-value record.
     */
    private static Format pairFormat =
	new Format(2);

    private static Format integerRootsFormat =
	new Format(3);

    private static Format rationalRootsFormat =
	new Format(3);

    /**
     * Five slots of addLevel1's level: three getters, the dispatch value and the hashcode.
     */
    private static Format addLevelFormat =
	new Format(5);

    private static Format factorFormat =
	new Format(3);

    /**
     * Six slots of the top level: three lazy initializer words and three load flags.
     */
    private static Format topFormat =
	new Format(6);

    /**
     * Each invoke helper packs its arguments into a fresh Value array in parameter order, calls
     * the closure, and converts the result; the void helpers discard it.
     */
    private static Word invokeWord(Clos fn) {
	Value res = fn.call(new Value[] {} );
	return Word.U.fromValue(res);
    }


    private static Word invokeWordWordRecord(Clos fn, Word argWord, Record argRec) {
	Value res = fn.call(new Value[] { argWord, argRec } );
	return Word.U.fromValue(res);
    }

    /**
     * toMulti expects the callee to return a multi-value record; factor reads two fields from it.
     */
    private static MultiRecord invokeMulti(Clos fn, Word argWord) {
	Value res = fn.call(new Value[] { argWord } );
	return res.toMulti();
    }

    private static int invokeInt(Clos fn, Word argWord) {
	Value res = fn.call(new Value[] { argWord } );
	return res.toSInt();
    }

    private static Word invokeWordWordIntInt(Clos fn, Word argWord, int argInt1, int argInt2) {
	Value res = fn.call(new Value[] { argWord, Value.U.fromSInt(argInt1), Value.U.fromSInt(argInt2) } );
	return Word.U.fromValue(res);
    }

    private static Word invokeWordWord(Clos fn, Word argWord) {
	Value res = fn.call(new Value[] { argWord } );
	return Word.U.fromValue(res);
    }

    private static void invokeVoidWordRecords(Clos fn, Word argWord1, Record argRec1, Record argRec2, Record argRec3) {
	fn.call(new Value[] { argWord1, argRec1, argRec2, argRec3 } );
    }

    private static Word invokeWordWordWordWord(Clos fn, Word argWord1, Word argWord2, Word argWord3) {
	Value res = fn.call(new Value[] { argWord1, argWord2, argWord3 } );
	return Word.U.fromValue(res);
    }

    private static Word invokeWordChars(Clos fn, char[] argChars) {
	Value res = fn.call(new Value[] { Value.U.fromArray(argChars) } );
	return Word.U.fromValue(res);
    }

    private static Word invokeWordWordWord(Clos fn, Word argWord1, Word argWord2) {
	Value res = fn.call(new Value[] { argWord1, argWord2 } );
	return Word.U.fromValue(res);
    }

    private static Word invokeWordWordInt(Clos fn, Word argWord, int argInt) {
	Value res = fn.call(new Value[] { argWord, Value.U.fromSInt(argInt) } );
	return Word.U.fromValue(res);
    }

    private static void invokeVoid(Clos fn) {
	fn.call(new Value[] { } );
    }

    /**
     * The closure argument is passed as a plain Value, which is how domainMake and extendMake
     * receive their builders.
     */
    private static Word invokeWordClos(Clos fn, Clos argWord) {
	Value res = fn.call(new Value[] { argWord } );
	return Word.U.fromValue(res);
    }

    private static void invokeVoidWordWord(Clos fn, Word argWord1, Word argWord2) {
	fn.call(new Value[] { argWord1, argWord2 } );
    }

    private static Word invokeWordClosInt(Clos fn, Clos argWord, int argInt) {
	Value res = fn.call(new Value[] { argWord, Value.U.fromSInt(argInt) } );
	return Word.U.fromValue(res);
    }

    private static Clos invokeClosWord(Clos fn, Word argWord) {
	Value res = fn.call(new Value[] { argWord } );
	return Clos.fromValue(res);
    }


}
