/*
 * Builds and registers, when run() is called, a runtime domain offering three operations:
 * integerRoots, rationalRoots and factor. run executes init, which creates the shared six-slot
 * environment, registers the domain through domainMake and an extend entry through extendMake, and
 * stores three lazily loaded values: FactorizationRing, UnivariateIntegralFactorizer and
 * GMPInteger. When the runtime builds the domain, addLevel0 attaches its name and hash, then
 * addLevel1 fills its export table with one closure per operation. Each operation takes an
 * argument P, applies the factorizer to the domain's dispatch value and P, and looks up the
 * matching export by name code and type hash. It then returns a closure that forwards calls to
 * that export. The modules behind the lazy values are loaded on demand, at most once each, by
 * flag-guarded init closures whose flags live in the shared environment.
 */
package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.EnvRecord;
import foamj.Fn;
import foamj.Format;
import foamj.Globals;
import foamj.MultiRecord;
import foamj.Record;
import foamj.Value;
import foamj.Word;

public class sit_zfringg implements foamj.FoamClass {
  /**
   * Three-slot layout (size, nsize, values) used for every array record built here; size and nsize
   * are set to the array length each time.
   */
  private static Format ARRAY_RECORD_FORMAT = new Format(3);

  /**
   * Per-call environment for integerRoots: slot 0 holds P, slot 1 the looked-up export, slot 2 the
   * factorizer domain built for P.
   */
  private static Format INTEGER_ROOTS_FORMAT = new Format(3);

  /**
   * Same slot plan as INTEGER_ROOTS_FORMAT, used by rationalRoots.
   */
  private static Format RATIONAL_ROOTS_FORMAT = new Format(3);

  /**
   * Two-slot layout for the pair of words factorGetter returns.
   */
  private static Format MULTI_RESULT_FORMAT = new Format(2);

  /**
   * Same slot plan as INTEGER_ROOTS_FORMAT, used by factor.
   */
  private static Format FACTOR_FORMAT = new Format(3);

  /**
   * Domain state built in addLevel1: slots 0-2 hold the factor, rationalRoots and integerRoots
   * closures, slot 3 the dispatch value "%", slot 4 the int received as i_0.
   */
  private static Format ADD_LEVEL_FORMAT = new Format(5);

  /**
   * Lazy-getter state: slot 0 the getter, slot 1 the resolved flag, slot 2 the self closure handed
   * out to callers.
   */
  private static Format LAZY_FORMAT = new Format(3);

  /**
   * Shared init state: slot 0 GMPInteger, 1 FactorizationRing, 2 UnivariateIntegralFactorizer, and
   * slots 3-5 the loaded flags for the gcdintg, zfactor and fring modules.
   */
  private static Format INIT_FORMAT = new Format(6);

  /**
   * Entry closure with a null environment; run invokes it, so init's environment has no parent.
   */
  private foamj.Clos sit_zfringg_init;

  /**
   * Load closures from ctxt for the four modules this one depends on; calling one runs that
   * module's initialization.
   */
  private foamj.Clos runtime_init;

  private foamj.Clos sit_gcdintg_init;

  private foamj.Clos sit_zfactor_init;

  private foamj.Clos sit_fring_init;

  private foamj.FoamContext ctxt;

  /**
   * The constructor only creates closures; no module code runs until run is called.
   */
  public sit_zfringg(foamj.FoamContext ctxt) {
    this.ctxt = ctxt;
    sit_zfringg_init = new Clos(null, initFn);
    runtime_init = ctxt.createLoadFn("runtime");
    sit_gcdintg_init = ctxt.createLoadFn("sit_gcdintg");
    sit_zfactor_init = ctxt.createLoadFn("sit_zfactor");
    sit_fring_init = ctxt.createLoadFn("sit_fring");
  }

  public void run() {
    sit_zfringg_init.getProg().ocall(sit_zfringg_init.getEnv());
  }

  private foamj.Fn initFn = new Fn("C0_sit__zfringg") {
    @Override
    public Value ocall(Env env, Value... vals) {
      init(env);
      return null;
    }
  };

