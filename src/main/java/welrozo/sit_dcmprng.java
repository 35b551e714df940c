/*
 * Defines a category constructor on the foamj runtime. Loading runs the runtime initialiser,
 * registers two export ids with their names, and publishes a global that categoryMake builds from
 * the decomposableRing body. Each call of that body stores a domain and its hash. It then creates
 * someFactors and provablyIrreducible? closures over them, and registers three exports plus a
 * CommutativeRing parent. The parent comes from a lazy loader that runs the sit_comring
 * initialiser once per load, guarded by a flag in the shared top-level environment record. run()
 * starts the sequence.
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

public class sit_dcmprng implements FoamClass {

	// size / nsize / values
	private static Format ARRAY_RECORD_FORMAT;
    static {
        // Array records hold size, nsize and the Word array; every array record built here sets
        // both sizes to the element count.
        ARRAY_RECORD_FORMAT = new Format(3);
    }

	private static Format DECOMPOSABLE_ENV_FORMAT;
    static {
        // Environment of one decomposableRing call: field 0 holds the domain "%", and field 1
        // holds its hash from domainHash!, which the export type hashes are combined from.
        DECOMPOSABLE_ENV_FORMAT = new Format(2);
    }

	private static Format TOP_ENV_FORMAT;
    static {
        // Top-level environment shared by every closure made in runInit: field 0 holds the lazy
        // CommutativeRing, and field 1 holds the flag saying sit_comring has been loaded.
        TOP_ENV_FORMAT = new Format(2);
    }

	// elt / next
	private static Format LIST_NODE_FORMAT;
    static {
        LIST_NODE_FORMAT = new Format(2);
    }

	private Clos sit_dcmprng_init; 
	private Clos runtime_init;
	private Clos sit_comring_init;

	private FoamContext ctxt;

	public sit_dcmprng(FoamContext context){
		ctxt = context;
		// The init closure has a null environment; runInit builds its own top-level Env beneath
		// whatever environment it is given.
		sit_dcmprng_init = new Clos(null, initFn);
		runtime_init = context.createLoadFn("runtime");
		sit_comring_init = context.createLoadFn("sit_comring");
	}

	public void run() {
		// Calls the init program directly with the closure's stored environment.
		sit_dcmprng_init.getProg().ocall(sit_dcmprng_init.getEnv());
	}

	private Fn initFn = new Fn("C0_sit__dcmprng"){

		@Override
		public Value ocall(Env currentEnv, Value... args1) {
			// Arguments are ignored; initialisation works only through globals and the new
			// environment.
			runInit(currentEnv);
			return null;
		}
	};

	private void runInit(Env currentEnv) {
	    Env env1;
	    EnvRecord env1rec;
	    Word tmp;
	    Clos commutativeRingInit = null;

	    env1 = new Env(new EnvRecord(TOP_ENV_FORMAT), currentEnv);
	    env1rec = env1.level();
	    // Runs before any Globals lookup in this method.
	    callVoidNoArgs(runtime_init);

	    // The module's own global is bound to the noOperation closure.
	    Globals.setGlobal("sit_dcmprng", Clos.fromValue(Globals.getGlobal("noOperation")));

	    // Lazily loads CommutativeRing from sit_comring
	    commutativeRingInit = new Clos(env1, comringInitFn);
	    // sit_comring not loaded yet
	    env1rec.setField(1, "", 
	    		         Value.U.fromBool(false));

        Word[] ids = new Word[2];
        Word[] names = new Word[2];
        // The id in ids[i] pairs with the name in names[i]; the same ids reappear as
        // export names in decomposableRing, so both places must change together.
        ids[0] = Word.U.fromSInt(52554572);
        names[0] = Word.U.fromArray("provablyIrreducible?\0".toCharArray());
        ids[1] = Word.U.fromSInt(582856201);
        names[1] = Word.U.fromArray("someFactors\0".toCharArray());
        // Both records report size 2 to match the two entries; rtAddStrings receives the ids first
        // and the names second.
        Record idsRec = new Record(ARRAY_RECORD_FORMAT);
        idsRec.setField(0, "size", Value.U.fromSInt(2));
        idsRec.setField(1, "nsize", Value.U.fromSInt(2));
        idsRec.setField(2, "values", Word.U.fromArray(ids));
        Record namesRec = new Record(ARRAY_RECORD_FORMAT);
        namesRec.setField(0, "size", Value.U.fromSInt(2));
        namesRec.setField(1, "nsize", Value.U.fromSInt(2));
        namesRec.setField(2, "values", Word.U.fromArray(names));
        // Register export ids with their names
        callVoidTwoWords(Clos.fromValue(Globals.getGlobal("rtAddStrings")),
                Word.U.fromRec(idsRec),
                Word.U.fromRec(namesRec));

        // comringInitFn reads its first argument as an int k that comringInit never uses; the
        // result stored as CommutativeRing is what decomposableRing reads as its parent.
        tmp = callWordFromClosInt(
                Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), 
                commutativeRingInit,
                0);
        env1rec.setField(0, "CommutativeRing", tmp);

        // categoryMake receives, in order, the body closure over env1, a constant function for
        // 317562094, and a name function for "DecomposableRing".
        Globals.setGlobal("sit_dcmprng_DecomposableRing_815350007",
        		          callWordFromClosClosWord(
        		        		  Clos.fromValue(Globals.getGlobal("categoryMake")), 
        		        		  new Clos(env1, decomposableRingFn), 
        		        		  callClosFromInt(
        		        				  Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 
        		        				  317562094), 
        		        		  callWordFromName(
        		        				  Clos.fromValue(Globals.getGlobal("rtConstNameFn")), 
        		        				  "DecomposableRing\0".toCharArray())));
	}


	private Fn decomposableRingFn = new Fn("C1_DecomposableRing"){
		@Override
		public Value ocall(Env currentEnv, Value... args1) {

			// args1[0] is the category being filled in and args1[1] is the domain; the returned
			// value is always null.
			decomposableRing(currentEnv, 
					         Word.U.fromValue(args1[0]), 
					         Word.U.fromValue(args1[1])
					         );
			return null;
		}
	};


	private void decomposableRing(Env currentEnv, Word self, Word domain)
	{
		EnvRecord env1rec, parentRec;

		Env env1;
		Clos someFactorsClos = null;
		Clos provablyIrreducibleClos = null;
		int ha = 0;
		int hp = 0;

		env1 = new Env(new EnvRecord(DECOMPOSABLE_ENV_FORMAT), currentEnv);
		env1rec = env1.level();
		// currentEnv is env1 from runInit, the closure's environment, so its level is the record
		// holding CommutativeRing and the loaded flag.
		parentRec = currentEnv.level();

        Word[] exportNames = new Word[3];
        Word[] exportTypes = new Word[3];
        Word[] exportValues = new Word[3];

		env1rec.setField(0, "%", domain);
		// The hash is read from field 0 after the store, so it is the hash of this call's domain.
		env1rec.setField(1, "", Value.U.fromSInt(
				callIntFromWord(Clos.fromValue(Globals.getGlobal("domainHash!")), 
				                Word.U.fromValue(env1rec.getField(0, "%")))));

		Word[] parents = new Word[1];
        someFactorsClos = new Clos(env1, someFactorsFn);
		provablyIrreducibleClos = new Clos(env1, provablyIrreducibleFn);

		// Type hashes of the exports
		int t1 = env1rec.getField(1, "").toSInt();
	    // With domain hash h: c = hashCombine(h, 144194112), t2 = hashCombine(h, 51489085) and
	    // inner = hashCombine(32236, t2); the two export types below combine c or the constant
	    // 740244383 with inner.
	    int c = foamj.Math.hashCombine(t1, 144194112);
		t1 = env1rec.getField(1, "").toSInt();        
		int t2 = foamj.Math.hashCombine(t1, 51489085);
        t1 = 32236;        
        int inner = foamj.Math.hashCombine(t1, t2);
        ha = foamj.Math.hashCombine(c, inner);
	    hp = foamj.Math.hashCombine(740244383, inner);

        Record namesRec = new Record(ARRAY_RECORD_FORMAT);
        namesRec.setField(0, "size", Value.U.fromSInt(3));
        namesRec.setField(1, "nsize", Value.U.fromSInt(3));
        namesRec.setField(2, "values", Word.U.fromArray(exportNames));

	     Record typesRec = new Record(ARRAY_RECORD_FORMAT);
	     typesRec.setField(0, "size", Value.U.fromSInt(3));
	     typesRec.setField(1, "nsize", Value.U.fromSInt(3));
	     typesRec.setField(2, "values", Word.U.fromArray(exportTypes));

	     Record valuesRec = new Record(ARRAY_RECORD_FORMAT);
	     valuesRec.setField(0, "size", Value.U.fromSInt(3));
	     valuesRec.setField(1, "nsize", Value.U.fromSInt(3));
	     valuesRec.setField(2, "values", Word.U.fromArray(exportValues));

         // The arrays are filled in after registration
         callVoidWithRecords(Clos.fromValue(Globals.getGlobal("categoryAddExports!")),
    			   self,
    			   namesRec,
    			   typesRec,
    			   valuesRec
    			   );

         // Export 0 publishes the domain itself, typed with 317562094, the same number runInit
         // passes to rtConstSIntFn.
         exportNames[0] = Word.U.fromSInt(51482908);
         exportTypes[0] = Word.U.fromSInt(317562094);
         exportValues[0] = Word.U.fromValue(env1rec.getField(0, "%"));

         // The single parent is the lazy CommutativeRing stored by runInit.
         parents[0] = Word.U.fromValue(parentRec.getField(0, "CommutativeRing"));

        Record parentsRec = new Record(ARRAY_RECORD_FORMAT);
        parentsRec.setField(0, "size", Value.U.fromSInt(1));
        parentsRec.setField(1, "nsize", Value.U.fromSInt(1));
        parentsRec.setField(2, "values", Word.U.fromArray(parents));

         // The category, the one-element parents record and the domain are passed; the returned
         // Word is discarded.
         callWordFromWordRecordWord(
        		 Clos.fromValue(Globals.getGlobal("categoryAddParents!")), 
        		 self, 
        		 parentsRec, 
        		 Word.U.fromValue(env1rec.getField(0, "%")));

           // someFactors is typed with ha and provablyIrreducible? with hp, so the two types
           // differ only in their first hash input.
           exportNames[1] = Word.U.fromSInt(582856201);
           exportTypes[1] = Word.U.fromSInt(ha);
           exportValues[1] = Word.U.fromClos(someFactorsClos);

           exportNames[2] = Word.U.fromSInt(52554572);
           exportTypes[2] = Word.U.fromSInt(hp);
           exportValues[2] = Word.U.fromClos(provablyIrreducibleClos);
	}

	private Fn someFactorsFn = new Fn("C2_someFactors"){
		@Override
		public Value ocall(Env currentEnv, Value... args1) {

			Word ret = someFactors(currentEnv, Word.U.fromValue(args1[0]));
			return ret;
		}
	};

	// Single-element list holding x
	private Word someFactors(Env currentEnv, Word x) {
		// Builds one list node with x as elt and a null next that ends the list; the array only
		// feeds that node.
		Word[] elements = new Word[1];

		elements[0] = x;

	    Record node = new Record(LIST_NODE_FORMAT);
        node.setField(0, "elt", elements[0]);
        node.setField(1, "next", null);

        return Word.U.fromRec(node);
	}

	private static int callIntFromWord(Clos fn, Word dom) {
	    Value tmpValue1;
	    // Passes the domain as the only argument and reads the result as a signed int.
	    tmpValue1 = fn.call(new Value[]{ dom });
	    return tmpValue1.toSInt();
	}

	private Fn provablyIrreducibleFn = new Fn("C3_provablyIrreducible_QMARK_"){
		@Override
		public Value ocall(Env currentEnv, Value... args1) {
			Word ret = null;
			// The result is false for every d, since provablyIrreducible ignores its argument.
			ret = provablyIrreducible(currentEnv, 
											Word.U.fromValue(args1[0])
										);
			return ret;
		}
	};	

	private Word provablyIrreducible(Env currentEnv, Word d) {
		return Word.U.fromBool(false);
	}

	private Fn comringInitFn = new Fn("C4_sit__comring_MINUS_init"){
		@Override
		public Value ocall(Env currentEnv, Value... args1) {

			Word ret = null;

			// The first argument must convert to a signed int; it becomes k.
			ret = comringInit(currentEnv, args1[0].toSInt());

			return ret;
		}
	};	

	// Loads sit_comring on first use, then returns its CommutativeRing
	private Word comringInit(Env currentEnv, int k) {
		// rec1 is the shared top-level record. Trace: if the flag is already true, target becomes
		// 0, the loop passes through case 0, and the global is returned. Otherwise the flag is
		// set, the sit_comring initialiser runs, and then the same global is returned.
		EnvRecord rec1 = currentEnv.level();
		int target = -1;
        while (true) {
            switch (target) {
            case -1:
                if (rec1.getField(1, "").toBool()) {
                    target = 0;
                    continue;
                }
                // The flag is set before the initialiser runs, so a call made while it is running
                // takes the loaded path instead of starting it again.
                rec1.setField(1, "", Value.U.fromBool(true));
                callVoidNoArgs(sit_comring_init);
                break;
            case 0:
                break;
            default:
                continue;
            }
            // Both paths end here; the value is whatever the sit_comring initialiser left in this
            // global.
            return Word.U.fromValue(Globals.getGlobal("sit_comring_CommutativeRing_255775175"));
        }
	}


	private static void callVoidNoArgs(Clos fn) {
	    // Calls with an empty argument array and discards the result.
	    fn.call(new Value[0]);
	}

	private static Clos callClosFromInt(Clos fn, int i) {
	    Value tmpValue;
	    // Wraps i as a signed int; runInit uses this to get a constant function from
	    // rtConstSIntFn.
	    Value[] args = { Value.U.fromSInt(i) };
	    tmpValue = fn.call(args);

	    return Clos.fromValue(tmpValue);
	}

	private static Word callWordFromName(Clos fn, char[] name) {
	    Value tmpValue1;
	    // The char array is passed as is, trailing \0 included.
	    Value[] args = { Value.U.fromArray(name) };
	    tmpValue1 = fn.call(args);

	    return Word.U.fromValue(tmpValue1);
	}

	private static Word callWordFromClosClosWord(Clos fn, Clos body, Clos hashFn,
			Word name) {
	    Value tmpValue0;
	    // Argument order is body, hash function, then name, as categoryMake receives them in
	    // runInit.
	    Value[] args = { 
	    		 body 
	    		,hashFn
	    		, name};
	    tmpValue0 = fn.call(args);

	    return Word.U.fromValue(tmpValue0);
	}

	private static void callVoidTwoWords(Clos fn, Word a, Word b) {
	    // Used once, for rtAddStrings with the ids record first.
	    Value[] args = { a, b };
	    fn.call(args);
	}

	private static Word callWordFromClosInt(Clos fn,
			Clos initClos, int i) {
	    Value tmpValue1;
	    // The loader closure goes first and the int second.
	    Value[] args = { initClos, Value.U.fromSInt(i) };
	    tmpValue1 = fn.call(args);

	    return Word.U.fromValue(tmpValue1);
	}

	private static void callVoidWithRecords(Clos fn, Word a, Record A, Record B, Record C) {
	    // The category goes first, then the names, types and values records in that order.
	    Value[] args = { a, A, B, C };
	    fn.call(args);
	}

	private static Word callWordFromWordRecordWord(
            Clos fn, 
            Word self, 
            Record parents, Word dom) {
        Value tmpValue0;
        // The category goes first, then the parents record, then the domain.
        Value[] args = { self
                 , parents
                , dom
                };
        tmpValue0 = fn.call(args);

        return Word.U.fromValue(tmpValue0);
    }

}
