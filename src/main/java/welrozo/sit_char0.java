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
	private static Format FORMAT_5 = new Format(3); // Record({size,nsize,values})
	private static Format FORMAT_7 = new Format(2); // environment record: Ring, first-time flag

	// Instance 
	private Clos sit_char0_init;
	private Clos runtime_init; // loader of the runtime unit
	private Clos sit_ring_init; // loader of the sit_ring unit
	private FoamContext ctxt;

	public  sit_char0 (FoamContext ctxt) { 
			this.ctxt=ctxt;
			sit_char0_init = new Clos(null, initFn); 
			runtime_init = ctxt.createLoadFn("runtime");
			sit_ring_init = ctxt.createLoadFn("sit_ring");
	}

	public void run() { sit_char0_init.getProg().ocall(sit_char0_init.getEnv(), new Value[0]); }

	private Fn initFn = new Fn("C0_sit__char0") {
			public Value ocall(Env env, Value... vals) {
					runInit( env );
					return null;
			}
	};

	private void runInit(Env parentEnv) {

			Env env;
			EnvRecord env6;
			Clos closRingInit;

			env = new Env( new EnvRecord(FORMAT_7), parentEnv);
			env6 = env.level();
			// The runtime unit goes first; the globals looked up below, such as rtAddStrings and
			// categoryMake, are read after it has loaded.
			invokeVoidNoArgs( this.runtime_init );
			Globals.setGlobal( "sit_char0", Clos.fromValue( Globals.getGlobal( "noOperation" ) ) );
			closRingInit = new Clos(env, ringInitFn); // this is just a local fn in java.
			// the sit_ring unit has not been loaded yet
			env6.setField(1, "", Value.U.fromBool(false));

			// register the export name "characteristic" with its hash
			Word[] idArr = new Word[1]; idArr[0] = Word.U.fromSInt(424512391); 
			// Both records have size and nsize of 1, matching the one-element arrays.
			Word[] nameArr = new Word[1]; nameArr[0] = Word.U.fromArray( "characteristic\0".toCharArray() );
			Record idRec = new Record( FORMAT_5 );
			idRec.setField( 0, "size", Value.U.fromSInt(1) );
			idRec.setField( 1, "nsize", Value.U.fromSInt(1) );
			idRec.setField( 2, "values", Word.U.fromArray(idArr));

			Record nameRec = new Record( FORMAT_5 );
			nameRec.setField( 0, "size", Value.U.fromSInt(1) );
			nameRec.setField( 1, "nsize", Value.U.fromSInt(1) );
			nameRec.setField( 2, "values", Word.U.fromArray(nameArr));

			invokeVoidWords( Clos.fromValue( Globals.getGlobal( "rtAddStrings" ) ), Word.U.fromRec(idRec), Word.U.fromRec(nameRec) );

			// The closure reads the flag set above, so the flag has to be false before the loader
			// can run.
			env6.setField( 0, "Ring", invokeWordClosInt( Clos.fromValue( Globals.getGlobal( "rtLazyCatFrInit" ) ), closRingInit, 0 ) );
			// 658618027 here is the same hash that defineCharacteristicZero stores in its second
			// table.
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
	 * Fills this category's export and parent tables; vals must hold at least two entries, the
	 * category itself and the domain.
	 */
	private void defineCharacteristicZero(Env parentEnv, Word self, Word dom) {
			EnvRecord env2;
			Word[] a32;
			Word[] a33;
			Word[] a34;
			Word[] a35;

			Env env = parentEnv;
			env2 = env.level();

			// export hashes, type hashes and values, filled in after registration
			a32 = new Word[2]; 
			a33 = new Word[2]; 
			a34 = new Word[2]; 
			a35 = new Word[1]; 

			// Record({size,nsize,values})
			Record Arecord_0__ = new Record( FORMAT_5 );
			Arecord_0__.setField( 0, "size", Value.U.fromSInt(2) );
			Arecord_0__.setField( 1, "nsize", Value.U.fromSInt(2) );
			Arecord_0__.setField( 2, "values", Word.U.fromArray(a32));
			Record Arecord_1__ = new Record( FORMAT_5 );
			Arecord_1__.setField( 0, "size", Value.U.fromSInt(2) );
			Arecord_1__.setField( 1, "nsize", Value.U.fromSInt(2) );
			Arecord_1__.setField( 2, "values", Word.U.fromArray(a33));
			Record Arecord_2__ = new Record( FORMAT_5 );
			Arecord_2__.setField( 0, "size", Value.U.fromSInt(2) );
			Arecord_2__.setField( 1, "nsize", Value.U.fromSInt(2) );
			Arecord_2__.setField( 2, "values", Word.U.fromArray(a34));
			Record Arecord_3__ = new Record( FORMAT_5 );
			Arecord_3__.setField( 0, "size", Value.U.fromSInt(1) );
			Arecord_3__.setField( 1, "nsize", Value.U.fromSInt(1) );
			Arecord_3__.setField( 2, "values", Word.U.fromArray(a35));

			// The four records are handed over before their arrays are filled; slot 0 of each is
			// set before categoryAddParents! and slot 1 after it.
			invokeVoidWordRecords( Clos.fromValue( Globals.getGlobal( "categoryAddExports!" ) ), self, Arecord_0__, Arecord_1__, Arecord_2__ );
			a32[0] = Word.U.fromSInt(51482908); 
			a33[0] = Word.U.fromSInt(658618027); 
			a34[0] = dom;
			// Read from the environment slot that runInit filled with the lazy Ring loader's
			// result.
			a35[0] = Word.U.fromValue( env2.getField( 0, "Ring" ) );  // Parent Ring
			invokeWordWordRecordWord( Clos.fromValue( Globals.getGlobal( "categoryAddParents!" ) ), self, ( Arecord_3__ ), dom );
			// The same hash that runInit registered with the name "characteristic", so that export
			// gets the value zero below.
			a32[1] = Word.U.fromSInt(424512391); 
			a33[1] = Word.U.fromSInt(857429164); 
			a34[1] = Word.U.fromBInt( BigInteger.ZERO ); 
	}
	
	private Fn ringInitFn = new Fn("C2_sit__ring_MINUS_init") {
			public Value ocall(Env env, Value... vals) {
					// vals must hold at least one entry, and it is read as a signed int.
					Word ret = ringInit( env, vals[0].toSInt() );
					return ret;
			}
	};
	
	/**
	 * The flag in slot 1 makes the sit_ring unit load at most once per environment; every call
	 * returns the current Ring global.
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
									// Set before loading, so a nested call made while sit_ring
									// loads returns directly instead of loading again.
									rec.setField( 1, "", Value.U.fromBool( true ) );
									invokeVoidNoArgs( sit_ring_init );
							// The first call falls through to here after loading.
							case 0:
									return Word.U.fromValue( Globals.getGlobal("sit_ring_Ring_645260125") );
					}
			}
	}

	private static void invokeVoidWordRecords(Clos ato, Word x1, Record x2, Record x3, Record x4) {
			ato.call(new Value[]{x1, x2, x3, x4});
	}

	private static Word invokeWordWordRecordWord(Clos ato, Word x1, Record x2, Word x3) {
			Value result = ato.call(new Value[]{x1, x2, x3});
			return Word.U.fromValue(result);
	}

	private static void invokeVoidNoArgs(Clos ato) {
			ato.call(new Value[0]);
	}

	
	private static void invokeVoidWords(Clos ato, Word x1, Word x2) {
			ato.call(new Value[]{x1, x2});
	}

	private static Word invokeWordClosInt(Clos ato, Clos x1, int x2) {
			Value result = ato.call(new Value[]{x1, Value.U.fromSInt(x2)});
			return Word.U.fromValue(result);
	}

	private static Clos invokeClosInt(Clos ato, int x2) {
			Value result = ato.call(new Value[]{Value.U.fromSInt(x2)});
			return Clos.fromValue(result);
	}
	
	private static Word invokeWordChars(Clos ato, char[] x2) { // Name
			Value result = ato.call(new Value[]{Value.U.fromArray(x2)});
			return Word.U.fromValue(result);
	}

	private static Word invokeWordClosClosWord(Clos ato, Clos x1, Clos x2, Word x3) {
			Value result = ato.call(new Value[]{x1, x2, x3});
			return Word.U.fromValue(result);
	}


}