  private void init(Env e_0) {
    Clos t_0 = null;
    Clos t_1 = null;
    Clos t_2 = null;
    Env e_1 = new Env(new EnvRecord(INIT_FORMAT), e_0);
    EnvRecord el_1 = e_1.level();
    // The runtime module is loaded before any of the globals read below are looked up.
    callVoid(runtime_init);
    Globals.setGlobal("sit_zfringg", Clos.fromValue(Globals
            .getGlobal("noOperation")));
    // t_0, t_1 and t_2 capture e_1, so the init closures can later read and set the loaded flags
    // in slots 3-5.
    t_0 = new Clos(e_1, fringInitFn);
    t_1 = new Clos(e_1, zfactorInitFn);
    // The domain is stored under this global key; extend reads the same key back when it fills its
    // array.
    Globals.setGlobal(
            "sit_zfringg_GMPInteger_237895963",
            callWordClos(Clos.fromValue(Globals.getGlobal("domainMake")),
                    new Clos(e_1, addLevel0Fn)));
    t_2 = new Clos(e_1, gcdintgInitFn);
    Globals
            .setGlobal(
                    "sit_zfringg_GMPInteger_1031173932",
                    callWordClos(Clos.fromValue(Globals
                            .getGlobal("extendMake")), new Clos(e_1, extendFn)));
    // Clear the three loaded flags; fringInit, zfactorInit and gcdintgInit test and set them so
    // each module is loaded at most once.
    el_1.setField(3, "", Value.U.fromBool(false));
    el_1.setField(4, "", Value.U.fromBool(false));
    el_1.setField(5, "", Value.U.fromBool(false));
    // Parallel tables for rtAddStrings: entry i of words_1 is the name code for the NUL-terminated
    // name at entry i of words_8, so both must keep the same order and length 3. The same codes
    // identify the exports in addLevel1 and in the per-call lookups.
    Word[] words_1 = new Word[3];
    Word[] words_8 = new Word[3];
    words_1[0] = Word.U.fromSInt(432805877);
    words_8[0] = Word.U.fromArray("factor\0".toCharArray());
    words_1[1] = Word.U.fromSInt(886852337);
    words_8[1] = Word.U.fromArray("integerRoots\0".toCharArray());
    words_1[2] = Word.U.fromSInt(42472646);
    words_8[2] = Word.U.fromArray("rationalRoots\0".toCharArray());
    Record r_2 = new Record(ARRAY_RECORD_FORMAT);
    r_2.setField(0, "size", Value.U.fromSInt(3));
    r_2.setField(1, "nsize", Value.U.fromSInt(3));
    r_2.setField(2, "values", Word.U.fromArray(words_1));
    Record r_3 = new Record(ARRAY_RECORD_FORMAT);
    r_3.setField(0, "size", Value.U.fromSInt(3));
    r_3.setField(1, "nsize", Value.U.fromSInt(3));
    r_3.setField(2, "values", Word.U.fromArray(words_8));
    callVoidWordWordRecords(
            Clos.fromValue(Globals.getGlobal("rtAddStrings")), Word.U
                    .fromRec(r_2), Word.U.fromRec(r_3));
    // FactorizationRing stays lazy: rtLazyCatFrInit receives t_0, which runs fringInit when the
    // value is first needed.
    el_1.setField(1, "FactorizationRing", callWordClosInt(Clos
            .fromValue(Globals.getGlobal("rtLazyCatFrInit")), t_0, 0));
    // The factorizer is a delayed init of zfactorInit, wrapped by stdGetWordWordRetWord0; the
    // operations later call it with two words, "%" and P.
    el_1.setField(2, "UnivariateIntegralFactorizer", callToClos(Clos
            .fromValue(Globals.getGlobal("stdGetWordWordRetWord0")),
            (callWordClosInt(Clos.fromValue(Globals.getGlobal("rtDelayedInit!")),
                    t_1, 0))));
    // GMPInteger is set last, through t_2 and gcdintgInit; extend reads it from slot 0.
    el_1.setField(0, "GMPInteger", callWordClosInt(Clos
            .fromValue(Globals.getGlobal("rtLazyDomFrInit")), t_2, 0));
  }

