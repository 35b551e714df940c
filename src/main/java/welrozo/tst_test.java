/*
 * Builds and registers a category when this module is loaded. The constructor wraps the module's
 * init function in a closure with no environment and gets the loader for "runtime". run invokes
 * that closure, which runs the runtime loader, binds "tst_test" to the "noOperation" closure, and
 * stores the result of "categoryMake" under a category global. The category body, called with self
 * and dom, registers three export records and then fills their value slots.
 */
package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.Format;
import foamj.Globals;
import foamj.Record;
import foamj.Value;
import foamj.Word;

public class tst_test implements FoamClass
{
  /**
   * Every export record is built with this format and sets field indices 0 to 2.
   */
  private static Format FORMAT = new Format(3);
  private Clos tst_test_init;
  private Clos runtime_init;
  private FoamContext ctxt;
  
  public tst_test(FoamContext ctxt)
  {
    this.ctxt = ctxt;
    tst_test_init = new Clos(null, tstTestFn);
    runtime_init = ctxt.createLoadFn("runtime");
  }

  public void run()
  {
    // The program is called directly with the closure's own environment, so tstTestFn receives it
    // as env.
    tst_test_init.getProg().ocall(tst_test_init.getEnv(), new Value[] {});
  }
  private Fn tstTestFn = new Fn("C0_tst__test") {
      @Override
      public Value ocall(Env env, Value... vals)
      {
        initTstTest(env);
        return null;
      }};
  private void initTstTest(Env env)
  {
    Env localEnv = new Env(null, env);
    /* void */ callNoArgs(runtime_init);
    Globals.setGlobal("tst_test", Clos.fromValue(Globals.getGlobal("noOperation")));
    // The body closure captures localEnv. The integer-constant closure and a NUL-terminated name
    // go to categoryMake with it.
    Globals.setGlobal("tst_test_TestCategory_779377263", /* TestCategory */ callMakeCategory(Clos.fromValue(Globals.getGlobal("categoryMake")), new Clos(localEnv, testCategoryFn), callGetClosure(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 142749898), callWithChars(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "TestCategory\0".toCharArray())));
  }
  private Fn testCategoryFn = new Fn("C1_TestCategory") {
      @Override
      public Value ocall(Env env, Value... vals)
      {
        // vals must hold at least two values; fewer throws ArrayIndexOutOfBoundsException.
        initTestCategory(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
        return null;
      }};
  private void initTestCategory(Env env, Word self, Word dom)
  {
    Word[] values0 = new Word[1];
    Word[] values1 = new Word[1];
    Word[] values2 = new Word[1];
    // Each record declares size and nsize of 1 and points values at its own one-element array.
    Record export0 = new Record(FORMAT);
    export0.setField(0, "size", Value.U.fromSInt(1));
    export0.setField(1, "nsize", Value.U.fromSInt(1));
    export0.setField(2, "values", Word.U.fromArray(values0));
    Record export1 = new Record(FORMAT);
    export1.setField(0, "size", Value.U.fromSInt(1));
    export1.setField(1, "nsize", Value.U.fromSInt(1));
    export1.setField(2, "values", Word.U.fromArray(values1));
    Record export2 = new Record(FORMAT);
    export2.setField(0, "size", Value.U.fromSInt(1));
    export2.setField(1, "nsize", Value.U.fromSInt(1));
    export2.setField(2, "values", Word.U.fromArray(values2));
    /* void */ callCategoryAddExports(Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, export0, export1, export2);
    // The slots are filled only after registration, through the arrays that each record's values
    // field was set from.
    values0[0] = Word.U.fromSInt(51482908);
    values1[0] = Word.U.fromSInt(142749898);
    values2[0] = dom;
  }
  private static void callCategoryAddExports(Clos fn, Word a, Record b, Record c, Record d)
  {
    fn.call(new Value[] {a,b,c,d});
  }
  private static void callNoArgs(Clos fn)
  {
    fn.call(new Value[] {});
  }
  private static Clos callGetClosure(Clos fn, int arg)
  {
    // The helpers wrap their arguments in a Value array and convert the single result to the type
    // they need.
    Value r = fn.call(new Value[] {/* SInt */ Value.U.fromSInt(arg)});
    return Clos.fromValue(r);
  }
  private static Word callWithChars(Clos fn, char[] arg)
  {
    Value r = fn.call(new Value[] {Value.U.fromArray(arg)});
    return Word.U.fromValue(r);
  }
  private static Word callMakeCategory(Clos fn, Clos a, Clos b, Word c)
  {
    Value r = fn.call(new Value[] {a, b, c});
    return Word.U.fromValue(r);
  }
}
