/*
 * Registers the ModularComputation category with the runtime and fills in its per-domain contents
 * when asked. run() executes initBody, which runs the runtime loader, registers the name "combine"
 * through rtAddStrings, wraps the sit_chrem and alg_cansimp loaders in load-once closures over a
 * shared four-slot record, and stores a categoryMake result in a global. The closure given to
 * categoryMake runs modularComputation for a domain. That method exports the domain itself and, if
 * domainTestExport! checks pass, up to two combine closures. Both closures forward to the
 * ChineseRemaindering domain's combine exports through self-rebinding lazy getters. The ccall_
 * helpers at the end pack arguments into Value arrays for every closure call.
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

public class alg_modcmp implements FoamClass {

    /**
     * Three-slot layout for array records: 0 size, 1 nsize, 2 values; every array handed to the
     * runtime here is wrapped this way.
     */
    private static Format ARRAY_FORMAT = new Format(3);

    /**
     * Per-domain record of modularComputation: 0 the domain "%", 1 and 2 combine getters over the
     * domain's own exports, 3 its domainHash!, 4 and 6 combine getters on the ChineseRemaindering
     * domain, 5 that domain.
     */
    private static Format MODULAR_ENV_FORMAT = new Format(7);
    /**
     * Slots of one lazy getter's record: 0 the getter that produces the target, 1 the resolved
     * flag, 2 the self closure that gets rebound.
     */
    private static Format LAZY_ENV_FORMAT = new Format(3);
    /**
     * Slots of initBody's record, which every closure built over env1 shares: 0
     * ChineseRemaindering, 1 CanonicalSimplification, 2 and 3 the load-once flags of sitChremInit
     * and cansimpInit.
     */
    private static Format INIT_ENV_FORMAT = new Format(4);

    /**
     * Entry closure with a null environment; run() calls its program, which is initFn.
     */
    private Clos alg_modcmp_init;
    private Clos runtime_init;
    private Clos sit_chrem_init;
    private Clos alg_cansimp_init;
    private FoamContext ctxt;

    public alg_modcmp(FoamContext ctxt){
        this.ctxt = ctxt;
        alg_modcmp_init 
        	= new Clos(null, initFn);
        // runtime_init runs at the start of initBody; the other two loaders run only from
        // sitChremInit and cansimpInit, on first use.
        runtime_init 
        	= ctxt.createLoadFn("runtime");
        sit_chrem_init 
        	= ctxt.createLoadFn("sit_chrem");
        alg_cansimp_init
        	= ctxt.createLoadFn("alg_cansimp");
    }

    /**
     * Calls initFn with the entry closure's null environment; each call builds a fresh env1 and
     * sets the globals again.
     */
    public void run(){
        alg_modcmp_init.getProg().ocall(
            alg_modcmp_init.getEnv()
        );
    }

    private Fn initFn = new Fn("C0_alg__modcmp"){
        public Value ocall(Env env, Value ... vals){
            initBody(env);
            return null;
        }
    };

    private void initBody(Env env2){
        Clos closB = null, clos7C = null;
        // env1 layers the four-slot record over env2, and every closure created below captures
        // env1.
        EnvRecord env3 = new EnvRecord(INIT_ENV_FORMAT);
        Env env1 = new Env(env3, env2);
        EnvRecord r = env1.level();
        // The runtime loader runs before any Globals lookup in this method.
        ccall_Xx(
                runtime_init
            );
        // The module's own global is bound to the value of noOperation.
        Globals.setGlobal(
                "alg_modcmp", 
                Clos.fromValue(
                    Globals.getGlobal("noOperation")));
        // Both init closures capture env1, so they read and write slots 2 and 3 of the same record
        // as their loaded flags.
        closB = new Clos(env1, sitChremInitFn);
        clos7C = new Clos(env1, cansimpInitFn);
        // False means sit_chrem has not been loaded yet; sitChremInit sets it to true before
        // loading.
        r.setField(2, "",
            Value.U.fromBool(false)
        );
        // Same flag for alg_cansimp, set to true by cansimpInit.
        r.setField(3, "",
                Value.U.fromBool(false)
        );
        // One-entry arrays that pair the constant 393444028 with the name "combine"; the same
        // constant is the export name of both combine exports in modularComputation.
        Word[] auxArray = new Word[1];
        Word[] auxArray2 = new Word[1];
        auxArray[0] 
                  = Word.U.fromSInt(393444028);
        auxArray2[0] 
                     = Word.U.fromArray("combine\0".toCharArray());
        // Each array is wrapped in the size/nsize/values layout, here with size and nsize 1.
        Record auxRec = new Record(ARRAY_FORMAT);
        auxRec.setField(0, "size",
        		Value.U.fromSInt(1)
        );
        auxRec.setField(1, "nsize",
        		Value.U.fromSInt(1)
        );
        auxRec.setField(2, "values",
        		Word.U.fromArray(auxArray)
        );
        Record auxRec2 = new Record(ARRAY_FORMAT);
        auxRec2.setField(0, "size",
        		Value.U.fromSInt(1)
        );
        auxRec2.setField(1, "nsize",
        		Value.U.fromSInt(1)
        );
        auxRec2.setField(2, "values",
        		Word.U.fromArray(auxArray2)
        );
        // Passes the number array and the name array to rtAddStrings as two parallel one-element
        // arrays.
        ccall_XxWW(
            Clos.fromValue(
                Globals.getGlobal("rtAddStrings")), 
            Word.U.fromRec(auxRec), 
            Word.U.fromRec(auxRec2));
        // Slot 1 holds what rtLazyCatFrInit returns for clos7C; modularComputation later reads it
        // as the only parent.
        r.setField(1, "CanonicalSimplification",
            ccall_WxCI(Clos.fromValue(
                Globals.getGlobal("rtLazyCatFrInit")), 
            	clos7C,
            	0
            )
        );
        // Slot 0 holds the closure that stdGetWordRetWord0 returns when given rtDelayedInit!'s
        // result for closB; modularComputation applies it to a domain to fill slot 5.
        r.setField(0, "ChineseRemaindering",
            ccall_CxW(
                Clos.fromValue(
                    Globals.getGlobal("stdGetWordRetWord0")),
                ccall_WxCI(Clos.fromValue(
                       Globals.getGlobal("rtDelayedInit!")), 
                   closB, 
                   0)));
        // The closure over modularComputationFn captures env1, so modularComputation sees this
        // record as env.level(); 375253705 is also the type of export 0.
        Globals.setGlobal(
            "alg_modcmp_ModularComputation_032715237", 
            ccall_WxCCW(
                Clos.fromValue(
                    Globals.getGlobal("categoryMake")),
                    new Clos(env1, modularComputationFn), 
                    ccall_CxI(
                        Clos.fromValue(
                            Globals.getGlobal("rtConstSIntFn")),
                        375253705),
                    ccall_WxA(
                        Clos.fromValue(Globals.getGlobal("rtConstNameFn")), 
                		"ModularComputation\0".toCharArray())));
    }

    /**
     * Fills in the category for one domain: vals[0] (self) receives the exports and parents, and
     * vals[1] (stored as "%") is the domain they describe. All per-domain state lives in a fresh
     * envB, so each call gets its own combine slots.
     */
    private void modularComputation(Env env, Word self, Word dom){
        Record parentsRec = null;
        int mip = 0, ip = 0, H1 = 0, H2 = 0;
        Word W1 = null;
        Clos closA1 = null, clos9 = null;
        // Fresh record per call, so the combine closures built below read slots 4 and 6 of this
        // call's record only.
        Env envB = new Env(new EnvRecord(MODULAR_ENV_FORMAT), env);
        EnvRecord r = envB.level();
        // Record of initBody, the source of CanonicalSimplification and ChineseRemaindering.
        EnvRecord r1 = env.level();
        // Three export slots: 0 the domain itself, 1 and 2 the two combine closures, filled only
        // when the domain passes the matching tests.
        Word[] exportNames = new Word[3];
        Word[] exportTypes = new Word[3];
        Word[] exportValues = new Word[3];
        r.setField(0, "%",
            dom
        );
        // Slot 3 caches domainHash! of the domain; both signature hashes below start from it.
        r.setField(3, "",
        		Value.U.fromSInt(
        	    ccall_IxW(Clos.fromValue(
            		Globals.getGlobal("domainHash!")), 
        	    Word.U.fromValue(r.getField(0, "%")))
        		)
        );
        Word[] parents = new Word[1];
        closA1 = new Clos(envB, combineFirstFn);
        clos9 = new Clos(envB, combineSecondFn);
        // Export hashes of the two "combine" signatures
        int seed = foamj.Math.hashCombine(
                r.getField(3, "").toSInt(), 
                51489085);
        int mid = foamj.Math.hashCombine(
                r.getField(3, "").toSInt(), 
                seed);
        mid = foamj.Math.hashCombine(32236, mid);
        H2 = foamj.Math.hashCombine(
                foamj.Math.hashCombine(r.getField(3, "").toSInt(), mid), 
                mid);
        // H1 differs from H2 only at this step: 33717313 takes the place of the domain hash as the
        // first input, so the two combine exports get distinct type hashes.
        mid = foamj.Math.hashCombine(33717313, seed);
        mid = foamj.Math.hashCombine(32236, mid);
        H1 = foamj.Math.hashCombine(
                foamj.Math.hashCombine(r.getField(3, "").toSInt(), mid), 
                mid);
        // size and nsize are 3, matching the lengths of the export arrays.
        Record namesRec = new Record(ARRAY_FORMAT);
        namesRec.setField(0, "size",
        		Value.U.fromSInt(3)
        );
        namesRec.setField(1, "nsize",
        		Value.U.fromSInt(3)
        );
        namesRec.setField(2, "values",
        		Word.U.fromArray(exportNames)
        );
        Record typesRec = new Record(ARRAY_FORMAT);
        typesRec.setField(0, "size",
        		Value.U.fromSInt(3)
        );
        typesRec.setField(1, "nsize",
        		Value.U.fromSInt(3)
        );
        typesRec.setField(2, "values",
        		Word.U.fromArray(exportTypes)
        );
        Record valuesRec = new Record(ARRAY_FORMAT);
        valuesRec.setField(0, "size",
        		Value.U.fromSInt(3)
        );
        valuesRec.setField(1, "nsize",
        		Value.U.fromSInt(3)
        );
        valuesRec.setField(2, "values",
        		Word.U.fromArray(exportValues)
        );
        // Registers the three export records on self; the array slots are written after this call.
        ccall_XxWRRR(
                Clos.fromValue(
                    Globals.getGlobal( "categoryAddExports!" )
                ), 
                self, 
                namesRec, 
                typesRec, 
                valuesRec
            );
        // Export 0 is the domain itself, with type 375253705, the constant given to categoryMake.
        exportNames[0] = Word.U.fromSInt(51482908);
        exportTypes[0] = Word.U.fromSInt(375253705);
        exportValues[0] = Word.U.fromValue(r.getField(0, "%"));
        // The only parent is the CanonicalSimplification value from initBody's slot 1.
        parents[0] 
               = Word.U.fromValue(
                 r1.getField(1, "CanonicalSimplification"));
        W1 = Word.U.fromValue(r.getField(0, "%"));
        // Label-driven loop: a case sets label and breaks to re-enter the switch, while a case
        // that ends without break falls into the next case in source order.
        int label = -1;
        while (true) {
            switch(label) {
            // First check on the domain with 51482908 and 137520649; if it holds, case 0 makes a
            // second check with 451032819.
            case -1:
                if (ccall_BxWII(
                        Clos.fromValue(
                        		Globals.getGlobal("domainTestExport!")
                    		), 
                         W1, 
                         51482908, 
                         137520649)) {
                      label = 0;
                      break;
                }
                // Every path from here or from case 0 ends with mip = 1 and reaches case 2 with
                // parents holding one parent, the CanonicalSimplification category.
                mip = 1;
                label = 1;
                break;
            case 0: 
                W1 = Word.U.fromValue(r.getField(0, "%"));
                if (ccall_BxWII(
                        Clos.fromValue(
                        		Globals.getGlobal("domainTestExport!")
                    		), 
                         W1, 
                         51482908, 
                         451032819)) {
                      label = 3;
                      break;
                }
                ip = 1;
              // Clears parents[ip] up to index 1; ip is 1 on every entry, so control goes straight
              // to case 5.
              case 4:
                if (1 == ip) {
                	label = 5;
                	break;
                }
                parents[ip] = null;
                ip++;
                label = 4;
                break;
              // Wraps parents as a one-element array and registers it on self, with the domain as
              // the third argument.
              case 2:
                parentsRec = new Record(ARRAY_FORMAT);
                parentsRec.setField(0, "size",
                		Value.U.fromSInt(1)
                );
                parentsRec.setField(1, "nsize",
                		Value.U.fromSInt(1)
                );
                parentsRec.setField(2, "values",
                		Word.U.fromArray(parents)
                );
                ccall_WxWRW(Clos.fromValue(
                        		Globals.getGlobal("categoryAddParents!")), 
                		self, 
                		parentsRec, 
                		Word.U.fromValue(r.getField(0, "%"))
                		);
                // Slot 5 holds ChineseRemaindering applied to this domain; the combine lookups
                // below go to it.
                r.setField(5, "dom",
                    ccall_WxW(
                    	Clos.fromValue(
                    		r1.getField(0, "ChineseRemaindering")), 
        	            Word.U.fromValue(r.getField(0, "%"))
                    	)
                );
                // Slots 4 and 6 hold lazy getters for slot 5's combine exports under H2 and H1,
                // which combineFirst and combineSecond call; the getters are built over env, not
                // envB.
                r.setField(4, "combine",
                    lazyFnGetter(
                        env,
                        ccall_WxWII(Clos.fromValue(
                        		Globals.getGlobal("rtDelayedGetExport!")
                    		), 
                            Word.U.fromValue(r.getField(5, "dom")), 
                            393444028, 
                            H2)
                    )
                );
                r.setField(6, "combine",
                    lazyFnGetter(
                        env,
                        ccall_WxWII(Clos.fromValue(
                        		Globals.getGlobal("rtDelayedGetExport!")
                    		), 
                            Word.U.fromValue(r.getField(5, "dom")), 
                            393444028, 
                            H1)
                    )
                );
                // Repeats the first check; if it holds, case 6 exports combine closures, otherwise
                // control falls into case 7.
                W1 = Word.U.fromValue(r.getField(0, "%"));
                if (ccall_BxWII(
                		Clos.fromValue(
                			Globals.getGlobal("domainTestExport!")), 
                        W1, 
                        51482908, 
                        137520649)) {
                	label = 6;
                	break;
               	}
              // Every path ends here. Slots 1 and 2 get lazy getters over the domain's own combine
              // exports and replace closA1 and clos9 if case 6 or 8 stored them, while
              // exportValues keep the closures read earlier.
              case 7:
            	r.setField(1, "combine",
                    lazyFnGetter(
                        env,
                        ccall_WxWII(
                        	Clos.fromValue(
                        		Globals.getGlobal("rtDelayedGetExport!")), 
                            Word.U.fromValue(r.getField(0, "%")), 
                            393444028, 
                            H2)
                    )
            	);
            	r.setField(2, "combine",
                    lazyFnGetter(
                        env,
                    	ccall_WxWII(
                    		Clos.fromValue(
                    			Globals.getGlobal("rtDelayedGetExport!")), 
                            Word.U.fromValue(r.getField(0, "%")), 
                            393444028, 
                            H1
                    		)
                    )
                );
            	return;
              // Reached when the second check holds; it rejoins the loop in case 4 with ip 1.
              case 3:
                ip = 1;
                label = 4;
                break;
              // Sets mip for the loop in case 1, which then moves on to case 2.
              case 5:
                mip = 1;
                label = 1;
                continue;
              // Stores closA1 in slot 1 and exports it under the combine name with type H2,
              // reading it back before case 7 rewrites that slot.
              case 6:
                r.setField(1, "combine", closA1);
                exportNames[1] = Word.U.fromSInt(393444028);
                exportTypes[1] = Word.U.fromSInt(H2);
                exportValues[1] 
                	   = Word.U.fromClos(
                	     Clos.fromValue(r.getField(1, "combine")));
                W1 = Word.U.fromValue(r.getField(0, "%"));
                // A domain that passes both checks also gets the H1 export in case 8; otherwise
                // slot 2 of each export array stays null.
                if (ccall_BxWII(Clos.fromValue(
                         Globals.getGlobal("domainTestExport!")), 
                         W1, 
                         51482908, 
                         451032819)) {
                label = 8;
                break;
                }
              
                label = 7;
                break;
              case 8:
                // Exports clos9 under the same combine name with type H1, then rejoins case 7.
                r.setField(2, "combine", clos9);
                exportNames[2] = Word.U.fromSInt(393444028);
                exportTypes[2] = Word.U.fromSInt(H1);
                exportValues[2] 
                   = Word.U.fromClos(
                		   Clos.fromValue(
                				   r.getField(2, "combine")));
                label = 7;
                break;
              // Clears parents from mip up to index 1; mip is 1 on every entry, so control goes to
              // case 2 at once.
              case 1:
                if (1 == mip) {
                	label = 2;
                	continue;
                }
                parents[mip] = null;
                mip++;
                label = 1;
                break;
            }
        }
    }

        /**
         * Adapter for the runtime's call: vals[0] is self and vals[1] is the domain.
         */
        private Fn modularComputationFn 
        	= new Fn("C1_ModularComputation"){
            public Value ocall(Env env, Value ... vals){
        	modularComputation(env,Word.U.fromValue(vals[0]),Word.U.fromValue(vals[1]));
        	return null;
            }
        };
        
    	/**
    	 * Program of closA1; the env it receives is envB of the modularComputation call that built
    	 * it.
    	 */
    	private Fn combineFirstFn = new Fn("C2_combine"){
    	    public Value ocall(Env env, Value ... vals){
    		Clos ret = combineFirst(env,Word.U.fromValue(vals[0]),Word.U.fromValue(vals[1]));
    		return ret;
    	    }
    	};    
    	
    	/**
    	 * Forwards both arguments to the lazy getter in slot 4. The first call resolves it to the
    	 * ChineseRemaindering domain's H2 combine export, and later calls run that target's
    	 * program directly.
    	 */
    	private Clos combineFirst(Env env, Word m1, Word m2){
            EnvRecord r1 = env.level();
            return (Clos) ccall_WxWW(
                    Clos.fromValue(r1.getField(4, "combine")),m1,m2);
        }
        
        private Fn combineSecondFn = new Fn("C3_combine"){
    	    public Value ocall(Env env, Value ... vals){
    		Clos ret = combineSecond(env,Word.U.fromValue(vals[0]),Word.U.fromValue(vals[1]));
    		return ret;
    	    }
        };        
        
        /**
         * Same as combineFirst, but it uses slot 6, the H1 combine export.
         */
        private Clos combineSecond(Env env, Word m, Word other){
            EnvRecord r1 = env.level();
            return (Clos) ccall_WxWW(
                    Clos.fromValue(r1.getField(6, "combine")),
                    m,
                    other
                );
        }
        
        /**
         * Exposes lazyFnGetter as a closure program taking one value, the producer of the target.
         */
        private Fn lazyFnGetterFn = new Fn("C4_lazyFnGetter"){
    	    public Value ocall(Env env, Value ... vals){
    		Clos ret = lazyFnGetter(env,Word.U.fromValue(vals[0]));
    		return ret;
    	    }
            
        };    
        
        // Builds a closure that resolves its target on first use and then rebinds itself to it
        private Clos lazyFnGetter(Env env, Word init){
            // Each getter gets its own record, so flag and self belong to that getter alone.
            EnvRecord r = new EnvRecord(LAZY_ENV_FORMAT);
            Env env2 = new Env(r, env);
            r = env2.level();
            // init is called with no arguments by lazyGetter and lazyGetterInit, and its result is
            // cast to Clos.
            r.setField(0, "getter",
                (Clos)init
            );
            r.setField(1, "flag",
            	Value.U.fromBool(false)
            );
            // self is the closure handed out; resolving it replaces its env and program in place,
            // so every holder of this closure reaches the target.
            r.setField(2, "self",
                new Clos(env2, lazyGetterFn)
            );
            // The closure stored as env2's info resolves the same getter without calling the
            // target; lazyGetterInit clears the info afterwards.
            env2.setInfo(Word.U.fromClos(
                new Clos(env2, lazyGetterInitFn)
            ));
            return Clos.fromValue(r.getField(2, "self"));
        }
        
        private Fn lazyGetterFn = new Fn("C5_lazyGetter"){
    	    public Value ocall(Env env, Value ... vals){
    		Clos ret = lazyGetter(env,Word.U.fromValue(vals[0]),Word.U.fromValue(vals[1]));
    		return ret;
    	    }
            
        };        
        /**
         * Runs while self still carries lazyGetterFn: it resolves the target once, then calls
         * self, which now runs the target, with b1 and b2 and returns the result.
         */
        private Clos lazyGetter(Env env, Word b1, Word b2){
        	Clos target0 = null;
            EnvRecord r = env.level();
            int label = -1;
            while (true) {
            switch (label) {
            case 0:
                return ccall_CxWW(
                    Clos.fromValue(
                      r.getField(2, "self")),
                    b1,b2
                );
            default:
                if (r.getField(1, "flag").toBool()
                ) label = 0;
                else {
                target0 = (Clos)
                    ccall_Wx(
                      Clos.fromValue(
                          r.getField(0, "getter")));
                // Env is replaced before prog, and flag is set only after both, so a getter call
                // that throws leaves flag false and the next call tries again.
                Clos.fromValue(
                    r.getField(2, "self")
                ).setEnv(target0.getEnv());
                Clos.fromValue(
                    r.getField(2, "self")
                ).setProg(target0.getProg());
                r.setField(1, "flag",
                	Value.U.fromBool(true)
                );
                label = 0;
                }
            }
            }
        }
        
        private Fn lazyGetterInitFn = new Fn("C6_lazyGetter2"){
    	    public Value ocall(Env env, Value ... vals){
    		lazyGetterInit(env);
        	return null;
            }
            
        };

        /**
         * Same resolution as lazyGetter without a forwarding call; it sets flag before rebinding,
         * drops env's info, and does nothing once flag is true.
         */
        private void lazyGetterInit(Env env){
            Clos target0 = null;
            EnvRecord r = env.level();
            int label = -1;
            while (true) {
            switch (label) {
            case 0:
                return;
            default:
                if (r.getField(1, "flag").toBool()
                ) label = 0;
                else {
                target0 = (Clos)
                    ccall_Wx(Clos.fromValue(r.getField(0, "getter")));
                r.setField(1, "flag",
                	Value.U.fromBool(true)
                );
                Clos.fromValue(
                    r.getField(2, "self")
                ).setEnv(target0.getEnv());
                Clos.fromValue(
                    r.getField(2, "self")
                ).setProg(target0.getProg());
                env.setInfo(null);
                label = 0;
                }
            }
            }
        }
        
        /**
         * vals[0] is read as an int and passed on; sitChremInit does not use it.
         */
        private Fn sitChremInitFn = new Fn("C7_sit__chrem_MINUS_init"){
    	    public Value ocall(Env env, Value ... vals){
    		Word ret = sitChremInit(env,vals[0].toSInt());
    		return ret;
    	    }    	
        }; 
        
        /**
         * Load-once gate for sit_chrem on slot 2 of env1's record. The flag is set before the
         * loader runs, so a call made during loading goes straight to the global lookup. Every
         * call returns the current ChineseRemaindering global as a closure word.
         */
        private Word sitChremInit(Env env, int u){
            EnvRecord r = env.level();
            int label = -1;
            while (true) {
            switch (label) {
            case 0:
                return Word.U.fromClos(
                	Clos.fromValue(
                        Globals.getGlobal(
                            "sit_chrem_ChineseRemaindering_104600509")));
            default:
                if (r.getField(2, "").toBool()
                ) label = 0;
                else {
                r.setField(2, "",
                	Value.U.fromBool(true)
                );
                ccall_Xx(sit_chrem_init);
                label = 0;
                }
            }
            }
    }
    
        /**
         * vals[0] is read as an int and passed on; cansimpInit does not use it.
         */
        private Fn cansimpInitFn = new Fn("C8_alg__cansimp_MINUS_init"){
    	    public Value ocall(Env env, Value ... vals){
    		Word ret = cansimpInit(env,vals[0].toSInt());
    		return ret;
    	    }    	
        };
        
        /**
         * Load-once gate for alg_cansimp on slot 3, built the same way as sitChremInit, but it
         * returns the CanonicalSimplification global without converting it to a closure.
         */
        private Word cansimpInit(Env env, int u){
            EnvRecord r = env.level();
            int label = -1;
            while (true) {
            switch (label) {
            case 0:
                return Word
                    .U
                    .fromValue(
                    Globals.getGlobal(
                        "alg_cansimp_CanonicalSimplification_280056119")
                    );
            default:
                if (r.getField(3, "").toBool()
                ) label = 0;
                else {
                r.setField(3, "", 
                	Value.U.fromBool(true)
                );
                ccall_Xx(alg_cansimp_init);
                label = 0;
                }
            }
            }
        }

    
    /*
     * Helper functions to call a closure with the argument
     * and result kinds encoded in their names
     */
    
    private static Word ccall_Wx(Clos target) {
        // No arguments; runs the producers of lazy getters.
        Value[] vals = new Value[0];

        return Word.U.fromValue(target.call(vals));
    }
    
    /**
     * Used by lazyGetter to call self again once self is rebound.
     */
    private static Clos ccall_CxWW(Clos target, Word b1, Word b2) {
        Value[] vals = new Value[2];
        Clos ret;

        vals[0] = b1;
        vals[1] = b2;

        ret = Clos.fromValue(target.call(vals));
        
        return ret;
    }
    
    /**
     * Used by both combine closures; the result is converted to a Word, and the callers cast it to
     * Clos.
     */
    private static Word ccall_WxWW(Clos target, Word b1, Word b2) {
        Value[] vals = new Value[2];
        Word ret;

        vals[0] = b1;
        vals[1] = b2;

        ret = Word.U.fromValue(target.call(vals));
        
        return ret;
    }
    
    /**
     * Used only for domainHash!, whose result is read as an int.
     */
    private static int ccall_IxW(Clos target, Word b1) {
        Value[] vals = new Value[1];
        int ret;

        vals[0] = b1;

        ret = target.call(vals).toSInt();
        
        return ret;
    }
    
    /**
     * Argument order self, names, types, values, as categoryAddExports! receives it.
     */
    private static void ccall_XxWRRR(
            Clos target, 
            Word b1, 
            Record r1, 
            Record r2, 
            Record r3) {
        Value[] vals = new Value[4];

        vals[0] = b1;
        vals[1] = r1;
        vals[2] = r2;
        vals[3] = r3;

        target.call(vals);
    }
    
    /**
     * Both ints are wrapped with Value.U.fromSInt; serves domainTestExport!.
     */
    private static boolean ccall_BxWII(Clos target, Word b1, int i1, int i2) {
        Value[] vals = new Value[3];
        Boolean ret;

        vals[0] = b1;
        vals[1] = Value.U.fromSInt(i1);
        vals[2] = Value.U.fromSInt(i2);

        ret = target.call(vals).toBool();
        
        return ret;
    }
    
    /**
     * Used for categoryAddParents! with self, the parents record and the domain.
     */
    private static Word ccall_WxWRW(
            Clos target, 
            Word b1, 
            Record r1, 
            Word b2) {
        Value[] vals = new Value[3];
        Word ret;
        
        vals[0] = b1;
        vals[1] = r1;
        vals[2] = b2;

        ret = Word.U.fromValue(target.call(vals));
        
        return ret;
    }
    
    /**
     * Used to apply ChineseRemaindering to a domain.
     */
    private static Word ccall_WxW(Clos target, Word b1) {
        Value[] vals = new Value[1];
        Word ret;

        vals[0] = b1;

        ret = Word.U.fromValue(target.call(vals));
        
        return ret;
    }
    
    /**
     * Used for rtDelayedGetExport! with a domain, the combine name constant and a type hash.
     */
    private static Word ccall_WxWII(Clos target, Word b1, int i1, int i2) {
        Value[] vals = new Value[3];
        Word ret;

        vals[0] = b1;
        vals[1] = Value.U.fromSInt(i1);
        vals[2] = Value.U.fromSInt(i2);
        
        ret = Word.U.fromValue(target.call(vals));
        
        return ret;
    }
    
    /**
     * Runs a loader, discarding any result.
     */
    private static void ccall_Xx(Clos target) {
        Value[] vals = new Value[0];

        target.call(vals);
    }
    
    /**
     * Used only for rtAddStrings with the two one-element array records.
     */
    private static void ccall_XxWW(Clos target, Word b1, Word b2) {
        Value[] vals = new Value[2];

        vals[0] = b1;
        vals[1] = b2;
        
        target.call(vals);
    }
    
    /**
     * Passes a closure and an int, 0 at both call sites, to rtLazyCatFrInit and rtDelayedInit!.
     */
    private static Word ccall_WxCI(Clos target, Clos c1, int i1) {
        Value[] vals = new Value[2];
        Word ret;

        vals[0] = c1;
        vals[1] = Value.U.fromSInt(i1);

        ret = Word.U.fromValue(target.call(vals));
        
        return ret;
    }
   
    /**
     * Used for stdGetWordRetWord0, whose result is taken as a closure.
     */
    private static Clos ccall_CxW(Clos target, Word b1) {
        Value[] vals = new Value[1];
        Clos ret;

        vals[0] = b1;

        ret = Clos.fromValue(target.call(vals));
        
        return ret;
    }   
    
    /**
     * Used for rtConstSIntFn with the category's constant.
     */
    private static Clos ccall_CxI(Clos target, int i1) {
        Value[] vals = new Value[1];
        Clos ret;

        vals[0] = Value.U.fromSInt(i1);

        ret = Clos.fromValue(target.call(vals));
        
        return ret;
    }
    
    /**
     * The char array is passed as given, including the trailing \0 that initBody appends.
     */
    private static Word ccall_WxA(Clos target, char[] a1) {
        Value[] vals = new Value[1];
        Word ret;

        vals[0] = Value.U.fromArray(a1);

        ret = Word.U.fromValue(target.call(vals));
        
        return ret;
    }
    
    /**
     * Used for categoryMake: builder closure, constant-hash closure, then the name word.
     */
    private static Word ccall_WxCCW(Clos target, Clos c1, Clos c2, Word b1) {
        Value[] vals = new Value[3];
        Word ret;

        vals[0] = c1;
        vals[1] = c2;
        vals[2] = b1;

        ret = Word.U.fromValue(target.call(vals));
        
        return ret;
    }
    
}