  private foamj.Fn addLevel0Fn = new Fn("C1_addLevel0") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = addLevel0(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  /**
   * First construction stage: gives d_0 its constant name and hash, then returns the second-stage
   * closure. e_1 has no record of its own, so closures created under it reach init's environment
   * one level up.
   */
  private Clos addLevel0(Env e_0, Word d_0) {
    Env e_1 = new Env(null, e_0);
    callWordWordWordPair(Clos.fromValue(Globals.getGlobal("domainAddNameFn!")),
            d_0, callWordChars(Clos.fromValue(Globals
                    .getGlobal("rtConstNameFn")), "GMPInteger\0".toCharArray()));
    callWordWordInt(Clos.fromValue(Globals.getGlobal("domainAddHash!")), d_0,
            896386508);
    return new Clos(e_1, addLevel1Fn);
  }

  private foamj.Fn addLevel1Fn = new Fn("C2_addLevel1") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Word ret = addLevel1(env, Word.U.fromValue(vals[0]), Word
              .U.fromValue(vals[1]));
      return ret;
    }
  };

  /**
   * Second construction stage: creates the domain's own environment, registers its exports and
   * defaults, and returns d_0 unchanged.
   */
  private Word addLevel1(Env e_0, Word d_0, Word i_0) {
    int i_1 = 0;
    int i_2 = 0;
    // e_0 is addLevel0's empty level, so its parent is init's environment, which holds
    // FactorizationRing.
    Env e_1 = e_0.parent();
    // The three operation closures capture e_2, so each of them can read "%" and the int in slot 4
    // later.
    Env e_2 = new Env(new EnvRecord(ADD_LEVEL_FORMAT), e_0);
    EnvRecord el_2 = e_2.level();
    EnvRecord el_1 = e_1.level();
    Word[] words_1 = new Word[3];
    Word[] words_15 = new Word[3];
    Word[] words_16 = new Word[3];
    Word w_0 = callWordToWord(Clos.fromValue(Globals
            .getGlobal("domainMakeDispatch")), d_0);
    el_2.setField(3, "%", w_0);
    // Storing i_0 in slot 4 makes both type hashes below, and the factor lookup hash, vary with
    // it.
    el_2.setField(4, "", Value.U.fromSInt(i_0.toSInt()));
    el_2.setField(2, "integerRoots", new Clos(e_2, integerRootsFn));
    el_2.setField(1, "rationalRoots", new Clos(e_2, rationalRootsFn));
    el_2.setField(0, "factor", new Clos(e_2, factorFn));
    // i_1 becomes the type hash shared by integerRoots and rationalRoots, and i_2 the hash for
    // factor; both fold in i_3, and i_2 also folds in slot 4 directly.
    i_1 = foamj.Math.hashCombine(el_2.getField(4, "").toSInt(), 161835414);
    i_1 = foamj.Math.hashCombine(i_1, 51489085);
    int i_3 = foamj.Math.hashCombine(32236, i_1);
    i_1 = foamj.Math.hashCombine(454252076, i_3);
    i_2 = foamj.Math.hashCombine(foamj.Math.hashCombine(121588353, foamj.Math
            .hashCombine(el_2.getField(4, "").toSInt(), 606866838)), i_3);
    // The three arrays are wrapped and registered while still empty and are only filled at the
    // end; entry i of all three must describe the same export.
    Record r_4 = new Record(ARRAY_RECORD_FORMAT);
    r_4.setField(0, "size", Value.U.fromSInt(3));
    r_4.setField(1, "nsize", Value.U.fromSInt(3));
    r_4.setField(2, "values", Word.U.fromArray(words_1));
    Record r_5 = new Record(ARRAY_RECORD_FORMAT);
    r_5.setField(0, "size", Value.U.fromSInt(3));
    r_5.setField(1, "nsize", Value.U.fromSInt(3));
    r_5.setField(2, "values", Word.U.fromArray(words_15));
    Record r_6 = new Record(ARRAY_RECORD_FORMAT);
    r_6.setField(0, "size", Value.U.fromSInt(3));
    r_6.setField(1, "nsize", Value.U.fromSInt(3));
    r_6.setField(2, "values", Word.U.fromArray(words_16));
    callVoidWordRecords(Clos.fromValue(Globals.getGlobal("domainAddExports!")),
            d_0, r_4, r_5, r_6);
    // Defaults come from the lazy FactorizationRing in init's slot 1, paired with this domain's
    // dispatch value.
    callWordWordWordWord(Clos.fromValue(Globals.getGlobal("domainAddDefaults!")),
            d_0, Word.U.fromValue(el_1.getField(1, "FactorizationRing")),
            w_0);
    // Each entry holds a name code, a type hash and the closure; integerRoots and rationalRoots
    // share hash i_1.
    words_1[0] = Word.U.fromSInt(886852337);
    words_15[0] = Word.U.fromSInt(i_1);
    words_16[0] = Word.U.fromClos(Clos.fromValue(el_2.getField(2,
            "integerRoots")));
    words_1[1] = Word.U.fromSInt(42472646);
    words_15[1] = Word.U.fromSInt(i_1);
    words_16[1] = Word.U.fromClos(Clos.fromValue(el_2.getField(1,
            "rationalRoots")));
    words_1[2] = Word.U.fromSInt(432805877);
    words_15[2] = Word.U.fromSInt(i_2);
    words_16[2] = Word.U.fromClos(Clos.fromValue(el_2.getField(0, "factor")));
    return d_0;
  }

  private foamj.Fn integerRootsFn = new Fn("C3_integerRoots") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = integerRoots(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  /**
   * Builds, on each call, the factorizer domain for P and returns a closure that forwards to that
   * domain's integerRoots export.
   */
  private Clos integerRoots(Env e_0, Word p_0) {
    int i_0 = 0;
    // e_0 is the domain level from addLevel1; two parents up is init's environment, where the
    // factorizer lives.
    Env e_1 = e_0.parent();
    Env e_2 = e_1.parent();
    Env e_3 = new Env(new EnvRecord(INTEGER_ROOTS_FORMAT), e_0);
    EnvRecord el_3 = e_3.level();
    EnvRecord el_0 = e_0.level();
    EnvRecord el_2 = e_2.level();
    el_3.setField(0, "P", p_0);
    // Expected type hash for the export, mixing P's domain hash with fixed constants; the lookup
    // below matches on it.
    i_0 = foamj.Math.hashCombine(487717003, foamj.Math.hashCombine(32236,
            foamj.Math.hashCombine(callToInt(Clos.fromValue(Globals
                    .getGlobal("domainHash!")), Word.U.fromValue(el_3.getField(
                    0, "P"))), 51489085)));
    el_3.setField(2, "dom", callWordWordWordPair(Clos.fromValue(el_2
            .getField(2, "UnivariateIntegralFactorizer")), Word.U.fromValue(el_0
            .getField(3, "%")), Word.U.fromValue(el_3.getField(0, "P"))));
    // The export lookup is wrapped by lazyFnGetter so the delayed getter is resolved on first use;
    // the lazy state hangs off init's environment e_2.
    el_3.setField(1, "integerRoots", lazyFnGetter(e_2, callWordWordIntInt(Clos
            .fromValue(Globals.getGlobal("rtDelayedGetExport!")), Word.U
            .fromValue(el_3.getField(2, "dom")), 886852337, i_0)));
    // The returned closure keeps e_3, whose slot 1 holds the lazy export.
    return new Clos(e_3, integerRootsGetterFn);
  }

  private foamj.Fn integerRootsGetterFn = new Fn("C4_integerRoots") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = integerRootsGetter(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  /**
   * Forwards the argument to the export closure in slot 1; on the first call that closure resolves
   * the delayed getter.
   */
  private Clos integerRootsGetter(Env e_0, Word p_0) {
    EnvRecord el_0 = e_0.level();
    return (Clos) callWordToWord(Clos.fromValue(el_0.getField(1,
            "integerRoots")), p_0);
  }

  private foamj.Fn rationalRootsFn = new Fn("C5_rationalRoots") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = rationalRoots(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  /**
   * Same steps as integerRoots, but it looks up the rationalRoots export code.
   */
  private Clos rationalRoots(Env e_0, Word p_0) {
    int i_0 = 0;
    Env e_1 = e_0.parent();
    Env e_2 = e_1.parent();
    Env e_3 = new Env(new EnvRecord(RATIONAL_ROOTS_FORMAT), e_0);
    EnvRecord el_3 = e_3.level();
    EnvRecord el_0 = e_0.level();
    EnvRecord el_2 = e_2.level();
    el_3.setField(0, "P", p_0);
    i_0 = foamj.Math.hashCombine(487717003, foamj.Math.hashCombine(32236,
            foamj.Math.hashCombine(callToInt(Clos.fromValue(Globals
                    .getGlobal("domainHash!")), Word.U.fromValue(el_3.getField(
                    0, "P"))), 51489085)));
    el_3.setField(2, "dom", callWordWordWordPair(Clos.fromValue(el_2
            .getField(2, "UnivariateIntegralFactorizer")), Word.U.fromValue(el_0
            .getField(3, "%")), Word.U.fromValue(el_3.getField(0, "P"))));
    el_3.setField(1, "rationalRoots", lazyFnGetter(e_2, callWordWordIntInt(Clos
            .fromValue(Globals.getGlobal("rtDelayedGetExport!")), Word.U
            .fromValue(el_3.getField(2, "dom")), 42472646, i_0)));
    return new Clos(e_3, rationalRootsGetterFn);
  }

  private foamj.Fn rationalRootsGetterFn = new Fn("C6_rationalRoots") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = rationalRootsGetter(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  private Clos rationalRootsGetter(Env e_0, Word p_0) {
    EnvRecord el_0 = e_0.level();
    return (Clos) callWordToWord(Clos.fromValue(el_0.getField(1,
            "rationalRoots")), p_0);
  }

  private foamj.Fn factorFn = new Fn("C7_factor") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = factor(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  /**
   * Like integerRoots, but the lookup hash also depends on the domain int in slot 4, and the
   * export is wrapped by stdGetWordRetNOp2 rather than lazyFnGetter.
   */
  private Clos factor(Env e_0, Word p_0) {
    int i_0 = 0;
    Env e_1 = e_0.parent();
    Env e_2 = e_1.parent();
    Env e_3 = new Env(new EnvRecord(FACTOR_FORMAT), e_0);
    EnvRecord el_3 = e_3.level();
    EnvRecord el_0 = e_0.level();
    EnvRecord el_2 = e_2.level();
    el_3.setField(0, "P", p_0);
    // i_1 mixes P's domain hash with a constant; the chain below then mixes the same domain hash
    // in again, together with slot 4.
    int i_1 = foamj.Math.hashCombine(callToInt(Clos.fromValue(Globals
            .getGlobal("domainHash!")), Word.U.fromValue(el_3.getField(0, "P"))),
            162325184);
    i_0 = foamj.Math.hashCombine(i_1, foamj.Math.hashCombine(el_0
            .getField(4, "").toSInt(), foamj.Math.hashCombine(32236, foamj.Math
            .hashCombine(callToInt(Clos.fromValue(Globals
                    .getGlobal("domainHash!")), Word.U.fromValue(el_3
                    .getField(0, "P"))), 51489085))));
    el_3.setField(2, "dom", callWordWordWordPair(Clos.fromValue(el_2
            .getField(2, "UnivariateIntegralFactorizer")), Word.U.fromValue(el_0
            .getField(3, "%")), Word.U.fromValue(el_3.getField(0, "P"))));
    el_3.setField(1, "factor", callToClos(Clos.fromValue(Globals
            .getGlobal("stdGetWordRetNOp2")), callWordWordIntInt(Clos
            .fromValue(Globals.getGlobal("rtDelayedGetExport!")), Word.U
            .fromValue(el_3.getField(2, "dom")), 432805877, i_0)));
    return new Clos(e_3, factorGetterFn);
  }

  private foamj.Fn factorGetterFn = new Fn("C8_factor") {
    @Override
    public Value ocall(Env env, Value... vals) {
      MultiRecord ret = factorGetter(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  /**
   * Calls the export, which returns two values, and copies both into a new two-slot record, so the
   * caller never holds the callee's record.
   */
  private MultiRecord factorGetter(Env e_0, Word p_0) {
    Word w_0 = null;
    Word w_1 = null;
    EnvRecord el_0 = e_0.level();
    MultiRecord m_0 = callToMulti(Clos.fromValue(el_0.getField(1, "factor")),
            p_0);
    w_0 = Word.U.fromValue(m_0.getField(0, ""));
    w_1 = Word.U.fromValue(m_0.getField(1, ""));
    MultiRecord m_1 = new MultiRecord(MULTI_RESULT_FORMAT);
    m_1.setField(0, "", w_0);
    m_1.setField(1, "", w_1);
    return m_1;
  }

  private foamj.Fn extendFn = new Fn("C9_extend0") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = extend(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  /**
   * e_0 is init's environment, because extendFn was closed over it there. extendFill! gets a
   * two-entry array: the domain registered in init, then the lazy GMPInteger from slot 0.
   */
  private Clos extend(Env e_0, Word d_0) {
    EnvRecord el_0 = e_0.level();
    Word[] words_6 = new Word[2];
    words_6[0] = Word.U.fromValue(foamj.Globals
            .getGlobal("sit_zfringg_GMPInteger_237895963"));
    words_6[1] = Word.U.fromValue(el_0.getField(0, "GMPInteger"));
    Record r_1 = new Record(ARRAY_RECORD_FORMAT);
    r_1.setField(0, "size", Value.U.fromSInt(2));
    r_1.setField(1, "nsize", Value.U.fromSInt(2));
    r_1.setField(2, "values", Word.U.fromArray(words_6));
    callWordRecord(Clos.fromValue(Globals.getGlobal("extendFill!")), d_0,
            r_1);
    return null;
  }

  private foamj.Fn lazyFnGetterFn = new Fn("C10_lazyFnGetter") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = lazyFnGetter(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  // Wraps a delayed export getter in a closure that resolves it on first use.
  private Clos lazyFnGetter(Env e_0, Word g_0) {
    Env e_1 = new Env(new EnvRecord(LAZY_FORMAT), e_0);
    EnvRecord el_1 = e_1.level();
    // g_0 must be a closure; it is the delayed getter from rtDelayedGetExport!.
    el_1.setField(0, "getter", (Clos) g_0);
    el_1.setField(1, "flag", foamj.Value.U.fromBool(false));
    el_1.setField(2, "self", new Clos(e_1, lazyGetterFn));
    // The environment's info holds a second closure that performs the same resolution without
    // making a call, so the export can be forced ahead of its first use.
    e_1.setInfo(Word.U.fromClos(new Clos(e_1, lazyGetterInitFn)));
    return Clos.fromValue(el_1.getField(2, "self"));
  }

  private foamj.Fn lazyGetterFn = new Fn("C11_lazyGetter") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Clos ret = lazyGetter(env, Word.U.fromValue(vals[0]));
      return ret;
    }
  };

  // On first call, rebinds "self" to the resolved closure, then calls it.
  private Clos lazyGetter(Env e_0, Word a_0) {
    Clos c_0 = null;
    EnvRecord el_0 = e_0.level();
    int i_0 = -1;
    while (true) {
      switch (i_0) {
        case -1:
          // Once the flag is set, the resolution step is skipped and control goes straight to the
          // forwarding call.
          if (el_0.getField(1, "flag").toBool()) {
            i_0 = 0;
            break;
          }
          c_0 = (Clos) callToWord(Clos.fromValue(el_0.getField(0, "getter")));
          // Rebinding self's environment and program means later calls to self run the resolved
          // closure directly and no longer enter lazyGetter.
          Clos.fromValue(el_0.getField(2, "self")).setEnv(c_0.getEnv());
          Clos.fromValue(el_0.getField(2, "self")).setProg(c_0.getProg());
          el_0.setField(1, "flag", Value.U.fromBool(true));
          i_0 = 0;
          break;
        case 0:
          // By now self runs the resolved closure, so this forwards a_0 to it.
          return (callToClos(Clos.fromValue(el_0.getField(2, "self")), a_0));
      }
    }
  }

  private foamj.Fn lazyGetterInitFn = new Fn("C12_lazyGetter2") {
    @Override
    public Value ocall(Env env, Value... vals) {
      lazyGetterInit(env);
      return null;
    }
  };

  /**
   * Forces resolution without calling the result: if the flag is already set it does nothing;
   * otherwise it resolves the getter, rebinds self and clears the environment's info.
   */
  private void lazyGetterInit(Env e_0) {
    Clos c_0 = null;
    EnvRecord el_0 = e_0.level();
    int i_0 = -1;
    while (true) {
      switch (i_0) {
        case -1:
          if (el_0.getField(1, "flag").toBool()) {
            i_0 = 0;
            break;
          }
          c_0 = (Clos) callToWord(Clos.fromValue(el_0.getField(0, "getter")));
          // The flag is set before self is rebound, the reverse of the order used in lazyGetter;
          // both end in the same state.
          el_0.setField(1, "flag", Value.U.fromBool(true));
          Clos.fromValue(el_0.getField(2, "self")).setEnv(c_0.getEnv());
          Clos.fromValue(el_0.getField(2, "self")).setProg(c_0.getProg());
          // Clearing info removes this closure from the environment once resolution has happened.
          e_0.setInfo(null);
          i_0 = 0;
          break;
        case 0:
          return;
      }
    }
  }

  private foamj.Fn gcdintgInitFn = new Fn("C13_sit__gcdintg_MINUS_init") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Word ret = gcdintgInit(env, vals[0].toSInt());
      return ret;
    }
  };

  // Loads the module once, then returns its exported domain.
  private Word gcdintgInit(Env e_0, int i_0) {
    EnvRecord el_0 = e_0.level();
    int i_1 = -1;
    while (true) {
      switch (i_1) {
        case -1:
          // Slot 3 is set before the load runs, so a nested call made during the load skips a
          // second load and goes straight to reading the global.
          if (el_0.getField(3, "").toBool()) {
            i_1 = 0;
            break;
          }
          el_0.setField(3, "", Value.U.fromBool(true));
          callVoid(sit_gcdintg_init);
          i_1 = 0;
          break;
        case 0:
          return (Word.U.fromValue(foamj.Globals
                  .getGlobal("sit_gcdintg_GMPInteger_972477864")));
      }
    }
  }

  private foamj.Fn zfactorInitFn = new Fn("C14_sit__zfactor_MINUS_init") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Word ret = zfactorInit(env, vals[0].toSInt());
      return ret;
    }
  };

  /**
   * Loads the zfactor module once, using the slot 4 flag, then returns its factorizer global as a
   * closure word.
   */
  private Word zfactorInit(Env e_0, int i_0) {
    EnvRecord el_0 = e_0.level();
    int i_1 = -1;
    while (true) {
      switch (i_1) {
        case -1:
          if (el_0.getField(4, "").toBool()) {
            i_1 = 0;
            break;
          }
          el_0.setField(4, "", Value.U.fromBool(true));
          callVoid(sit_zfactor_init);
          i_1 = 0;
          break;
        case 0:
          return (Word.U
                  .fromClos(Clos
                          .fromValue(foamj.Globals
                                  .getGlobal("sit_zfactor_UnivariateIntegralFactorizer_916705162"))));
      }
    }
  }

  private foamj.Fn fringInitFn = new Fn("C15_sit__fring_MINUS_init") {
    @Override
    public Value ocall(Env env, Value... vals) {
      Word ret = fringInit(env, vals[0].toSInt());
      return ret;
    }
  };

  /**
   * Loads the fring module once, using the slot 5 flag, then returns its FactorizationRing global.
   */
  private Word fringInit(Env e_0, int i_0) {
    EnvRecord el_0 = e_0.level();
    int i_1 = -1;
    while (true) {
      switch (i_1) {
        case -1:
          if (el_0.getField(5, "").toBool()) {
            i_1 = 0;
            break;
          }
          el_0.setField(5, "", Value.U.fromBool(true));
          callVoid(sit_fring_init);
          i_1 = 0;
          break;
        case 0:
          return (Word.U.fromValue(foamj.Globals
                  .getGlobal("sit_fring_FactorizationRing_849330375")));
      }
    }
  }

  /**
   * Call helpers: each one passes its arguments to the closure as Values, with ints wrapped by
   * fromSInt, and converts the result to the named type; the void ones discard it.
   */
  private static Word callToWord(Clos _0) {
    Value result = _0.call();
    return Word.U.fromValue(result);
  }

  private static Word callWordRecord(Clos _0, Word _1, Record _2) {
    Value result = _0.call(_1, _2);
    return Word.U.fromValue(result);
  }

  /**
   * The result must be a multi-value record; toMulti converts it for factorGetter.
   */
  private static MultiRecord callToMulti(Clos _0, Word _1) {
    Value result = _0.call(_1);
    return result.toMulti();
  }

  private static int callToInt(Clos _0, Word _1) {
    Value result = _0.call(_1);
    return result.toSInt();
  }

  private static Word callWordWordIntInt(Clos _0, Word _1, int _2, int _3) {
    Value result = _0.call(_1,
            Value.U.fromSInt(_2), Value.U.fromSInt(_3));
    return Word.U.fromValue(result);
  }

  private static Word callWordToWord(Clos _0, Word _1) {
    Value result = _0.call(_1);
    return Word.U.fromValue(result);
  }

  private static void callVoidWordRecords(Clos _0, Word _1, Record _2,
          Record _3, Record _4) {
    _0.call(_1, _2, _3, _4);
  }

  private static Word callWordWordWordWord(Clos _0, Word _1, Word _2, Word _3) {
    Value result = _0.call(_1, _2, _3);
    return Word.U.fromValue(result);
  }

  private static Word callWordChars(Clos _0, char[] _1) {
    Value result = _0.call(Value.U.fromArray(_1));
    return Word.U.fromValue(result);
  }

  private static Word callWordWordWordPair(Clos _0, Word _1, Word _2) {
    Value result = _0.call(_1, _2);
    return Word.U.fromValue(result);
  }

  private static Word callWordWordInt(Clos _0, Word _1, int _2) {
    Value result = _0.call(_1, Value.U.fromSInt(_2));
    return Word.U.fromValue(result);
  }

  private static void callVoid(Clos _0) {
    _0.call();
  }

  private static Word callWordClos(Clos _0, Clos _1) {
    Value result = _0.call(_1);
    return Word.U.fromValue(result);
  }

  private static void callVoidWordWordRecords(Clos _0, Word _1, Word _2) {
    _0.call(_1, _2);
  }

  private static Word callWordClosInt(Clos _0, Clos _1, int _2) {
    Value result = _0.call(_1, Value.U.fromSInt(_2));
    return Word.U.fromValue(result);
  }

  /**
   * Converts the result to a closure; init and factor use it to wrap lookups in a callable form.
   */
  private static Clos callToClos(Clos _0, Word _1) {
    Value result = _0.call(_1);
    return Clos.fromValue(result);
  }

}
