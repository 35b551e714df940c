/*
 * Runs a self-test: the entry point builds a module environment, loads four dependency modules on
 * demand, pulls the tested value and assertion functions out of them into a 16-slot record, then
 * calls the test body. The module record is shared state: slots 12 to 15 are once-only load flags
 * read by the four loader functions, and the other slots hold imported values that the test body
 * reads by index. The test calls testAtom on 1 and on 2 and requires true results, then exercises
 * the equality, falsity and truth assertions. A failed inline truth check prints its message
 * through a stdout export and passes it to an error function.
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

import java.math.BigInteger;

import static foamj.Globals.getGlobal;

public class sit_idxatom_jtest implements FoamClass{

	/**
	 * Sixteen slots, one for each module-record index 0 to 15 written in runModuleInit; a new
	 * index there would need a larger format.
	 */
	private static Format FORMAT = new Format(16) ;

	/**
	 * Load closures: the first runs this module's own init, and the rest come from the context by
	 * module name; runtime_init is called directly, the others only through the flag-guarded
	 * loaders below.
	 */
	private Clos sit_idxatom_jtest_init ;
	private Clos runtime_init ;
	private Clos tst_assert_init ;
	private Clos alg_assert_init ;
	private Clos sit_logiccat_init ;
	private Clos sit_idxatom_init ;

	private FoamContext ctxt ;

	public sit_idxatom_jtest(FoamContext ctxt) {
		this.ctxt = ctxt ;

		// Created with a null environment; run hands that environment to moduleInit, where it
		// becomes the parent of the module environment.
		sit_idxatom_jtest_init = new Clos(null,moduleInit) ;
		runtime_init = ctxt.createLoadFn("runtime") ;
		tst_assert_init = ctxt.createLoadFn("tst_assert") ;
		alg_assert_init = ctxt.createLoadFn("alg_assert") ;
		sit_logiccat_init = ctxt.createLoadFn("sit_logiccat") ;
		sit_idxatom_init = ctxt.createLoadFn("sit_idxatom") ;
	}

	public void run() {
		sit_idxatom_jtest_init.getProg().ocall(sit_idxatom_jtest_init.getEnv()) ;
	}

	public static void main(String[] args) {
		FoamContext ctxt = new FoamContext() ;
		FoamClass instance = new sit_idxatom_jtest(ctxt) ;
		ctxt.startFoam(instance,args) ;
	}

	private Fn moduleInit = new Fn("C0_sit__idxatom__jtest") {
		public Value ocall(Env env,Value ...vals) {
			runModuleInit(env) ;
			return null ;
		}
	} ;

	/**
	 * Order matters here: later steps read slots back by index, so each slot must be set before
	 * the step that reads it.
	 */
	private void runModuleInit(Env parentEnv) {
		Clos t2, t3, t4, t5 ;
		t2 = t3 = t4 = t5 = null ;
		Env moduleEnv = new Env(new EnvRecord(FORMAT), parentEnv) ;
		EnvRecord moduleRec = moduleEnv.level() ;

		// Runs before any getGlobal lookup below.
		callVoid(runtime_init) ;


		// Registers this module's own global as the noOperation closure.
		Globals.setGlobal("sit_idxatom_jtest", Clos.fromValue(getGlobal("noOperation"))) ;

		// Callable loads.
		t3 = new Clos(moduleEnv,loadSitIdxAtomFn) ;
		t4 = new Clos(moduleEnv,sitLogicCatInitFn) ;
		t5 = new Clos(moduleEnv,tstAssertInitFn) ;
		// Each loader closure shares moduleEnv, so inside a loader env.level() is moduleRec, and
		// its flag slot is one of those cleared below.
		t2 = new Clos(moduleEnv,algAssertInitFn) ;

		// Test entry point.
		Globals.setGlobal("sit_idxatom_jtest_test_778822608", new Clos(moduleEnv,test)) ;

		// Loader flags.
		moduleRec.setField(12,"",Value.U.fromBool(false)) ;
		// Slots 12, 13, 14 and 15 are the flags of loadTstAssert, loadAlgAssert, loadSitLogicCat
		// and loadSitIdxAtom respectively; they are cleared here, before the loader closures are
		// handed to the init calls below.
		moduleRec.setField(13,"",Value.U.fromBool(false)) ;
		moduleRec.setField(14,"",Value.U.fromBool(false)) ;
		moduleRec.setField(15,"",Value.U.fromBool(false)) ;


		//
		// Initialised fields.
		//
		moduleRec.setField(1,"IndexedAtom",
				callWordCI(Clos.fromValue(getGlobal("rtLazyDomFrInit")),t3,0)
				);

		// Slot 0 comes from the delayed init that receives the sit_logiccat loader t4; slot 1 must
		// be filled first because slot 9 combines the two.
		moduleRec.setField(0,"LogicAtomTests",
				callClosW(Clos.fromValue(getGlobal("stdGetWordRetWord0")),
						callWordCI(Clos.fromValue(getGlobal("rtDelayedInit!")),t4,0))
				);

		// Slot 9 is the result of calling LogicAtomTests with IndexedAtom as its argument;
		// testAtom is fetched from this result, so slots 0 and 1 must already be set.
		moduleRec.setField(9,"dom",
				callWordW(Clos.fromValue(
							moduleRec.getField(0,"LogicAtomTests")),Word.U.fromValue(
								moduleRec.getField(1,"IndexedAtom")))
				);

		// rtDelayedGetExport! receives slot 9 and two fixed integers; stdGetWordRetWord0 turns its
		// result into the closure stored as testAtom, which runTest calls with one argument.
		moduleRec.setField(8,"testAtom",
				callClosW(Clos.fromValue(getGlobal("stdGetWordRetWord0")),
						callWordWII(Clos.fromValue(getGlobal("rtDelayedGetExport!")),Word.U.fromValue(
								moduleRec.getField(9,"dom")) , 130242457, 381860910))
				) ;
		moduleRec.setField(6,"GeneralAssert",
				callWordCI(Clos.fromValue(getGlobal("rtLazyDomFrInit")),t5,0)) ;

		// Slot 10 holds GeneralAssert itself, unlike slots 9 and 11, which hold the result of
		// applying a value to IndexedAtom.
		moduleRec.setField(10,"dom",
				Word.U.fromValue(
					moduleRec.getField(6,"GeneralAssert"))) ;

		// assertTrue and assertFalse are both fetched from slot 10 and share the second integer
		// 962982603, differing only in the first.
		moduleRec.setField(5,"assertTrue",
				callClosW(Clos.fromValue(getGlobal("stdGetWordRetNOp0")),
						callWordWII(Clos.fromValue(getGlobal("rtDelayedGetExport!")),Word.U.fromValue(
								moduleRec.getField(10,"dom")) , 794725964, 962982603)
					)
				) ;

		moduleRec.setField(2,"Assert",
				callClosW(Clos.fromValue(getGlobal("stdGetWordRetWord0")),
						callWordCI(Clos.fromValue(getGlobal("rtDelayedInit!")),t2,0)
						)
				) ;

		// Slot 11 applies Assert to IndexedAtom; assertNotEquals and assertEquals are both fetched
		// from it with the same second integer.
		moduleRec.setField(11,"dom",
				callWordW(Clos.fromValue(
							moduleRec.getField(2,"Assert"))
						, Word.U.fromValue(
							moduleRec.getField(1,"IndexedAtom")))
				) ;

		moduleRec.setField(4,"assertNotEquals",
				callClosW(Clos.fromValue(getGlobal("stdGetWordWordRetNOp0")),
						callWordWII(Clos.fromValue(getGlobal("rtDelayedGetExport!")),Word.U.fromValue(
								moduleRec.getField(11,"dom")), 5838677, 115917955)
					)
				) ;

		moduleRec.setField(3,"assertEquals",
				callClosW(Clos.fromValue(getGlobal("stdGetWordWordRetNOp0")),
						callWordWII(Clos.fromValue(getGlobal("rtDelayedGetExport!")),Word.U.fromValue(
								moduleRec.getField(11,"dom")), 1047984105, 115917955)
					)
				) ;

		moduleRec.setField(7,"assertFalse",
				callClosW(Clos.fromValue(getGlobal("stdGetWordRetNOp0")),
						callWordWII(Clos.fromValue(getGlobal("rtDelayedGetExport!")),Word.U.fromValue(
								moduleRec.getField(10,"dom")), 11512064, 962982603)
					)
				) ;
		// Calls the test through the global registered above; its closure environment is
		// moduleEnv, so runTest reads moduleRec.
		Clos.fromValue(getGlobal("sit_idxatom_jtest_test_778822608")).call() ;
	}

	private Fn test = new Fn("C1_test") {
		public Value ocall(Env env, Value ...vals) {
			runTest(env) ;
			return null ;
		}
	} ;

	/**
	 * Slots are read from env.level(), which is moduleRec when called through the registered
	 * closure. The switch on structuredFlow runs the steps in the order -1, 0, 2, 1; for example,
	 * with t7 = 2 the check passes and flow moves to 0.
	 */
	private void runTest(Env env) {
		Env t2, t3, t4;	// Assign-to-temporary cache.
		t2 = t3 = t4 = null ;
		boolean t5,t6 ;
		t5 = t6 = false ;
		BigInteger t7, t9 ;	// Pre-inited bignums.
		t7 = t9 = null ;

		EnvRecord testRec = env.level() ;

		t7 = BigInteger.valueOf(2) ;
		int structuredFlow = -1 ;
		label:
		while (true) {
			switch (structuredFlow) {
				case -1:
					// t7 is fixed at 2, so this check always passes; a non-positive value would
					// raise FoamException(102) before any assertion runs.
					if (foamj.Math.isPos(t7)) {	// Iff t7 > 0
						structuredFlow = 0 ;
						continue label ;
					} else {
						throw new FoamException(102) ;
					}
				case 0:
					// Inlined assertTrue(testAtom 1).
					Clos.fromValue(testRec.getField(5,"assertTrue")).getEnv().ensure() ;
					t2 = Clos.fromValue(testRec.getField(5,"assertTrue")).getEnv() ;
					t5 = (boolean)callWordW(Clos.fromValue(testRec.getField(8,"testAtom"))
							,Word.U.fromBInt(BigInteger.ONE)).toBool() ;
					if (t5) {
						structuredFlow = 2 ;
						continue label ;
					} else {
						// The fail closure is stored in slot 1 of the assertTrue environment; its
						// own environment is the one fail climbs two parents from to reach stdout
						// and error.
						t3 = Clos.fromValue(t2.level().getField(1,"fail")).getEnv() ;
						fail(t3, Word.U.fromArray("Failed.\0".toCharArray())) ;
					}
				case 2:
					// Inlined assertTrue(testAtom t7).
					Clos.fromValue(testRec.getField(5,"assertTrue")).getEnv().ensure() ;
					t2 = Clos.fromValue(testRec.getField(5,"assertTrue")).getEnv() ;
					t6 = (boolean)callWordW(Clos.fromValue(testRec.getField(8,"testAtom")),Word.U.fromBInt(t7)).toBool() ;
					if (t6) {
						structuredFlow = 1 ;
						continue label ;
					} else {
						t4 = Clos.fromValue(t2.level().getField(1,"fail")).getEnv() ;
						fail(t4, Word.U.fromArray("Failed.\0".toCharArray())) ;
					}
				case 1:
					// With t7 = 2, the four checks are 1 differs from 2, 1 equals 1,
					// assertFalse(false) and assertTrue(isNeg(-1)), each made through its stored
					// closure and not inlined.
					callVoidWW(Clos.fromValue(testRec.getField(4,"assertNotEquals")), Word.U.fromBInt(BigInteger.ONE), Word.U.fromBInt(t7)) ;
					callVoidWW(Clos.fromValue(testRec.getField(3,"assertEquals")), Word.U.fromBInt(BigInteger.ONE), Word.U.fromBInt(BigInteger.ONE)) ;
					callVoidW(Clos.fromValue(testRec.getField(7,"assertFalse")), Word.U.fromBool(false)) ;
					t9 = BigInteger.valueOf(-1) ;
					callVoidW(Clos.fromValue(testRec.getField(5,"assertTrue")), Word.U.fromBool(foamj.Math.isNeg(t9))) ; 
					return ;					
			}
		}
	}
	
	
	
    	private Fn tstAssertInitFn = new Fn("C2_tst__assert_MINUS_init") {
    		public Value ocall(Env env, Value ...vals) {
    			Word ret = loadTstAssert(env,vals[0].toSInt()) ;
    			return ret ;
    		}
    	} ;

    	/**
    	 * Runs the tst_assert load only on the first call: while slot 12 is false it is set to
    	 * true before the load, then control falls into case 0 and returns the GeneralAssert
    	 * global; later calls jump straight to case 0.
    	 */
    	private Word loadTstAssert(Env env, int idx) {
    		EnvRecord rec = env.level() ;
    		int flow = -1 ;

    		label:
    		while (true) {
    			switch (flow) {
    				case -1:
    					if (rec.getField(12, "" /* Empty index */).toBool()) {
    						flow = 0 ;
    						continue label ;
    					} else {
    						// Flag field = true.
    						rec.setField(12,"",Value.U.fromBool(true)) ;

    						// Call load.
    						callVoid(tst_assert_init) ;
    					}
    				case 0:
    					return Word.U.fromValue(getGlobal("tst_assert_GeneralAssert_056298193")) ;
    			}
    		}	
    	}

    	private Fn algAssertInitFn = new Fn("C3_alg__assert_MINUS_init") {
    		public Value ocall(Env env, Value ...vals) {
    			Word ret = loadAlgAssert(env,vals[0].toSInt()) ;
    			return ret ;
    		}
    	} ;

    	/**
    	 * Same pattern as loadTstAssert, with flag slot 13 and the alg_assert load, returning the
    	 * Assert global as a closure word.
    	 */
    	private Word loadAlgAssert(Env env, int idx) {
    		EnvRecord rec = env.level() ;
    		int flow = -1 ;

    		label:
    		while (true) {
    			switch (flow) {
    				case -1:
    					if (rec.getField(13, "" /* Empty index */).toBool()) {
    						flow = 0 ;
    						continue label ;
    					} else {
    						// Flag field = true.
    						rec.setField(13,"",Value.U.fromBool(true)) ;

    						// Call load.
    						callVoid(alg_assert_init) ;
    					}
    				case 0:
    					return Word.U.fromClos(Clos.fromValue(getGlobal("alg_assert_Assert_130437500"))) ;
    			}
    		}	
    	}

    	private Fn sitLogicCatInitFn = new Fn("C4_sit__logiccat_MINUS_init") {
    		public Value ocall(Env env, Value ...vals) {
    			Word ret = loadSitLogicCat(env,vals[0].toSInt()) ;
    			return ret ;
    		}
    	} ;

    	/**
    	 * Same pattern with flag slot 14 and the sit_logiccat load, returning the LogicAtomTests
    	 * global as a closure word.
    	 */
    	private Word loadSitLogicCat(Env env, int idx) {
    		EnvRecord rec = env.level() ;
    		int flow = -1 ;

    		label:
    		while (true) {
    			switch (flow) {
    				case -1:
    					if (rec.getField(14, "" /* Empty index */).toBool()) {
    						flow = 0 ;
    						continue label ;
    					} else {
    						// Flag field = true.
    						rec.setField(14,"",Value.U.fromBool(true)) ;

    						// Call load.
    						callVoid(sit_logiccat_init) ;
    					}
    				case 0:
    					return Word.U.fromClos(Clos.fromValue(getGlobal("sit_logiccat_LogicAtomTests_007763209"))) ;
    			}
    		}	
    	}

    	private Fn loadSitIdxAtomFn = new Fn("C5_sit__idxatom_MINUS_init") {
    		public Value ocall(Env env, Value ...vals) {
    			Word ret = loadSitIdxAtom(env,vals[0].toSInt()) ;
    			return ret ;
    		}
    	} ;

    	/**
    	 * Same pattern with flag slot 15 and the sit_idxatom load, returning the IndexedAtom
    	 * global.
    	 */
    	private Word loadSitIdxAtom(Env env, int idx) {
    		EnvRecord rec = env.level() ;
    		int flow = -1 ;

    		label:
    		while (true) {
    			switch (flow) {
    				case -1:
    					if (rec.getField(15, "" /* Empty index */).toBool()) {
    						flow = 0 ;
    						continue label ;
    					} else {
    						// Flag field = true.
    						rec.setField(15,"",Value.U.fromBool(true)) ;

    						// Call load.
    						callVoid(sit_idxatom_init) ;
    					}
    				case 0:
    					return Word.U.fromValue(getGlobal("sit_idxatom_IndexedAtom_989286612")) ;
    			}
    		}	
    	}


    	// Fail function.
    	private Fn failFn = new Fn("C6_fail") {
    		public Value ocall(Env env, Value ...vals) {
    			Word ret = fail(env,Word.U.fromValue(vals[0])) ;
    			return ret ;
    		}
    	} ;

    	// Writes the NUL-terminated string s and a newline to stdout, then calls error(s).
    	private Word fail(Env env,Word s) {
    		// Loop counters and string position.
    			int t9, position, limit, counter ;
    			t9 = position = limit = counter = 0 ;
    		// End-of-string flag.
    			boolean t12 ;
    			t12 = false ;
    		// Current character.
    			char t13 ;
    			t13 = '\0' ;
    			Env t14 ;
    			t14 = null ;

    			EnvRecord record ;
    			// Two parents up from fail's environment is the level holding stdout at slot 9 and
    			// error at slot 11.
    			t14 = env.parent() ;
    			t14 = t14.parent() ;
    			record = t14.level() ;
    			// lazyForceImport turns the stdout slot into a record whose slot 0 is the write
    			// closure used for every character and the final newline.
    			Record t15 = (Record)callWordW(Clos.fromValue(getGlobal("lazyForceImport")),Word.U.fromValue(record.getField(9,"stdout"))) ;

    			// Flow control variable.
    			int structuredFlow = -1 ;

    			// Where to continue after a character has been written.
    			int variableCopy = 0 ;

    			label:
    			while (true) {
    				// Starting from -1, only states -1, 7, 8 and 0 run: -1 zeroes counter, 7 sets
    				// position to counter and breaks out to read a character, and after a write
    				// variableCopy 5 leads to 8, which increments counter and returns to 7.
    				switch (structuredFlow) {
    					case -1:
    					case 1:
    						counter = 0 ;
    					case 7:
    						variableCopy = 5 ;
    						position = counter ;
    						break ;
    					case 3:
    						if (++counter <= limit) {
    							structuredFlow = 9 ;
    							continue label ;
    						} 
    					// Reached on the terminating NUL: writes a newline, hands the whole string
    					// to error, then returns null.
    					case 0:
    						// Write newline.
    						callVoidW(Clos.fromValue(t15.getField(0,"write")),Word.U.fromChar((char)10)) ;

    						// Call error fn.
    						callWordW(Clos.fromValue(record.getField(11,"error")),s) ;
    						return null ;
    					case 2:
    						break ;
    					case 4:
    						if (limit <= ++counter) {
    							structuredFlow = 10 ;
    							continue label ;
    						}
    						structuredFlow = 0 ;
    						continue label ;
    					case 5:
    						counter++ ;
    						variableCopy = 3 ;
    						position = counter ;
    						structuredFlow = 2 ;
    						continue label ;
    					case 6:
    						if (++counter <= limit) {
    							structuredFlow = 11 ;
    							continue label ;
    						}
    						structuredFlow = 0 ;
    						continue label ;
    					case 8:
    						counter++ ;
    						structuredFlow = 7 ;
    						continue label ;
    					case 9:
    						variableCopy = 1 ;
    						position = counter ;
    						structuredFlow = 2 ;
    						continue label ;
    					case 10:
    						variableCopy = 2 ;
    						position = counter ;
    						structuredFlow = 2 ;
    						continue label ;
    					case 11:
    						variableCopy = 4 ;
    						position = counter ;
    						structuredFlow = 2 ;
    						continue label ;
    					default:
    						continue label ;
    				}
    				// Reading stops only at a NUL, so s must contain one within its array. For
    				// "Failed.\0", positions 0 to 6 write F, a, i, l, e, d and '.', and position 7
    				// sends flow to case 0.
    				t13 = ((char[])Word.U.toArray(s))[position] ;
    				t9 = t13 ;
    				t12 = t9 == 0 ;
    				if (t12) {
    					structuredFlow = 0 ;
    					continue label ;
    				}
    				callVoidW(Clos.fromValue(t15.getField(0,"write")),Word.U.fromChar(t13)) ;
    				// variableCopy records which state follows a write; on the path taken it is
    				// always 5, which selects state 8.
    				switch (variableCopy) {
    					case 0:
    						structuredFlow = 1 ;
    						continue label ;
    					case 1:
    						structuredFlow = 3 ;
    						continue label ;
    					case 2:
    						structuredFlow = 4 ;
    						continue label ;
    					case 3:
    						structuredFlow = 5 ;
    						continue label ;
    					case 4:
    						structuredFlow = 6 ;
    						continue label ;
    					case 5:
    						structuredFlow = 8 ;
    						continue label ;
    					default:
    						continue label ;
    				}
    			}
    	}

  




	// Call utilities for each such.
	private static void callVoidWW(Clos fn, Word arg, Word arg2) {
		fn.call(arg,arg2) ;
	}
	private static void callVoidW(Clos fn, Word arg) {
		fn.call(arg) ;
	}
	private static void callVoid(Clos fn) {
		fn.call() ;
	}
	/**
	 * Boxes the int with Value.U.fromSInt and converts the result with Word.U.fromValue;
	 * callWordWII below does the same with two ints.
	 */
	private static Word callWordCI(Clos fn, Clos arg, int arg2) {
		Value result = fn.call(arg,Value.U.fromSInt(arg2)) ;
		return Word.U.fromValue(result);
	}
	/**
	 * Converts the call result to a closure, which is how the results of the stdGet wrappers
	 * become callable record slots.
	 */
	private static Clos callClosW(Clos fn, Word arg) {
		Value result = fn.call(arg) ;
		return Clos.fromValue(result);
	}
	private static Word callWordW(Clos fn, Word arg) {
		Value result = fn.call(arg) ;
		return Word.U.fromValue(result);
	}
	private static Word callWordWII(Clos fn, Word arg, int arg2, int arg3) {
		Value result = fn.call(arg,Value.U.fromSInt(arg2),Value.U.fromSInt(arg3)) ;
		return Word.U.fromValue(result);
	}



}
