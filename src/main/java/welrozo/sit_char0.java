/*
 * Sets up a unit that defines the category CharacteristicZero and publishes it as a global. run()
 * calls initFn, and that leads to runInit. runInit builds a two-slot top-level environment record,
 * loads the runtime unit, registers the export name characteristic, and stores a Ring value and
 * the category made by categoryMake. The top-level record is shared. ringInit reads and sets a
 * first-time flag in its slot 1, and defineCharacteristicZero reads the Ring in its slot 0 to list
 * it as a parent. The runtime unit is loaded before any of the global lookups that follow.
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

import java.math.BigInteger;

public class sit_char0 implements FoamClass {

	// Statics
	private static Format FORMAT_ARRAY_RECORD = new Format(3); // Record({size,nsize,values})
	private static Format FORMAT_TOP_FRAME = new Format(2); // environment record: Ring, first-time flag

	// Instance 
	private Clos sit_char0_init;
	private Clos runtime_init; // loader of the runtime unit
	private Clos sit_ring_init; // loader of the sit_ring unit
	private FoamContext ctxt;

	/**
	 * Only creates closures; no unit is loaded and no global is touched until run() is called.
	 */
	public  sit_char0 (FoamContext ctxt) { 
			this.ctxt=ctxt;
			sit_char0_init = new Clos(null, initFn); 
			runtime_init = ctxt.createLoadFn("runtime");
			sit_ring_init = ctxt.createLoadFn("sit_ring");
	}

	/**
	 * Calls initFn with the closure's null environment and no arguments, so runInit receives a
	 * null parent environment.
	 */
	public void run() { sit_char0_init.getProg().ocall(sit_char0_init.getEnv(), new Value[0]); }

	private Fn initFn = new Fn("C0_sit__char0") {
			public Value ocall(Env env, Value... vals) {
					runInit( env );
					return null;
			}
	};

	private void runInit(Env parentEnv) {

			Env env;
			EnvRecord topLevel;
			Clos closRingInit;

			// Slot 0 later receives the Ring and slot 1 the sit_ring loaded flag; closures created
			// with env reach this same record through env.level().
			env = new Env( new EnvRecord(FORMAT_TOP_FRAME), parentEnv);
			topLevel = env.level();
			invokeVoidNoArgs( this.runtime_init );
			// Replaces the sit_char0 global with the closure fetched under the name noOperation.
			Globals.setGlobal( "sit_char0", Clos.fromValue( Globals.getGlobal( "noOperation" ) ) );
			// closRingInit shares env, so its ringInit sees the flag that is set to false on the
			// next line.
			closRingInit = new Clos(env, ringInitFn);
			// the sit_ring unit has not been loaded yet
			topLevel.setField(1, "", Value.U.fromBool(false));

			// register the export name "characteristic" with its hash
			Word[] idArr = new Word[1]; idArr[0] = Word.U.fromSInt(424512391); 
			// Names carry a trailing NUL character, the same convention used for
			// CharacteristicZero below.
			Word[] nameArr = new Word[1]; nameArr[0] = Word.U.fromArray( "characteristic\0".toCharArray() );
			Record idRec = new Record( FORMAT_ARRAY_RECORD );
			idRec.setField( 0, "size", Value.U.fromSInt(1) );
			idRec.setField( 1, "nsize", Value.U.fromSInt(1) );
			idRec.setField( 2, "values", Word.U.fromArray(idArr));

			Record nameRec = new Record( FORMAT_ARRAY_RECORD );
			nameRec.setField( 0, "size", Value.U.fromSInt(1) );
			nameRec.setField( 1, "nsize", Value.U.fromSInt(1) );
			nameRec.setField( 2, "values", Word.U.fromArray(nameArr));

			// Both records are passed together, each with size and nsize of 1.
			invokeVoidWords( Clos.fromValue( Globals.getGlobal( "rtAddStrings" ) ), Word.U.fromRec(idRec), Word.U.fromRec(nameRec) );

			// rtLazyCatFrInit receives the Ring loader closure and 0; its result is stored in slot
			// 0, where defineCharacteristicZero later reads it as the parent.
			topLevel.setField( 0, "Ring", invokeWordClosInt( Clos.fromValue( Globals.getGlobal( "rtLazyCatFrInit" ) ), closRingInit, 0 ) );
			// categoryMake gets the definition closure, a constant closure for 658618027 (the same
			// number used as exportTypes[0]) and the category name; its result becomes the
			// exported category global.
			Globals.setGlobal( "sit_char0_CharacteristicZero_378884371", invokeWordClosClosWord( Clos.fromValue( Globals.getGlobal( "categoryMake" ) ),
							new Clos( env, characteristicZeroFn) , invokeClosInt( Clos.fromValue( Globals.getGlobal( "rtConstSIntFn" ) ),658618027 ),
							invokeWordChars( Clos.fromValue( Globals.getGlobal( "rtConstNameFn" ) ), "CharacteristicZero\0".toCharArray() ) ) );
	}


	private Fn characteristicZeroFn = new Fn("C1_CharacteristicZero") {
			public Value ocall(Env env, Value... vals) {
					defineCharacteristicZero( env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]) );
					return null;
			}
	};

	/**
	 * self is vals[0] and dom is vals[1]; env is the closure's own environment, reused rather than
	 * wrapped in a new frame.
	 */
	private void defineCharacteristicZero(Env parentEnv, Word self, Word dom) {
			EnvRecord level;
			Word[] exportNames;
			Word[] exportTypes;
			Word[] exportValues;
			Word[] parents;

			Env env = parentEnv;
			level = env.level();

			// export hashes, type hashes and values, filled in after registration
			exportNames = new Word[2]; 
			exportTypes = new Word[2]; 
			exportValues = new Word[2]; 
			parents = new Word[1]; 

			// Record({size,nsize,values})
			Record namesRec = new Record( FORMAT_ARRAY_RECORD );
			namesRec.setField( 0, "size", Value.U.fromSInt(2) );
			namesRec.setField( 1, "nsize", Value.U.fromSInt(2) );
			namesRec.setField( 2, "values", Word.U.fromArray(exportNames));
			Record typesRec = new Record( FORMAT_ARRAY_RECORD );
			typesRec.setField( 0, "size", Value.U.fromSInt(2) );
			typesRec.setField( 1, "nsize", Value.U.fromSInt(2) );
			typesRec.setField( 2, "values", Word.U.fromArray(exportTypes));
			Record valuesRec = new Record( FORMAT_ARRAY_RECORD );
			valuesRec.setField( 0, "size", Value.U.fromSInt(2) );
			valuesRec.setField( 1, "nsize", Value.U.fromSInt(2) );
			valuesRec.setField( 2, "values", Word.U.fromArray(exportValues));
			Record parentsRec = new Record( FORMAT_ARRAY_RECORD );
			parentsRec.setField( 0, "size", Value.U.fromSInt(1) );
			parentsRec.setField( 1, "nsize", Value.U.fromSInt(1) );
			parentsRec.setField( 2, "values", Word.U.fromArray(parents));

			// The records wrap these arrays, and their slots are assigned only after this call
			// and, for slot 1, after categoryAddParents!.
			invokeVoidWordRecords( Clos.fromValue( Globals.getGlobal( "categoryAddExports!" ) ), self, namesRec, typesRec, valuesRec );
			exportNames[0] = Word.U.fromSInt(51482908); 
			exportTypes[0] = Word.U.fromSInt(658618027); 
			exportValues[0] = dom;
			// Read from the shared top-level record that runInit filled.
			parents[0] = Word.U.fromValue( level.getField( 0, "Ring" ) );  // Parent Ring
			invokeWordWordRecordWord( Clos.fromValue( Globals.getGlobal( "categoryAddParents!" ) ), self, parentsRec, dom );
			// 424512391 is the number registered with the name characteristic in runInit; its
			// value is the big integer zero.
			exportNames[1] = Word.U.fromSInt(424512391); 
			exportTypes[1] = Word.U.fromSInt(857429164); 
			exportValues[1] = Word.U.fromBInt( BigInteger.ZERO ); 
	}
	
	private Fn ringInitFn = new Fn("C2_sit__ring_MINUS_init") {
			public Value ocall(Env env, Value... vals) {
					Word ret = ringInit( env, vals[0].toSInt() );
					return ret;
			}
	};
	
	/**
	 * On the first call slot 1 is false, so it is set true, sit_ring is loaded, and control falls
	 * through to case 0. On later calls target becomes 0, the break leaves the switch, the loop
	 * repeats, and case 0 returns the global without reloading.
	 */
	private Word ringInit(Env env, int params) {
			EnvRecord rec;

			int target = -1;
			rec = env.level();
			while (true) {
					switch (target) {
							default:
							case -1:
									// load the sit_ring unit only the first time
									if ( rec.getField( 1, "" ).toBool() ) { target=0; break; }
									// The flag is set before loading, so a call that reaches here
									// again while sit_ring is loading goes straight to case 0.
									rec.setField( 1, "", Value.U.fromBool( true ) );
									invokeVoidNoArgs( sit_ring_init );
							case 0:
									return Word.U.fromValue( Globals.getGlobal("sit_ring_Ring_645260125") );
					}
			}
	}

	/**
	 * Each helper packs its arguments into a Value array for Clos.call and converts the result to
	 * the expected type; the void helpers discard it.
	 */
	private static void invokeVoidWordRecords(Clos fn, Word x1, Record x2, Record x3, Record x4) {
			fn.call(new Value[]{x1, x2, x3, x4});
	}

	private static Word invokeWordWordRecordWord(Clos fn, Word x1, Record x2, Word x3) {
			Value result = fn.call(new Value[]{x1, x2, x3});
			return Word.U.fromValue(result);
	}

	private static void invokeVoidNoArgs(Clos fn) {
			fn.call(new Value[0]);
	}

	
	private static void invokeVoidWords(Clos fn, Word x1, Word x2) {
			fn.call(new Value[]{x1, x2});
	}

	private static Word invokeWordClosInt(Clos fn, Clos x1, int x2) {
			Value result = fn.call(new Value[]{x1, Value.U.fromSInt(x2)});
			return Word.U.fromValue(result);
	}

	private static Clos invokeClosInt(Clos fn, int x2) {
			Value result = fn.call(new Value[]{Value.U.fromSInt(x2)});
			return Clos.fromValue(result);
	}
	
	/**
	 * The char array is passed as a single array Value.
	 */
	private static Word invokeWordChars(Clos fn, char[] x2) { // Name
			Value result = fn.call(new Value[]{Value.U.fromArray(x2)});
			return Word.U.fromValue(result);
	}

	private static Word invokeWordClosClosWord(Clos fn, Clos x1, Clos x2, Word x3) {
			Value result = fn.call(new Value[]{x1, x2, x3});
			return Word.U.fromValue(result);
	}


}
