/*
 * Sets up one module environment, loads the runtime, binds the global "sm_vt" to the closure found
 * under "noOperation", and registers a global category built by "categoryMake". Five lazy bodies
 * share that environment; each loads one other module the first time it runs and then returns one
 * of that module's globals. The environment has ten slots: slots 0–4 hold the lazy values from
 * "rtLazyCatFrInit", and slots 5–9 hold one done flag per loader. When the category body runs, it
 * adds exports to the category and then adds the five lazy values as its parents. Nothing runs
 * until `run()` is called.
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

public class sm_vt implements FoamClass {

  /**
   * Three fields per record: size, nsize and values, in that order, as `initVariableType` fills
   * them.
   */
  private static Format recordFormat = new Format(3);
  /**
   * Ten slots. 0–4 hold the lazy values (Serializable, Hash, TotallyOrdered, Parsable, Expression)
   * and 5–9 hold the done flags for the five loaders.
   */
  private static Format envFormat = new Format(10);

  /**
   * Entry closure with a null environment around `sm_vtBody`; `run()` invokes it.
   */
  private Clos sm_vt_init;
  /**
   * `initSmVt` calls this loader directly. The other five loaders are called only from their lazy
   * bodies, and only while the matching done flag is false.
   */
  private Clos runtime_init;
  private Clos sal_torder_init;
  private Clos sit_basic_init;
  private Clos sal_htype_init;
  private Clos sit_pable_init;
  private Clos sal_serial_init;

  private FoamContext ctxt;

  /**
   * Only builds closures; no module is loaded until `run()`.
   */
  public sm_vt(FoamContext ctxt) {
    this.ctxt = ctxt;
    sm_vt_init = new Clos(null, sm_vtBody);
    runtime_init = ctxt.createLoadFn("runtime");
    sal_torder_init = ctxt.createLoadFn("sal_torder");
    sit_basic_init = ctxt.createLoadFn("sit_basic");
    sal_htype_init = ctxt.createLoadFn("sal_htype");
    sit_pable_init = ctxt.createLoadFn("sit_pable");
    sal_serial_init = ctxt.createLoadFn("sal_serial");
  }

  public void run() {
    sm_vt_init.getProg().ocall(sm_vt_init.getEnv());
  }

  private Fn sm_vtBody = new Fn("C0_sm__vt") {
    public Value ocall(Env env, Value... argv) {
      initSmVt(env);
      return null;
    }
  };

  private void initSmVt(Env env) {
    Clos clos0 = null;
    Clos clos1 = null;
    Clos clos2 = null;
    Clos clos3 = null;
    Clos clos4 = null;

    // Each call of `initSmVt` makes a new level, so the done flags and lazy slots belong to that
    // call alone.
    Env smVtEnv = new Env(new EnvRecord(envFormat), env);
    EnvRecord curr = smVtEnv.level();

    // Loads the runtime first, because the globals read below, such as "noOperation" and
    // "rtLazyCatFrInit", come from it.
    invokeVoid(runtime_init);

    Globals.setGlobal("sm_vt",
        Clos.fromValue(Globals.getGlobal("noOperation")));

    clos0 = new Clos(smVtEnv, salTorderInitBody);

    clos1 = new Clos(smVtEnv, sitBasicInitBody);

    clos2 = new Clos(smVtEnv, salHtypeInitBody);

    clos3 = new Clos(smVtEnv, salSerialInitBody);

    clos4 = new Clos(smVtEnv, sitPableInitBody);

    // Clears all five flags before any loader closure is handed to "rtLazyCatFrInit", so the first
    // run of each lazy body sees false and calls its loader.
    curr.setField(/* _Done */5, "", Value.U.fromBool(false));
    curr.setField(/* _Done */6, "", Value.U.fromBool(false));
    curr.setField(/* _Done */7, "", Value.U.fromBool(false));
    curr.setField(/* _Done */8, "", Value.U.fromBool(false));
    curr.setField(/* _Done */9, "", Value.U.fromBool(false));
    // Each slot gets what "rtLazyCatFrInit" returns for a loader closure and index 0. The slot
    // numbers (2, 4, 1, 0, 3) differ from the order the closures were made; `initVariableType`
    // reads them back by the same numbers.
    curr.setField(/* TotallyOrderedType */2, "TotallyOrderedType",
        invokeWordWithClosInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), clos0, 0));

    curr.setField(/* ExpressionType */4, "ExpressionType",
        invokeWordWithClosInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), clos1, 0));

    curr.setField(/* HashType */1, "HashType",
        invokeWordWithClosInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), clos2, 0));

    curr.setField(/* SerializableType */0, "SerializableType",
        invokeWordWithClosInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), clos3, 0));

    curr.setField(/* Parsable */3, "Parsable",
        invokeWordWithClosInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), clos4, 0));

    // "categoryMake" gets three values: a closure over this environment running
    // `variableTypeBody`, the closure that "rtConstSIntFn" returns for the constant, and the
    // result of "rtConstNameFn" on the name as a NUL-terminated char array.
    Globals.setGlobal("sm_vt_VariableType_388251207",
        invokeWordWithClosClosWord(
          Clos.fromValue(Globals.getGlobal("categoryMake")),
          new Clos(smVtEnv, variableTypeBody),
          (invokeClosWithInt(
            Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 626850484)),
          (invokeWordWithChars(
            Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "VariableType\0"
            .toCharArray()))));
  }

  /**
   * Passes the first two arguments on as Words: the category itself and its domain.
   */
  private Fn variableTypeBody = new Fn("C1_VariableType") {
    public Value ocall(Env env, Value... argv) {
      initVariableType(env, Word.U.fromValue(argv[0]), Word.U.fromValue(argv[1]));
      return null;
    }
  };

  /**
   * Reads the parent slots through `env.level()`, so it relies on `env` being the environment of
   * the closure made in `initSmVt`.
   */
  private void initVariableType(Env env, Word self,
      Word dom) {

    EnvRecord curr = env.level();

    Word[] values0 = new Word[1];
    Word[] values1 = new Word[1];
    Word[] values2 = new Word[1];
    Word[] values3 = new Word[5];

    // Three one-element export records, each with size and nsize of 1.
    Record r0 = new Record(recordFormat);
    r0.setField(0, "size", Value.U.fromSInt(1));
    r0.setField(1, "nsize", Value.U.fromSInt(1));
    r0.setField(2, "values", Word.U.fromArray(values0));
    Record r1 = new Record(recordFormat);
    r1.setField(0, "size", Value.U.fromSInt(1));
    r1.setField(1, "nsize", Value.U.fromSInt(1));
    r1.setField(2, "values", Word.U.fromArray(values1));
    Record r2 = new Record(recordFormat);
    r2.setField(0, "size", Value.U.fromSInt(1));
    r2.setField(1, "nsize", Value.U.fromSInt(1));
    r2.setField(2, "values", Word.U.fromArray(values2));

    // The records go to "categoryAddExports!" before their value arrays are filled in by the next
    // lines.
    invokeVoidWithRecords(
        Clos.fromValue(Globals.getGlobal("categoryAddExports!")),
        self, r0, r1, r2);

    // The second constant is the same one passed to "rtConstSIntFn" in `initSmVt`, and the third
    // export is the domain word.
    values0[0] = Word.U.fromSInt(51482908);
    values1[0] = Word.U.fromSInt(626850484);
    values2[0] = dom;

    // Collects the five lazy values in the order TotallyOrdered, Expression, Hash, Serializable,
    // Parsable, reading slots 2, 4, 1, 0, 3.
    values3[0] = Word.U.fromValue(curr.getField(/* TotallyOrderedType */2, "TotallyOrderedType"));
    values3[1] = Word.U.fromValue(curr.getField(/* ExpressionType */4, "ExpressionType"));
    values3[2] = Word.U.fromValue(curr.getField(/* HashType */1, "HashType"));
    values3[3] = Word.U.fromValue(curr.getField(/* SerializableType */0, "SerializableType"));
    values3[4] = Word.U.fromValue(curr.getField(/* Parsable */3, "Parsable"));

    // A five-element parent record. `dom` is passed again as the third argument, and the result of
    // "categoryAddParents!" is dropped.
    Record r3 = new Record(recordFormat);
    r3.setField(0, "size", Value.U.fromSInt(5));
    r3.setField(1, "nsize", Value.U.fromSInt(5));
    r3.setField(2, "values", Word.U.fromArray(values3));
    invokeWordWithRecord(
        Clos.fromValue(Globals.getGlobal("categoryAddParents!")),
        self, r3, dom);
  }

  /**
   * Converts the first argument to an int index and returns the loaded global.
   */
  private Fn salTorderInitBody = new Fn("C2_sal__torder_MINUS_init") {
    public Value ocall(Env env, Value... argv) {
      Word ret = salTorderInit(env, argv[0].toSInt());
      return ret;
    }
  };

  /**
   * A small state machine. Target -1 checks flag 5 and, if it is false, sets it before calling the
   * loader, so a call that re-enters during loading does not load again. Target 0 returns the
   * global; `idx` is not used.
   */
  private Word salTorderInit(Env env, int idx) {
    EnvRecord curr = env.level();

    int target = -1;
    for (;;) {
      switch (target) {
      case -1:
        if (curr.getField(/* _Done */5, "").toBool()) {
          target = 0;
        } else {
          curr.setField(/* _Done */5, "", Value.U.fromBool(true));
          invokeVoid(sal_torder_init);
          target = 0;
        }
        continue;
      case 0:
        return Word.U.fromValue(Globals.getGlobal("sal_torder_TotallyOrderedType_789626613"));
      default:
        throw new Error("Invalid target in salTorderInit");
      }
    }
  }

  private Fn sitBasicInitBody = new Fn("C3_sit__basic_MINUS_init") {
    public Value ocall(Env env, Value... argv) {
      Word ret = sitBasicInit(env, argv[0].toSInt());
      return ret;
    }
  };

  /**
   * `idx` picks the result. For example, 0 gives ExpressionType and 1 gives Symbol, while any
   * other value, say 7, moves to target 1 and also returns ExpressionType.
   */
  private Word sitBasicInit(Env env, int idx) {
    EnvRecord curr = env.level();

    int target = -1;
    for (;;) {
      switch (target) {
      case -1:
        if (curr.getField(/* _Done */6, "").toBool()) {
          target = 0;
        } else {
          curr.setField(/* _Done */6, "", Value.U.fromBool(true));
          invokeVoid(sit_basic_init);
          target = 0;
        }
        continue;
      case 0:
        switch (idx) {
        case 0:
          return Word.U.fromValue(Globals.getGlobal("sit_basic_ExpressionType_329132579"));
        case 1:
          return Word.U.fromValue(Globals.getGlobal("sit_basic_Symbol_099987610"));
        default:
          target = 1;
          continue;
        }
      case 1:
        return Word.U.fromValue(Globals.getGlobal("sit_basic_ExpressionType_329132579"));
      default:
        throw new Error("Invalid target in sitBasicInit");
      }
    }
  }

  private Fn salHtypeInitBody = new Fn("C4_sal__htype_MINUS_init") {
    public Value ocall(Env env, Value... argv) {
      Word ret = salHtypeInit(env, argv[0].toSInt());
      return ret;
    }
  };

  /**
   * Same pattern as `salTorderInit`, guarded by flag 7; `idx` is ignored.
   */
  private Word salHtypeInit(Env env, int idx) {
    EnvRecord curr = env.level();

    int target = -1;
    for (;;) {
      switch (target) {
      case -1:
        if (curr.getField(/* _Done */7, "").toBool()) {
          target = 0;
        } else {
          curr.setField(/* _Done */7, "", Value.U.fromBool(true));
          invokeVoid(sal_htype_init);
          target = 0;
        }
        continue;
      case 0:
        return Word.U.fromValue(Globals.getGlobal("sal_htype_HashType_474867357"));
      default:
        throw new Error("Invalid target in salHtypeInit");
      }
    }
  }

  private Fn sitPableInitBody = new Fn("C5_sit__pable_MINUS_init") {
    public Value ocall(Env env, Value... argv) {
      Word ret = sitPableInit(env, argv[0].toSInt());
      return ret;
    }
  };

  /**
   * Same pattern, guarded by flag 8; returns the Parsable global whatever `idx` is.
   */
  private Word sitPableInit(Env env, int idx) {
    EnvRecord curr = env.level();

    int target = -1;
    for (;;) {
      switch (target) {
      case -1:
        if (curr.getField(/* _Done */8, "").toBool()) {
          target = 0;
        } else {
          curr.setField(/* _Done */8, "", Value.U.fromBool(true));
          invokeVoid(sit_pable_init);
          target = 0;
        }
        continue;
      case 0:
        return Word.U.fromValue(Globals.getGlobal("sit_pable_Parsable_211233187"));
      default:
        throw new Error("Invalid target in sitPableInit");
      }
    }
  }

  private Fn salSerialInitBody = new Fn("C6_sal__serial_MINUS_init") {
    public Value ocall(Env env, Value... argv) {
      Word ret = salSerialInit(env, argv[0].toSInt());
      return ret;
    }
  };

  /**
   * Same pattern, guarded by flag 9; returns the SerializableType global whatever `idx` is.
   */
  private Word salSerialInit(Env env, int idx) {
    EnvRecord curr = env.level();

    int target = -1;
    for (;;) {
      switch (target) {
      case -1:
        if (curr.getField(/* _Done */9, "").toBool()) {
          target = 0;
        } else {
          curr.setField(/* _Done */9, "", Value.U.fromBool(true));
          invokeVoid(sal_serial_init);
          target = 0;
        }
        continue;
      case 0:
        return Word.U.fromValue(Globals.getGlobal("sal_serial_SerializableType_771740099"));
      default:
        throw new Error("Invalid target in salSerialInit");
      }
    }
  }

  /**
   * Packs the Word and three records into one argument array, in that order, and ignores the
   * result.
   */
  private static void invokeVoidWithRecords(Clos fn, Word arg0, Record arg1, Record arg2,
      Record arg3) {
    fn.call(new Value[] { arg0, arg1, arg2, arg3 });
  }

  /**
   * Calls with a Word, a record and a Word, and returns the result as a Word.
   */
  private static Word invokeWordWithRecord(Clos fn, Word arg0, Record arg1, Word arg2) {
    Value ret = fn.call(new Value[] { arg0, arg1, arg2 });
    return Word.U.fromValue(ret);
  }

  /**
   * Calls with an empty argument array.
   */
  private static void invokeVoid(Clos fn) {
    fn.call(new Value[0]);
  }

  /**
   * Wraps the int as a Value after the closure argument.
   */
  private static Word invokeWordWithClosInt(Clos fn, Clos arg0, int arg1) {
    Value ret = fn.call(new Value[] { arg0, Value.U.fromSInt(arg1) });
    return Word.U.fromValue(ret);
  }

  /**
   * Returns the result as a closure, which `initSmVt` passes on to "categoryMake".
   */
  private static Clos invokeClosWithInt(Clos fn, int arg0) {
    Value ret = fn.call(new Value[] { Value.U.fromSInt(arg0) });
    return Clos.fromValue(ret);
  }

  /**
   * Wraps the whole char array, trailing NUL included, as a single argument.
   */
  private static Word invokeWordWithChars(Clos fn, char[] arg0) {
    Value ret = fn.call(new Value[] { Value.U.fromArray(arg0) });
    return Word.U.fromValue(ret);
  }

  /**
   * Passes two closures and a Word, in that order, and returns the result as a Word.
   */
  private static Word invokeWordWithClosClosWord(Clos fn, Clos arg0, Clos arg1,
      Word arg2) {
    Value ret = fn.call(new Value[] { arg0, arg1, arg2 });
    return Word.U.fromValue(ret);
  }
}
