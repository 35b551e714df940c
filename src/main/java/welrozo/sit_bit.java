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

public class sit_bit implements FoamClass {
	
	private static Format RECORD3_FORMAT = new Format(3);
	
	private static Format BIT_LEVEL_FORMAT = new Format(11);
	
	private static Format TOP_LEVEL_FORMAT = new Format(6);
	
	private static Format TAGGED_FORMAT = new Format(2);
	
	private Clos sitBitInit; // initialises the module
	private Clos runtimeInit;
	private Clos sitBasicInit;
	private Clos sitLogiccatInit;
	private FoamContext ctxt;
	
	public sit_bit(FoamContext ctxt) {
		super();
		this.ctxt = ctxt;
		this.sitBitInit = new Clos(null,sitBitFn);
		
		this.runtimeInit = ctxt.createLoadFn("runtime");
		this.sitBasicInit = ctxt.createLoadFn("sit_basic");
		this.sitLogiccatInit = ctxt.createLoadFn("sit_logiccat");
		
		

	}


	public void run(){
		
		// runs the module
		sitBitInit.getProg().ocall(sitBitInit.getEnv());
	}
	
	private Fn sitBitFn = new Fn("C0_sit__bit"){
		public Value ocall(Env outerEnv, Value... args) {
			runSitBit(outerEnv);
			return null;
		}
	};
	
