/*
 * Sets four prime-related globals, whose domains and tables come from two other files that are
 * loaded when first needed. runSitPrimgen fills a ten-slot frame. Slots 8 and 9 are load flags,
 * slots 7 down to 2 hold words built from primesInitFn with indices 0 to 5, and slots 1 and 0 hold
 * closures built from prmtablInitFn. Each global is the result of calling one of those table
 * closures on one or two of the words. primesInit and prmtablInit reach the same frame through the
 * env they capture, so once a flag is set, every later call sees it.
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
import foamj.Value;
import foamj.Word;

public class sit_primgen implements FoamClass {
//---------------------------------------------------------------------------
// Static data and types
//---------------------------------------------------------------------------

    /* environment formats */
    private static Format FORMAT_FRAME = new Format(10);

//---------------------------------------------------------------------------
// Instance data
//---------------------------------------------------------------------------

    private Clos sit_primgen_init;       /* init function - outer env of file */

    /* source loaded files */
    private Clos runtime_init;
    /**
     * Load functions for the two files whose globals primesInit and prmtablInit return. Each is
     * called only from its method, after the matching flag is set.
     */
    private Clos sit_primes_init;
    private Clos sit_prmtabl_init;

    private FoamContext ctxt;

//---------------------------------------------------------------------------
// Public interface
//---------------------------------------------------------------------------

    public sit_primgen(FoamContext ctxt)
    {
        this.ctxt = ctxt;
        sit_primgen_init = new Clos(null, sitPrimgenBody);

        runtime_init = ctxt.createLoadFn("runtime");
        sit_primes_init = ctxt.createLoadFn("sit_primes");
        sit_prmtabl_init = ctxt.createLoadFn("sit_prmtabl");
    }

    /**
     * Calls the init closure's program on its environment. Each call builds a fresh frame with
     * both load flags false, so a later run can load sit_primes and sit_prmtabl again.
     */
    public void run()
    {
        sit_primgen_init.getProg().ocall(sit_primgen_init.getEnv());
    }

    private Fn sitPrimgenBody = new Fn("C0_sit__primgen") {
            public Value ocall(Env env, Value v[]) {
                runSitPrimgen(env);
                return null;
            }
        };
    private void runSitPrimgen(Env outerEnv)
    {
        Clos primesInitFn = null;
        Clos prmtablInitFn = null;
        // Frame shared by the two init closures built below; they read and write the load flags
        // through it.
        Env env = new Env(new EnvRecord(FORMAT_FRAME), outerEnv);
        EnvRecord frame = env.level();
        ccall_Xx(runtime_init);
        
        Globals.setGlobal("sit_primgen",
                          Clos.fromValue(Globals.getGlobal("noOperation")));

        // Both closures capture env, so primesInit and prmtablInit reach this frame's slots
        // through outerEnv.level().
        primesInitFn = new Clos(env, primesInitBody);
        prmtablInitFn = new Clos(env, prmtablInitBody);

        // "already loaded" flags
        frame.setField(/*primesLoaded*/8, "", Value.U.fromBool(false));
        // Both flags are cleared before the first rtLazyDomFrInit or rtDelayedInit! call, since
        // those calls receive the closures that read these slots.
        frame.setField(/*prmtablLoaded*/9, "", Value.U.fromBool(false));

        // local vars
        frame.setField(/*PrimesSmall*/7, "PrimesSmall",
                       ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")),
                                 primesInitFn,
                                 0
                                 ));

        // Index 0 makes prmtablInit return FixedPrimes. The closure stored in slot 1 is later
        // called with a single word.
        frame.setField(/*FixedPrimes_prmtabl*/1, "FixedPrimes",
                       ccall_CxW(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")),
                                 ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtDelayedInit!")),
                                           prmtablInitFn,
                                           0
                                           )));

        
        // Calls the FixedPrimes closure from slot 1 on the PrimesSmall word from slot 7, so both
        // slots must already be filled.
        Globals.setGlobal("sit_primgen_SmallPrimes_283632075",
                          ccall_WxW(Clos.fromValue(frame.getField(/*FixedPrimes_prmtabl*/1, "FixedPrimes")),
                                           Word.U.fromValue(frame.getField(/*PrimesSmall*/7, "PrimesSmall"))));

        // Index 1 makes primesInit return Primes13. Trace: case 0 (1 != 5), case 1 (1 != 4), case
        // 2 (1 != 3), case 3 (1 != 2), and case 4 matches.
        frame.setField(/*Primes13_primes*/6, "Primes13",
                       ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")),
                                 primesInitFn,
                                 1
                                 ));

        // Index 2 makes primesInit return Primes27 at case 3.
        frame.setField(/*Primes27_primes*/4, "Primes27",
                       ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")),
                                 primesInitFn,
                                 2
                                 ));
        
        // Index 1 makes prmtablInit return FixedPrimes2 at case 0. The closure in slot 0 is called
        // with two words in each use below.
        frame.setField(/*FixedPrimes2_prmtabl*/0, "FixedPrimes2",
                       ccall_CxW(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")),
                                 ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtDelayedInit!")),
                                           prmtablInitFn,
                                           1
                                           )));

        
        // Calls FixedPrimes2 on Primes13 and Primes27.
        Globals.setGlobal("sit_primgen_LazyHalfWordSizePrimes_283632075",
                          ccall_WxWW(Clos.fromValue(frame.getField(/*FixedPrimes2_prmtabl*/0, "FixedPrimes2")),
                                           Word.U.fromValue(frame.getField(/*Primes13_primes*/6, "Primes13")),
                                           Word.U.fromValue(frame.getField(/*Primes27_primes*/4, "Primes27"))));

                        

        // Index 3 makes primesInit return Primes15 at case 2.
        frame.setField(/*Primes15_primes*/5, "Primes15",
                       ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")),
                                 primesInitFn,
                                 3
                                 ));

        // Index 4 makes primesInit return Primes31 at case 1.
        frame.setField(/*Primes31_primes*/3, "Primes31",
                       ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")),
                                 primesInitFn,
                                 4
                                 ));
        
        // Calls FixedPrimes2 on Primes15 and Primes31; slot 3 is read again for WordSizePrimes.
        Globals.setGlobal("sit_primgen_HalfWordSizePrimes_283632075",
                          ccall_WxWW(Clos.fromValue(frame.getField(/*FixedPrimes2_prmtabl*/0, "FixedPrimes2")),
                                           Word.U.fromValue(frame.getField(/*Primes15_primes*/5, "Primes15")),
                                           Word.U.fromValue(frame.getField(/*Primes31_primes*/3, "Primes31"))));

        // Index 5 makes primesInit return Primes63 at case 0, the first check.
        frame.setField(/*Primes63_primes*/2, "Primes63",
                       ccall_WxCI(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")),
                                 primesInitFn,
                                 5
                                 ));
        
        // Calls FixedPrimes2 on Primes31 and Primes63.
        Globals.setGlobal("sit_primgen_WordSizePrimes_283632075",
                          ccall_WxWW(Clos.fromValue(frame.getField(/*FixedPrimes2_prmtabl*/0, "FixedPrimes2")),
                                           Word.U.fromValue(frame.getField(/*Primes31_primes*/3, "Primes31")),
                                           Word.U.fromValue(frame.getField(/*Primes63_primes*/2, "Primes63"))));
    }


    /**
     * Reads the index from v[0] as a signed int and returns primesInit's word as the closure's
     * result.
     */
    private Fn primesInitBody =
    new Fn("C1_sit__primes_MINUS_init"){
	public Value ocall(Env outerEnv, Value v[]) {
	    Word ret = primesInit(outerEnv, v[0].toSInt());
	    return ret;
	}
    };

    // loads sit_primes once, then returns the prime domain selected by idx
    private Word primesInit(Env outerEnv, int idx)
    {
        // Jump loop: each case either returns or sets target and breaks out of the switch, and the
        // for loop re-enters the switch at the new case. Case -1 has no break after loading, so it
        // falls into case 0. The flag is set before sit_primes_init runs, so a nested call made
        // during that load skips loading. Index 0, or any index outside 1 to 5, fails every check
        // and returns PrimesSmall from case 5.
        EnvRecord frame = outerEnv.level();
        for (int target = -1; ;) {
            switch (target) {
            case -1:
                // Already loaded: jump straight to the index checks.
                if (frame.getField(/*primesLoaded*/8, "").toBool()) {
                    target = 0;
                    break;
                }

                frame.setField(/*primesLoaded*/8, "", Value.U.fromBool(true));
                ccall_Xx(sit_primes_init);
                
            case 0:
                if (idx != 5) {
                    target = 1;
                    break;
                }
                return Word.U.fromValue(Globals.getGlobal("sit_primes_Primes63_964358886"));

            case 1:
                if (idx != 4) {
                    target = 2;
                    break;
                }
                return Word.U.fromValue(Globals.getGlobal("sit_primes_Primes31_964358886"));

            case 2:
                if (idx != 3) {
                    target = 3;
                    break;
                }
                return Word.U.fromValue(Globals.getGlobal("sit_primes_Primes15_964358886"));

            case 3:
                if (idx != 2) {
                    target = 4;
                    break;
                }
                return Word.U.fromValue(Globals.getGlobal("sit_primes_Primes27_964358886"));

            case 4:
                if (idx != 1) {
                    target = 5;
                    break;
                }
                return Word.U.fromValue(Globals.getGlobal("sit_primes_Primes13_964358886"));
                
            case 5:
                return Word.U.fromValue(Globals.getGlobal("sit_primes_PrimesSmall_891186662"));
            }
        }
    }
    
    /**
     * Same adapter as primesInitBody, but for prmtablInit.
     */
    private Fn prmtablInitBody =
    new Fn("C2_sit__prmtabl_MINUS_init"){
	public Value ocall(Env outerEnv, Value v[]) {
	    Word ret = prmtablInit(outerEnv, v[0].toSInt());
	    return ret;
	}
    };
    
    // loads sit_prmtabl once, then returns the prime table selected by idx
    private Word prmtablInit(Env outerEnv, int idx)
    {
        // Same jump loop as primesInit, over the flag in slot 9. Index 1 returns FixedPrimes2 from
        // case 0, and every other index, 0 included, falls to case 1 and returns FixedPrimes. Both
        // results are closures wrapped as words.
        EnvRecord frame = outerEnv.level();
        for (int target = -1; ;) {
            switch (target) {
            case -1:
                if (frame.getField(/*prmtablLoaded*/9, "").toBool()) {
                    target = 0;
                    break;
                }

                frame.setField(/*prmtablLoaded*/9, "", Value.U.fromBool(true));
                ccall_Xx(sit_prmtabl_init);
                
            case 0:
                if (idx != 1) {
                    target = 1;
                    break;
                }
                return Word.U.fromClos(Clos.fromValue(Globals.getGlobal("sit_prmtabl_FixedPrimes2_893581952")));

            case 1:
                return Word.U.fromClos(Clos.fromValue(Globals.getGlobal("sit_prmtabl_FixedPrimes_820218261")));
            }
        }
    }
    
    /**
     * Each helper packs its arguments into a Value array in order, calls the closure, and converts
     * the result to the declared type; ccall_Xx passes no arguments and drops the result.
     */
    private static void ccall_Xx(Clos x) {x.call(new Value[0]);}
    private static Word ccall_WxCI(Clos x, Clos y, int z) {return Word.U.fromValue(x.call(new Value[]{y, Value.U.fromSInt(z)}));}
    private static Clos ccall_CxW(Clos x, Word y) {return Clos.fromValue(x.call(new Value[]{y}));}
    private static Word ccall_WxW(Clos x, Word y) {return Word.U.fromValue(x.call(new Value[]{y}));}
    private static Word ccall_WxWW(Clos x, Word y, Word z) {return Word.U.fromValue(x.call(new Value[]{y, z}));}
}