	private void runSitBit(Env fromEnv) {
		
		Clos logicCatClos;
		Clos basicDomClos;
		
		Env env = new Env(new EnvRecord(TOP_LEVEL_FORMAT),fromEnv);
		
		EnvRecord level = env.level();

		callVoidNoArgs(runtimeInit); // init runtime
		// init noOperation
		Globals.setGlobal("sit_bit", Clos.fromValue(Globals.getGlobal("noOperation")));
		
		
		logicCatClos = new Clos(env,logicCatInitFn);// for what follows
		basicDomClos = new Clos(env,basicInitFn);// for what follows
		
		Globals.setGlobal("sit_bit_Bit_820134505",callReturnWordWithClos(
				Clos.fromValue(Globals.getGlobal("domainMake")),new Clos(env,addLevel0Fn))); 
		
		// init flags
		level.setField(4, "", Value.U.fromBool(false));
		level.setField(5, "", Value.U.fromBool(false));
		

		
		Word[] hashes = new Word[11];
		Word[] names = new Word[11];
		
		hashes[0] = Word.U.fromSInt(200102);
		names[0] = Word.U.fromArray("=\u0000".toCharArray());
		hashes[1] = Word.U.fromSInt(770345191);
		names[1] = Word.U.fromArray("coerce\u0000".toCharArray());
		hashes[2] = Word.U.fromSInt(318526860);
		names[2] = Word.U.fromArray("not\u0000".toCharArray());
		hashes[3] = Word.U.fromSInt(316169058);
		names[3] = Word.U.fromArray("Rep\u0000".toCharArray());
		hashes[4] = Word.U.fromSInt(13900568);
		names[4] = Word.U.fromArray("false\u0000".toCharArray());
		hashes[5] = Word.U.fromSInt(472600579);
		names[5] = Word.U.fromArray("extree\u0000".toCharArray());
		hashes[6] = Word.U.fromSInt(315064942);
		names[6] = Word.U.fromArray("and\u0000".toCharArray());
		hashes[7] = Word.U.fromSInt(349311168);
		names[7] = Word.U.fromArray("false?\u0000".toCharArray());
		hashes[8] = Word.U.fromSInt(693936652);
		names[8] = Word.U.fromArray("true?\u0000".toCharArray());
		hashes[9] = Word.U.fromSInt(51504051);
		names[9] = Word.U.fromArray("or\u0000".toCharArray());
		hashes[10] = Word.U.fromSInt(11137124);
		names[10] = Word.U.fromArray("true\u0000".toCharArray());

		
		Record hashesRec = new Record(RECORD3_FORMAT);
		hashesRec.setField(0,"size", Value.U.fromSInt(11));
		hashesRec.setField(1,"nsize", Value.U.fromSInt(11));
		hashesRec.setField(2,"values", Word.U.fromArray(hashes));
		
		Record namesRec = new Record(RECORD3_FORMAT);
		namesRec.setField(0,"size", Value.U.fromSInt(11));
		namesRec.setField(1,"nsize", Value.U.fromSInt(11));
		namesRec.setField(2,"values", Word.U.fromArray(names));
		
		callVoid2Records(Clos.fromValue(Globals.getGlobal("rtAddStrings")), Word.U.fromRec(hashesRec), Word.U.fromRec(namesRec));
		
		
		level.setField(2, "BooleanAlgebra", callReturnWordClosInt(
				Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), logicCatClos, 0));
		
		
		level.setField(1, "Boolean", callReturnWordClosInt(
				Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), basicDomClos, 0));
		
		level.setField(3, "dom", Word.U.fromValue(level.getField(1,"Boolean")));
		
		level.setField(0, "=", callReturnClos(
				Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")),callReturnWordWordInts(
						Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),Word.U.fromValue(level.getField(3, "dom")) , 200102, 922589195 )));
		
		
		
		
		

	}
	
	private Fn addLevel0Fn = new Fn("C1_addLevel0"){
		public Value ocall(Env outerEnv, Value... args) {
			Clos dom = addLevel0(outerEnv,Word.U.fromValue(args[0]));
			return dom;
		}
	};
	
	private Clos addLevel0(Env fromEnv, Word sourceDom) {
		Env env = new Env(null,fromEnv);
		callReturnWord2(Clos.fromValue(Globals.getGlobal("domainAddNameFn!")), sourceDom,
				callReturnWordWithChars(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "Bit\u0000".toCharArray()));
		callReturnWordWordInt(Clos.fromValue(Globals.getGlobal("domainAddHash!")), sourceDom, 313055066);
		Clos domain = new Clos(env,addLevel1Fn);
		return domain;
	}
	
	private Fn addLevel1Fn = new Fn("C2_addLevel1"){
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = addLevel1(outerEnv,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
			return dom;
		}
	};
	
	private Word addLevel1(Env fromEnv, Word me, Word hash) {
		
		Word rep = null;
		
		int unaryHash = 0;
		int binaryHash = 0;
		int notHash = 0;
		int coerceHash = 0;
		int extreeHash = 0;
		int eqHash = 0;
		int constHash = 0;
		
		Env parentEnv = fromEnv.parent();
		Env env = new Env(new EnvRecord(BIT_LEVEL_FORMAT),fromEnv);
		EnvRecord level = env.level();
		EnvRecord parentLevel = parentEnv.level();

		Word[] names = new Word[12];
		Word[] hashes = new Word[12];
		Word[] values = new Word[12];
		

		
		Word dispatch = callReturnWordWord(
				Clos.fromValue(Globals.getGlobal("domainMakeDispatch")), me);
		
		level.setField(10, "", Value.U.fromSInt(hash.toSInt()));
		level.setField(8, "true?", new Clos(env, trueQFn));
		level.setField(7, "false?", new Clos(env, falseQFn));
		level.setField(6, "and", new Clos(env, andFn));
		level.setField(5, "or", new Clos(env, orFn));
		level.setField(4, "not", new Clos(env, notFn));
		level.setField(2, "coerce", new Clos(env, coerce1Fn));
		level.setField(3, "coerce", new Clos(env, coerce2Fn));
		level.setField(1, "extree", new Clos(env, extreeFn));
		level.setField(0, "=", new Clos(env, eqFn));
		
		// type hashes of the exported signatures
		int i1 = foamj.Math.hashCombine(level.getField(10, "").toSInt(), 51489085);
		int i2 = foamj.Math.hashCombine(32236, i1);
		unaryHash = foamj.Math.hashCombine(740244383, i2);
		int i3 = foamj.Math.hashCombine(level.getField(10, "").toSInt(), i1);
		int i4 = foamj.Math.hashCombine(32236, i3);
		binaryHash = foamj.Math.hashCombine(level.getField(10, "").toSInt(), i4);
		notHash = foamj.Math.hashCombine(level.getField(10, "").toSInt(), i2);
		coerceHash = foamj.Math.hashCombine(level.getField(10, "").toSInt(), 962982603);
		extreeHash = foamj.Math.hashCombine(608805758, i2);
		eqHash = foamj.Math.hashCombine(740244383, i4);
		constHash = level.getField(10, "").toSInt();

		Record namesRec = new Record(RECORD3_FORMAT);
		namesRec.setField(0,"size", Value.U.fromSInt(12));
		namesRec.setField(1,"nsize", Value.U.fromSInt(12));
		namesRec.setField(2,"values", Word.U.fromArray(names));
		
		Record hashesRec = new Record(RECORD3_FORMAT);
		hashesRec.setField(0,"size", Value.U.fromSInt(12));
		hashesRec.setField(1,"nsize", Value.U.fromSInt(12));
		hashesRec.setField(2,"values", Word.U.fromArray(hashes));
		
		Record valuesRec = new Record(RECORD3_FORMAT);
		valuesRec.setField(0,"size", Value.U.fromSInt(12));
		valuesRec.setField(1,"nsize", Value.U.fromSInt(12));
		valuesRec.setField(2,"values", Word.U.fromArray(values));
		
		callVoidWithRecords(Clos.fromValue(Globals.getGlobal("domainAddExports!")), 
				me, namesRec, hashesRec, valuesRec);
		
		callReturnWord3(Clos.fromValue(Globals.getGlobal("domainAddDefaults!")), me, 
				Word.U.fromValue(parentLevel.getField(2,"BooleanAlgebra")), dispatch);
		
		level.setField(9, "Rep", callReturnWordNoArgs(
				Clos.fromValue(Globals.getGlobal("domainMakeDummy"))));
		
		rep = Word.U.fromValue(level.getField(9, "Rep"));
		
		level.setField(9, "Rep", Word.U.fromValue(parentLevel.getField(1,"Boolean")));
		
		callVoid2Words(Clos.fromValue(Globals.getGlobal("domainFill!")), rep,
				Word.U.fromValue(level.getField(9, "Rep")));
		
		level.setField(9, "Rep", rep);
		
		// fill in the export tables registered above
		names[0] = Word.U.fromSInt(316169058 );
		names[1] = Word.U.fromSInt(693936652 );
		names[2] = Word.U.fromSInt(349311168 );
		names[3] = Word.U.fromSInt(315064942 );
		names[4] = Word.U.fromSInt(51504051 );
		names[5] = Word.U.fromSInt(318526860 );
		names[6] = Word.U.fromSInt(770345191 );
		names[7] = Word.U.fromSInt(770345191 );
		names[8] = Word.U.fromSInt(472600579 );
		names[9] = Word.U.fromSInt(200102 );
		names[10] = Word.U.fromSInt(11137124 );
		names[11] = Word.U.fromSInt(13900568 );
		
		hashes[0] = Word.U.fromSInt(850925108 );
		hashes[1] = Word.U.fromSInt(unaryHash );
		hashes[2] = Word.U.fromSInt(unaryHash );
		hashes[3] = Word.U.fromSInt(binaryHash );
		hashes[4] = Word.U.fromSInt(binaryHash );
		hashes[5] = Word.U.fromSInt(notHash );
		hashes[6] = Word.U.fromSInt(coerceHash );
		hashes[7] = Word.U.fromSInt(unaryHash );
		hashes[8] = Word.U.fromSInt(extreeHash );
		hashes[9] = Word.U.fromSInt(eqHash );
		hashes[10] = Word.U.fromSInt(constHash );
		hashes[11] = Word.U.fromSInt(constHash );
	
		values[0] = Word.U.fromValue(level.getField(9, "Rep"));
		values[1] = Word.U.fromClos(Clos.fromValue(level.getField(8, "true?")));
		values[2] = Word.U.fromClos(Clos.fromValue(level.getField(7, "false?")));
		values[3] = Word.U.fromClos(Clos.fromValue(level.getField(6, "and")));
		values[4] = Word.U.fromClos(Clos.fromValue(level.getField(5, "or")));
		values[5] = Word.U.fromClos(Clos.fromValue(level.getField(4, "not")));
		values[6] = Word.U.fromClos(Clos.fromValue(level.getField(2, "coerce")));
		values[7] = Word.U.fromClos(Clos.fromValue(level.getField(3, "coerce")));
		values[8] = Word.U.fromClos(Clos.fromValue(level.getField(1, "extree")));
		values[9] = Word.U.fromClos(Clos.fromValue(level.getField(0, "=")));
		values[10] = Word.U.fromBool(true);
		values[11] = Word.U.fromBool(false);
		
		return me;
		

		
	}
	
	private Fn trueQFn = new Fn("C3_true_QMARK_"){
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = trueQ(outerEnv,Word.U.fromValue(args[0]));
			return dom;
		}
	};
	
	private Word trueQ(Env outerEnv, Word arg) {
		return arg;
	}
	
	private Fn falseQFn = new Fn("C4_false_QMARK_"){
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = falseQ(outerEnv,Word.U.fromValue(args[0]));
			return dom;
		}
	};
	
	private Word falseQ(Env outerEnv, Word arg) {
		return Word.U.fromBool(!arg.toBool());
	}
	
	private Fn andFn = new Fn("C5_and"){
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = and(outerEnv,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
			return dom;
		}
	};
	
	private Word and(Env outerEnv, Word s, Word t) {
		boolean result = true;
		int target = -1;
		while (true) {
			switch (target) {
			case -1:			
				if(s.toBool()) {
					target = 3;
					break;
				}
			case 0: 
				result = false;
				return Word.U.fromBool(result);
			case 1:
				return Word.U.fromBool(result);

			case 3:
				if(t.toBool()) {
					target = 1;
					break;
				}
				target = 0;
				break;
			}
		}
		
		
	}
	
	private Fn orFn = new Fn("C6_or"){
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = or(outerEnv,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
			return dom;
		}
	};
	
	private Word or(Env outerEnv, Word s, Word t) {
		boolean result = false;
		int target = -1;
		while (true) {
			switch (target) {
			case -1:			
				if(s.toBool()) {
					target = 0;
					break;
				}
				if(t.toBool()) {
					target = 0;
					break;
				}
				return Word.U.fromBool(result);
			case 0: 
				result = true;
			case 1:
				return Word.U.fromBool(result);

			}
		}

	}
	
	private Fn notFn = new Fn("C7_not"){
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = not(outerEnv,Word.U.fromValue(args[0]));
			return dom;
		}
	};
	
	private Word not(Env outerEnv, Word arg) {
		return Word.U.fromBool(!arg.toBool());
	}
	
private Fn coerce1Fn = new Fn("C8_coerce"){
		
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = coerce1(outerEnv,Word.U.fromValue(args[0]));
			return dom;
		}
	};
	
	private Word coerce1(Env outerEnv, Word arg) {
		return arg;
	}
	
private Fn coerce2Fn = new Fn("C9_coerce"){
		
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = coerce2(outerEnv,Word.U.fromValue(args[0]));
			return dom;
		}
	};
	
	private Word coerce2(Env outerEnv, Word s) {
		return s;
	}
	
	private Fn extreeFn = new Fn("C10_extree"){
		
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = extree(outerEnv,Word.U.fromValue(args[0]));
			return dom;
		}
	};
	
	private Word extree(Env outerEnv, Word b) {
		Record tmp1 = new Record(TAGGED_FORMAT);
		tmp1.setField(0, "tag", Value.U.fromSInt(0));
		tmp1.setField(1, "value", b);
		Record tmp0 = new Record(TAGGED_FORMAT);
		tmp0.setField(0, "tag", Value.U.fromSInt(0));
		tmp0.setField(1, "value", Word.U.fromRec(tmp1));
		return Word.U.fromRec(tmp0);	
	}
	
	private Fn eqFn = new Fn("C11__EQ_"){
		
		public Value ocall(Env outerEnv, Value... args) {
			Word dom = eq(outerEnv,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
			return dom;
		}
	};
	
	private Word eq(Env outerEnv, Word a, Word b) {
		
		Env env0 = outerEnv.parent();
		Env env1 = env0.parent();
		EnvRecord level1 = env1.level();
		
		Clos eqFn = Clos.fromValue(level1.getField(0,"="));
		
		return callReturnWordWord2(eqFn, a, b);
	}
	

	
	private Fn basicInitFn = new Fn("C12_sit__basic_MINUS_init"){
		
		public Value ocall(Env fromEnv, Value... args) {
			Word dom = basicInit(fromEnv,args[0].toSInt());
			return dom;
		}
	};
	
	private Word basicInit(Env fromEnv, int i0) {
		EnvRecord level = fromEnv.level();
		
		// load sit_basic once, guarded by flag 4
		int target = -1;
		while (true) {
			switch (target) {
			case -1:		
				
				if (level.getField(4, "").toBool()) {
					target = 0;
					break;
				}
				level.setField(4, "", Value.U.fromBool(true));
				callVoidNoArgs(sitBasicInit);
			case 0: 
				return Word.U.fromValue(Globals.getGlobal("sit_basic_Boolean_780090634"));
			}
		}
		
	}
	
	private Fn logicCatInitFn = new Fn("C13_sit__logiccat_MINUS_init"){
		
		public Value ocall(Env fromEnv, Value... args) {
			Word dom = logicCatInit(fromEnv,args[0].toSInt());
			return dom;
		}
	};
	
	private Word logicCatInit(Env fromEnv, int i0) {
		EnvRecord level = fromEnv.level();
		
		// load sit_logiccat once, guarded by flag 5
		int target = -1;
		while (true) {
			switch (target) {
			case -1:		
				
				if (level.getField(5, "").toBool()) {
					target = 0;
					break;
				}
				level.setField(5, "", Value.U.fromBool(true));
				callVoidNoArgs(sitLogiccatInit);
			case 0: 
				return Word.U.fromValue(Globals.getGlobal("sit_logiccat_BooleanAlgebra_930639717"));
			}
		}
		
	}
	
	// helper functions
	
	private static Word callReturnWordWord(Clos fn, Word arg1) {
		Value[] args = {arg1};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWord2(Clos fn, Word arg1, Word arg2) {
		Value[] args = {arg1, arg2};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWordWord2(Clos fn, Word arg1, Word arg2) {
		Value[] args = {arg1, arg2};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWord3(Clos fn, Word b1, Word b2, Word b3) {
		Value[] args = {b1,b2,b3};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWordClosInt(Clos fn, Clos clos1, int i) {
		Value[] args = {clos1,Value.U.fromSInt(i)};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWordWordInt(Clos fn, Word word, int i) {
		Value[] args = {word, Value.U.fromSInt(i)};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWordWordInts(Clos fn, Word word, int i1, int i2) {
		Value[] args = {word, Value.U.fromSInt(i1),Value.U.fromSInt(i2)};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWordWithClos(Clos fn, Clos arg1) {
		Value[] args = {arg1};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWordWithChars(Clos fn, char[] chars) {
		Value[] args = {Value.U.fromArray(chars)};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Word callReturnWordNoArgs(Clos fn) {
		Value[] args = {};
		Value result = fn.call(args);
		return Word.U.fromValue(result);
	}
	
	private static Clos callReturnClos(Clos fn, Word arg) {
		Value[] args = {arg};
		Value result = fn.call(args);
		return Clos.fromValue(result);
	}
	
	private static void callVoidWithRecords(Clos fn, Word dom, Record r0, Record r1, Record r2) {
		Value[] args = {dom,r0,r1,r2};
		fn.call(args);
	}

	private static void callVoidNoArgs(Clos fn) {
		Value[] args = {};
		fn.call(args);
	}
	
	private static void callVoid2Words(Clos fn, Word word1, Word word2) {
		Value[] args = {word1,word2};
		fn.call(args);
	}
	
	private static void callVoid2Records(Clos fn, Word dom, Word levelField) {
		Value[] args = {dom,levelField};
		fn.call(args);
	}
	
	
}
