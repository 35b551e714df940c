/*
 * Loads a unit that publishes one category constructor as a global and supplies the code its
 * instances run. run() executes sitFsetBody, which loads the runtime, registers four names with
 * their hashes, fills a 13-field top record with lazy handles to imported categories, domains and
 * operations, and hands finiteSetFn to categoryMake. Each instantiation runs finiteSetBody, which
 * builds a 6-field record for its domain argument, registers five exports and two parents, and
 * binds that domain's #, apply, index and lookup. The four export closures read those bindings and
 * the top record through their environment chain, and the four init closures load an imported unit
 * on first use.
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

/**
 * The constructor only prepares closures and loaders; no unit code runs until run() is called.
 */
public class sit_fset implements FoamClass
{
  /**
   * Record layouts by field count: an array record has size, nsize and values, a tagged record has
   * tag and value, an operation has oper and argum, and a list cell has elt and next.
   */
  private static Format ARRAY_FORMAT = new Format(3);
  /**
   * Six fields for an instance record: 0 is %, the domain argument, 1 to 4 hold #, apply, index
   * and lookup, and 5 caches the domain hash.
   */
  private static Format FINITE_SET_FORMAT = new Format(6);
  /**
   * Thirteen fields for the top record: 0 to 8 hold imported handles and derived operations, and 9
   * to 12 hold the load flags of the imported units.
   */
  private static Format TOP_FORMAT = new Format(13);
  private static Format TAGGED_FORMAT = new Format(2);
  private static Format OPER_FORMAT = new Format(2);
  private static Format LIST_FORMAT = new Format(2);
  
  /**
   * Entry closure over a null environment, invoked by run().
   */
  private Clos sitFsetInit;
  /**
   * Loaders for imported units, created by the context; each one is invoked only through callVoid
   * inside an init body, except runtimeInit, which sitFsetBody calls directly.
   */
  private Clos runtimeInit;
  private Clos sitIntegerInit;
  private Clos salTorderInit;
  private Clos sitOPsubscInit;
  private Clos sitBasicInit;
  private FoamContext ctxt;

  public sit_fset(FoamContext ctxt) {
    this.ctxt = ctxt;
    sitFsetInit = new Clos(null, sitFsetFn);
    runtimeInit = ctxt.createLoadFn("runtime");
    sitIntegerInit = ctxt.createLoadFn("sit_integer");
    salTorderInit = ctxt.createLoadFn("sal_torder");
    sitOPsubscInit = ctxt.createLoadFn("sit_OPsubsc");
    sitBasicInit = ctxt.createLoadFn("sit_basic");
  }
  
  public void run() {
    // The closure's environment is null, so the top Env built in sitFsetBody has no parent.
    sitFsetInit.getProg().ocall(sitFsetInit.getEnv());
  }

  /**
   * Adapts the runtime calling convention to sitFsetBody; any arguments are ignored and the result
   * is null.
   */
  private Fn sitFsetFn = new Fn("C0_sit__fset") {
      public Value ocall(Env env, Value ... vals) {
        sitFsetBody(env);
        return null;
      }
    };
  /**
   * Every closure created here captures env, so the top record filled below is what finiteSetBody
   * sees as its parent level and what the export closures reach as their outer level.
   */
  private void sitFsetBody(Env parentEnv) {
    Clos basicInit = null;
    Clos torderInit = null;
    Clos integerInit = null;
    Clos subscInit = null;
    Env env = new Env(new EnvRecord(TOP_FORMAT), parentEnv);
    EnvRecord level = env.level();
    // Runs ahead of every Globals lookup below.
    callVoid(runtimeInit);
    Globals.setGlobal("sit_fset", Clos.fromValue(Globals.getGlobal("noOperation")));
    // The init closures capture env so they can read and set the load flags in fields 9 to 12 of
    // this record.
    basicInit = new Clos(env, sitBasicInitFn);
    torderInit = new Clos(env, salTorderInitFn);
    integerInit = new Clos(env, sitIntegerInitFn);
    subscInit = new Clos(env, sitOPsubscInitFn);
    // load flags of the imported units
    level.setField(9, "", Value.U.fromBool(false));
    level.setField(10, "", Value.U.fromBool(false));
    level.setField(11, "", Value.U.fromBool(false));
    level.setField(12, "", Value.U.fromBool(false));
    // Parallel arrays: hashes[i] is registered for names[i], each name is a NUL-terminated char
    // array, and these ids reappear as export ids in finiteSetBody.
    Word[] hashes = new Word[4];
    Word[] names = new Word[4];
    hashes[0] = Word.U.fromSInt(306472243);
    names[0] = Word.U.fromArray("apply\0".toCharArray());
    hashes[1] = Word.U.fromSInt(472600579);
    names[1] = Word.U.fromArray("extree\0".toCharArray());
    hashes[2] = Word.U.fromSInt(787170551);
    names[2] = Word.U.fromArray("random\0".toCharArray());
    hashes[3] = Word.U.fromSInt(200101);
    names[3] = Word.U.fromArray("<\0".toCharArray());
    // Both tables report size and nsize as 4, matching the array length; adding an entry means
    // changing all of these counts together.
    Record hashTable = new Record(ARRAY_FORMAT);
    hashTable.setField(0, "size", Value.U.fromSInt(4));
    hashTable.setField(1, "nsize", Value.U.fromSInt(4));
    hashTable.setField(2, "values", Word.U.fromArray(hashes));
    Record nameTable = new Record(ARRAY_FORMAT);
    nameTable.setField(0, "size", Value.U.fromSInt(4));
    nameTable.setField(1, "nsize", Value.U.fromSInt(4));
    nameTable.setField(2, "values", Word.U.fromArray(names));
    callVoidWithTwoWords(Clos.fromValue(Globals.getGlobal("rtAddStrings")), Word.U.fromRec(hashTable), Word.U.fromRec(nameTable));
    // Index 0 reaches the final branch of sitBasicInitBody, so this handle resolves to the
    // ExpressionType global.
    level.setField(2, "ExpressionType",
        callWithClosAndInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), basicInit, 0));
    // salTorderInitBody never reads its index, so 0 here has no effect on the result.
    level.setField(0, "TotallyOrderedType",
        callWithClosAndInt(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), torderInit, 0));
    // The same basicInit closure as field 2, but index 2 selects the Symbol global instead.
    level.setField(3, "Symbol",
        callWithClosAndInt(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), basicInit, 2));
    // Field 7 copies the Symbol handle so the export lookup below reads it from its own slot.
    level.setField(7, "dom", Word.U.fromValue(level.getField(3, "Symbol")));
    // Field 6 ends up as a closure over the Symbol export with id 200086, wrapped by the
    // stdGetWordRetWord0 global; extreeBody calls it with one char array.
    level.setField(6, "-", 
        callClosWithWord(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")),
        callWithWordAndInts(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
        Word.U.fromValue(level.getField(7, "dom")), 
            200086, 
            506557985)));
    // integerInit ignores the index as well; field 8 then copies this handle for the random
    // lookup.
    level.setField(4, "AldorInteger", 
        callWithClosAndInt(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), integerInit, 0));
    level.setField(8, "dom", Word.U.fromValue(level.getField(4, "AldorInteger")));
    // applyBody uses this handle as the operator of every node it builds.
    level.setField(1, "ExpressionTreeSubscript", 
        callWithClosAndInt(Clos.fromValue(
            Globals.getGlobal("rtLazyDomFrInit")), subscInit, 0));
    // Id 787170551 is the one registered with random above; randomBody starts from the environment
    // of the closure stored in field 5.
    level.setField(5, "random", 
        callClosWithWord(Clos.fromValue(Globals.getGlobal("stdGetRetWord0")),
        callWithWordAndInts(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
        Word.U.fromValue(level.getField(8, "dom")), 
            787170551, 
            1025137847)));
    // categoryMake receives the constructor closure over this top env, a constant-int function for
    // 862682684, which is also the hash of export 0 in finiteSetBody, and a constant-name function
    // for the NUL-terminated FiniteSet.
    Globals.setGlobal("sit_fset_FiniteSet_389695039",
        callWithTwoClosAndWord(Clos.fromValue(Globals.getGlobal("categoryMake")), new Clos(env, finiteSetFn),
        callClosWithInt(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 862682684),
        callWithChars(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "FiniteSet\0".toCharArray())));
  }

  /**
   * vals[0] becomes self and vals[1] the domain argument; the result is null.
   */
  private Fn finiteSetFn = new Fn("C1_FiniteSet") {
      public Value ocall(Env env, Value ... vals) {
        finiteSetBody(env, Word.U.fromValue(vals[0]), Word.U.fromValue(vals[1]));
        return null;
      }
    };
  /**
   * Builds one instance for dom; its record is a child of the top env, so the closures created
   * here reach the instance fields directly and the top record through parent().
   */
  private void finiteSetBody(Env parentEnv, Word self, Word dom) {
    Word size = null;
    Clos extreeClos = null;
    Clos lessThanClos = null;
    Clos applyClos = null;
    Clos randomClos = null;
    int extreeHash = 0;
    int lessThanHash = 0;
    int applyHash = 0;
    int randomHash = 0;
    int indexHash = 0;
    int lookupHash = 0;
    Env env = new Env(new EnvRecord(FINITE_SET_FORMAT), parentEnv);
    EnvRecord level = env.level();
    EnvRecord parentLevel = parentEnv.level();
    Word[] exportIds = new Word[5];
    Word[] exportHashes = new Word[5];
    Word[] exportValues = new Word[5];
    level.setField(0, "%", dom);
    // Field 5 caches the domain hash; the export hashes below are all combined from it.
    level.setField(5, "",
        Value.U.fromSInt(callForInt(Clos.fromValue(Globals.getGlobal("domainHash!")),
        Word.U.fromValue(level.getField(0, "%")))));
    Word[] parents = new Word[2];
    extreeClos = new Clos(env, extreeFn);
    lessThanClos = new Clos(env, lessThanFn);
    applyClos = new Clos(env, applyFn);
    randomClos = new Clos(env, randomFn);
    // Hashes come from nested hashCombine calls: extreeHash and indexHash share mapTypeHash, while
    // lessThanHash puts the domain hash where applyHash puts 608805758. applyHash, indexHash and
    // lookupHash are also passed to rtDelayedGetExport! below, so changing one changes which
    // export of % is fetched.
    int domTypeHash = foamj.Math.hashCombine(level.getField(5, "").toSInt(), 51489085);
    int mapTypeHash = foamj.Math.hashCombine(32236, domTypeHash);
    extreeHash = foamj.Math.hashCombine(608805758, mapTypeHash);
    lessThanHash = foamj.Math.hashCombine(740244383,
        foamj.Math.hashCombine(32236, foamj.Math.hashCombine(level.getField(5, "").toSInt(), domTypeHash)));
    applyHash = foamj.Math.hashCombine(608805758, foamj.Math.hashCombine(32236, foamj.Math.hashCombine(608805758, domTypeHash)));
    randomHash = foamj.Math.hashCombine(level.getField(5, "").toSInt(), 275363373);
    indexHash = foamj.Math.hashCombine(857429164, mapTypeHash);
    lookupHash = foamj.Math.hashCombine(level.getField(5, "").toSInt(), 512110924);
    // Three parallel tables of five entries; each reports size and nsize 5, matching its array
    // length.
    Record idTable = new Record(ARRAY_FORMAT);
    idTable.setField(0, "size", Value.U.fromSInt(5));
    idTable.setField(1, "nsize", Value.U.fromSInt(5));
    idTable.setField(2, "values", Word.U.fromArray(exportIds));
    Record hashTable = new Record(ARRAY_FORMAT);
    hashTable.setField(0, "size", Value.U.fromSInt(5));
    hashTable.setField(1, "nsize", Value.U.fromSInt(5));
    hashTable.setField(2, "values", Word.U.fromArray(exportHashes));
    Record valueTable = new Record(ARRAY_FORMAT);
    valueTable.setField(0, "size", Value.U.fromSInt(5));
    valueTable.setField(1, "nsize", Value.U.fromSInt(5));
    valueTable.setField(2, "values", Word.U.fromArray(exportValues));
    // the export tables are shared, so they are filled in after registration
    callVoidWithWordAndRecords(Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, idTable, hashTable, valueTable);
    // Export 0 pairs id 51482908 with hash 862682684 and carries the domain argument itself.
    exportIds[0] = Word.U.fromSInt(51482908);
    exportHashes[0] = Word.U.fromSInt(862682684);
    exportValues[0] = Word.U.fromValue(level.getField(0, "%"));
    // Parents come from top-record fields 2 and 0, the ExpressionType and TotallyOrderedType
    // handles.
    parents[0] = Word.U.fromValue(parentLevel.getField(2, "ExpressionType"));
    parents[1] = Word.U.fromValue(parentLevel.getField(0, "TotallyOrderedType"));
    Record parentTable = new Record(ARRAY_FORMAT);
    parentTable.setField(0, "size", Value.U.fromSInt(2));
    parentTable.setField(1, "nsize", Value.U.fromSInt(2));
    parentTable.setField(2, "values", Word.U.fromArray(parents));
    callWithWordRecordWord(
        Clos.fromValue(Globals.getGlobal("categoryAddParents!")),
        self,
        parentTable, 
        Word.U.fromValue(level.getField(0, "%")));
    // Exports 1 to 4 reuse the ids registered with rtAddStrings in sitFsetBody, for extree, <,
    // apply and random, and each carries a closure over this instance's env.
    exportIds[1] = Word.U.fromSInt(472600579);
    exportHashes[1] = Word.U.fromSInt(extreeHash);
    exportValues[1] = Word.U.fromClos(extreeClos);
    exportIds[2] = Word.U.fromSInt(200101);
    exportHashes[2] = Word.U.fromSInt(lessThanHash);
    exportValues[2] = Word.U.fromClos(lessThanClos);
    exportIds[3] = Word.U.fromSInt(306472243);
    exportHashes[3] = Word.U.fromSInt(applyHash);
    exportValues[3] = Word.U.fromClos(applyClos);
    exportIds[4] = Word.U.fromSInt(787170551);
    exportHashes[4] = Word.U.fromSInt(randomHash);
    exportValues[4] = Word.U.fromClos(randomClos);
    // Small state machine: -1 tests whether % exports #, 0 fetches it, and 1 leaves the switch.
    int target = -1;
    while (true) {
      switch (target) {
        case -1:
          // "#" is only taken when the domain exports it
          if (callForBool(Clos.fromValue(Globals.getGlobal("domainTestExport!")),
              Word.U.fromValue(level.getField(0, "%")), 200076, 857429164)) {
            target = 0;
            continue;
          }
          // Without that export, field 1 is stored as null.
          size = null;
          break;
        case 0:
          // Unlike the three operations bound below, # is forced here, so it is resolved while the
          // instance is built.
          size = callWithWord(Clos.fromValue(Globals.getGlobal("lazyForceImport")),
              callWithWordAndInts(Clos.fromValue(Globals.getGlobal("lazyGetExport!")),
              Word.U.fromValue(level.getField(0, "%")), 200076, 857429164));
          target = 1;
          continue;
        case 1:
          break;
        default:
          continue;
      }
      // Fields 1 to 4 are written on both paths after all exports are filled in; the export
      // closures read them only when called.
      level.setField(1, "#", size);
      // apply is fetched from % under id 306472243 with applyHash, the same pair this instance
      // publishes as export 3.
      level.setField(2, "apply",
          callClosWithWord(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")),
          callWithWordAndInts(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
          Word.U.fromValue(level.getField(0, "%")), 306472243, applyHash)));
      level.setField(3, "index",
          callClosWithWord(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")),
          callWithWordAndInts(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
          Word.U.fromValue(level.getField(0, "%")), 495289381, indexHash)));
      level.setField(4, "lookup",
          callClosWithWord(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")),
          callWithWordAndInts(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")),
          Word.U.fromValue(level.getField(0, "%")), 26346512, lookupHash)));
      return;
    }
  }

  /**
   * The single argument becomes x and the tree built by extreeBody is returned.
   */
  private Fn extreeFn = new Fn("C2_extree") {
      public Value ocall(Env env, Value ... vals) {
        Word result = extreeBody(env, Word.U.fromValue(vals[0]));
        return result;
      }
    };
  /**
   * Builds a tree around the value that top-record field 6 returns for the NUL-terminated char
   * array \Box, then passes x and that tree to %'s apply.
   */
  private Word extreeBody(Env parentEnv, Word x) {
    // parentEnv is the instance env and its parent holds the top record.
    Env outerEnv = parentEnv.parent();
    EnvRecord level = parentEnv.level();
    EnvRecord outerLevel = outerEnv.level();
    Word box = callWithWord(
        Clos.fromValue(outerLevel.getField(6, "-")), 
        Word.U.fromArray("\\Box\0".toCharArray()));
    // Tag 6 wraps the value and tag 0 wraps that record, the same two-level shape applyBody builds
    // with tag 4.
    Record inner = new Record(TAGGED_FORMAT);
    inner.setField(0, "tag", Value.U.fromSInt(6));
    inner.setField(1, "value", box);
    Record outer = new Record(TAGGED_FORMAT);
    outer.setField(0, "tag", Value.U.fromSInt(0));
    outer.setField(1, "value", Word.U.fromRec(inner));
    // Field 2 of the instance holds the apply of %, not this unit's applyFn.
    return callWithTwoWords(
        Clos.fromValue(level.getField(2, "apply")), x, 
        Word.U.fromRec(outer));
  }

  private Fn lessThanFn = new Fn("C3__LT_") {
      public Value ocall(Env env, Value ... vals) {
        Word result = lessThanBody(env, Word.U.fromValue(vals[0]), 
        Word.U.fromValue(vals[1]));
        return result;
      }
    };
  /**
   * Compares x and y by the integers %'s index maps them to, converted to BigInteger and ordered
   * by foamj.Math.lt.
   */
  private Word lessThanBody(Env parentEnv, Word x, Word y) {
    EnvRecord level = parentEnv.level();
    BigInteger xIndex = callWithWord(
        Clos.fromValue(level.getField(3, "index")), x).toBInt();
    BigInteger yIndex = callWithWord(
        Clos.fromValue(level.getField(3, "index")), y).toBInt();
    return Word.U.fromBool(foamj.Math.lt(xIndex, yIndex));
  }

  private Fn applyFn = new Fn("C4_apply") {
      public Value ocall(Env env, Value ... vals) {
        Word result = applyBody(env, Word.U.fromValue(vals[0]), 
        Word.U.fromValue(vals[1]));
        return result;
      }
    };
  /**
   * Returns a tag-1 record whose operation applies ExpressionTreeSubscript to a two-element list:
   * first, then a tree holding index(x).
   */
  private Word applyBody(Env parentEnv, Word x, Word first) {
    Record operation = null;
    Record tagged = null;
    Record cell = null;
    Word arguments = null;
    Word list = null;
    int previous = 0;
    Env outerEnv = parentEnv.parent();
    EnvRecord level = parentEnv.level();
    EnvRecord outerLevel = outerEnv.level();
    Word[] args = new Word[2];
    args[0] = first;
    // index(x) is wrapped as tag 4 inside tag 0, matching the two-level shape of extreeBody.
    Word index = callWithWord(
        Clos.fromValue(level.getField(3, "index")), x);
    Record indexLeaf = new Record(TAGGED_FORMAT);
    indexLeaf.setField(0, "tag", Value.U.fromSInt(4));
    indexLeaf.setField(1, "value", index);
    Record indexTree = new Record(TAGGED_FORMAT);
    indexTree.setField(0, "tag", Value.U.fromSInt(0));
    indexTree.setField(1, "value", Word.U.fromRec(indexLeaf));
    args[1] = Word.U.fromRec(indexTree);
    // Top-record field 1, the ExpressionTreeSubscript handle.
    Word operator = Word.U.fromValue(outerLevel.getField(1, "ExpressionTreeSubscript"));
    Word accumulated = null;
    // remaining counts the args not yet in the list; each pass prepends args[remaining - 1].
    int remaining = 2;
    int target = -1;
    // builds the argument list back to front
    while (true) {
      switch (target) {
        case -1:
        case 0:
          // Worked trace: remaining 2 prepends args[1] onto null, remaining 1 prepends args[0],
          // and remaining 0 exits with the list args[0], args[1].
          if (1 <= remaining) {
            target = 1;
            continue;
          }
          list = accumulated;
          arguments = list;
          operation = new Record(OPER_FORMAT);
          operation.setField(0, "oper", operator);
          operation.setField(1, "argum", arguments);
          tagged = new Record(TAGGED_FORMAT);
          // Tag 1 marks an operation node holding the operator and its argument list.
          tagged.setField(0, "tag", Value.U.fromSInt(1));
          tagged.setField(1, "value", Word.U.fromRec(operation));
          return Word.U.fromRec(tagged);
        case 1:
          cell = new Record(LIST_FORMAT);
          previous = remaining - 1;
          cell.setField(0, "elt", args[previous]);
          cell.setField(1, "next", accumulated);
          accumulated = Word.U.fromRec(cell);
          remaining = previous;
          target = 0;
          continue;
        default:
          continue;
      }
    }
  }

  private Fn randomFn = new Fn("C5_random") {
      public Value ocall(Env env, Value ... vals) {
        Word result = randomBody(env);
        return result;
      }
    };
  /**
   * Draws an int from the integer source reached through the top record's random closure, reduces
   * it by the domain's #, adds the size of # to a negative remainder, and passes the result
   * through foamj.Math.next to lookup.
   */
  private Word randomBody(Env parentEnv) {
    BigInteger shifted = null;
    BigInteger modulus = null;
    Env randomEnv = null;
    Env randomIntegerEnv = null;
    Env outerEnv = parentEnv.parent();
    EnvRecord level = parentEnv.level();
    EnvRecord outerLevel = outerEnv.level();
    // ensure() runs on each closure's environment before that environment's record is read; the
    // integer source sits in field 9 of the record two levels above random's environment.
    Clos.fromValue(outerLevel.getField(5, "random")).getEnv().ensure();
    randomEnv = Clos.fromValue(outerLevel.getField(5, "random")).getEnv();
    Clos.fromValue(randomEnv.nthParent(2)
        .level().getField(9, "randomInteger")).getEnv().ensure();
    randomIntegerEnv = Clos.fromValue(randomEnv.nthParent(2)
        .level().getField(9, "randomInteger")).getEnv();
    // raw is the apply of that environment called on its rand0 field, converted to int.
    int raw = callWithWord(
        Clos.fromValue(randomIntegerEnv.level().getField(0, "apply")), 
        Word.U.fromValue(randomIntegerEnv.level().getField(9, "rand0"))).toSInt();
    BigInteger value = BigInteger.valueOf(raw);
    // Field 1 holds the domain's #; rem is taken on BigIntegers.
    BigInteger count = Word.U.fromValue(level.getField(1, "#")).toBInt();
    BigInteger remainder = foamj.Math.rem(value, count);
    int target = -1;
    // brings a negative remainder into range before picking the element
    while (true) {
      switch (target) {
        case -1:
          // Example: remainder -1 with count 3 goes to case 0, sets modulus 3, falls into case 3
          // and gives 2; with count -3, case 2 negates it to 3 and jumps to case 3 for the same 2.
          if (foamj.Math.isNeg(remainder)) {
            target = 0;
            continue;
          }
          shifted = remainder;
          break;
        case 0:
          if (foamj.Math.isNeg(count)) {
            target = 2;
            continue;
          }
          modulus = count;
        // Case 0 falls into this case without a break, so a positive count reaches the addition
        // directly.
        case 3:
          shifted = foamj.Math.plus(remainder, modulus);
          target = 1;
          continue;
        case 1:
          break;
        case 2:
          modulus = count.negate();
          target = 3;
          continue;
        default:
          continue;
      }
      // shifted is always set here, since both ways out of the switch assign it first.
      return callWithWord(
          Clos.fromValue(level.getField(4, "lookup")), 
          Word.U.fromBInt(foamj.Math.next(shifted)));
    }
  }

  private Fn sitIntegerInitFn = new Fn("C6_sit__integer_MINUS_init") {
      public Value ocall(Env env, Value ... vals) {
        Word result = sitIntegerInitBody(env, vals[0].toSInt());
        return result;
      }
    };
  /**
   * Loads sit_integer on the first call, then returns its AldorInteger global; index is not read.
   */
  private Word sitIntegerInitBody(Env parentEnv, int index) {
    EnvRecord level = parentEnv.level();
    int target = -1;
    while (true) {
      switch (target) {
        case -1:
          // The flag is set before the loader runs, so a call made again while loading returns the
          // global at once instead of loading twice.
          if (level.getField(9, "").toBool()) {
            target = 0;
            continue;
          }
          level.setField(9, "", Value.U.fromBool(true));
          callVoid(sitIntegerInit);
          break;
        case 0:
          break;
        default:
          continue;
      }
      return Word.U.fromValue(
          Globals.getGlobal("sit_integer_AldorInteger_479056792"));
    }
  }

  private Fn salTorderInitFn = new Fn("C7_sal__torder_MINUS_init") {
      public Value ocall(Env env, Value ... vals) {
        Word result = salTorderInitBody(env, vals[0].toSInt());
        return result;
      }
    };
  /**
   * Same once-only pattern with flag field 10 and the sal_torder loader.
   */
  private Word salTorderInitBody(Env parentEnv, int index) {
    EnvRecord level = parentEnv.level();
    int target = -1;
    while (true) {
      switch (target) {
        case -1:
          if (level.getField(10, "").toBool()) {
            target = 0;
            continue;
          }
          level.setField(10, "", Value.U.fromBool(true));
          callVoid(salTorderInit);
          break;
        case 0:
          break;
        default:
          continue;
      }
      return Word.U.fromValue(
          Globals.getGlobal("sal_torder_TotallyOrderedType_789626613"));
    }
  }

  private Fn sitOPsubscInitFn = new Fn("C8_sit__OPsubsc_MINUS_init") {
      public Value ocall(Env env, Value ... vals) {
        Word result = sitOPsubscInitBody(env, vals[0].toSInt());
        return result;
      }
    };
  /**
   * Same once-only pattern with flag field 11 and the sit_OPsubsc loader.
   */
  private Word sitOPsubscInitBody(Env parentEnv, int index) {
    EnvRecord level = parentEnv.level();
    int target = -1;
    while (true) {
      switch (target) {
        case -1:
          if (level.getField(11, "").toBool()) {
            target = 0;
            continue;
          }
          level.setField(11, "", Value.U.fromBool(true));
          callVoid(sitOPsubscInit);
          break;
        case 0:
          break;
        default:
          continue;
      }
      return Word.U.fromValue(
          Globals.getGlobal("sit_OPsubsc_ExpressionTreeSubscript_171219395"));
    }
  }

  private Fn sitBasicInitFn = new Fn("C9_sit__basic_MINUS_init") {
      public Value ocall(Env env, Value ... vals) {
        Word result = sitBasicInitBody(env, vals[0].toSInt());
        return result;
      }
    };
  /**
   * After the load check, the first pass tests index 3 and later passes start at case 1. Example:
   * index 0 fails the tests for 3, 2 and 1 and reaches case 3.
   */
  private Word sitBasicInitBody(Env parentEnv, int index) {
    EnvRecord level = parentEnv.level();
    int target = -1;
    // index selects the domain: 3 Boolean, 2 Symbol, 1 String, otherwise ExpressionType
    while (true) {
      switch (target) {
        case -1:
          // Flag field 12 is shared by every index, so sit_basic loads once whichever domain is
          // asked for first.
          if (level.getField(12, "").toBool()) {
            target = 0;
            continue;
          }
          level.setField(12, "", Value.U.fromBool(true));
          callVoid(sitBasicInit);
          break;
        case 0:
          break;
        case 1:
          if (index != 2) {
            target = 2;
            continue;
          }
          return Word.U.fromValue(
              Globals.getGlobal("sit_basic_Symbol_099987610"));
        case 2:
          if (index != 1) {
            target = 3;
            continue;
          }
          return Word.U.fromValue(
              Globals.getGlobal("sit_basic_String_092819591"));
        case 3:
          return Word.U.fromValue(
              Globals.getGlobal("sit_basic_ExpressionType_329132579"));
        default:
          continue;
      }
      // Reached only on the first pass, after the load check; any index other than 3 sets target 1
      // and loops back.
      if (index == 3) {
        return Word.U.fromValue(
            Globals.getGlobal("sit_basic_Boolean_780090634"));
      }
      target = 1;
    }
  }

  /**
   * Each call helper packs its arguments into a Value array for Clos.call and converts the result
   * to the type its name gives; int arguments are wrapped with Value.U.fromSInt.
   */
  private static Word callWithTwoWords(Clos fn, Word a, Word b) {
    Value result = fn.call(new Value[]{a, b});
    return Word.U.fromValue(result);
  }

  private static int callForInt(Clos fn, Word a) {
    Value result = fn.call(new Value[]{a});
    return result.toSInt();
  }

  private static void callVoidWithWordAndRecords(Clos fn, Word a, Record b, Record c, Record d) {
    fn.call(new Value[]{a, b, c, d});
  }

  private static Word callWithWordRecordWord(Clos fn, Word a, Record b, Word c) {
    Value result = fn.call(new Value[]{a, b, c});
    return Word.U.fromValue(result);
  }

  private static boolean callForBool(Clos fn, Word a, int b, int c) {
    Value result = fn.call(new Value[]{a, Value.U.fromSInt(b), Value.U.fromSInt(c)});
    return result.toBool();
  }

  private static Word callWithWord(Clos fn, Word a) {
    Value result = fn.call(new Value[]{a});
    return Word.U.fromValue(result);
  }

  /**
   * Used for the unit loaders, whose results are dropped.
   */
  private static void callVoid(Clos fn) {
    fn.call(new Value[]{});
  }

  /**
   * Used for rtAddStrings, whose result is dropped.
   */
  private static void callVoidWithTwoWords(Clos fn, Word a, Word b) {
    fn.call(new Value[]{a, b});
  }

  private static Word callWithClosAndInt(Clos fn, Clos a, int b) {
    Value result = fn.call(new Value[]{a, Value.U.fromSInt(b)});
    return Word.U.fromValue(result);
  }

  private static Word callWithWordAndInts(Clos fn, Word a, int b, int c) {
    Value result = fn.call(new Value[]{a, Value.U.fromSInt(b), Value.U.fromSInt(c)});
    return Word.U.fromValue(result);
  }

  /**
   * Used where the runtime returns a closure, as for top-record fields 5 and 6 and instance fields
   * 2 to 4.
   */
  private static Clos callClosWithWord(Clos fn, Word a) {
    Value result = fn.call(new Value[]{a});
    return Clos.fromValue(result);
  }

  private static Clos callClosWithInt(Clos fn, int a) {
    Value result = fn.call(new Value[]{Value.U.fromSInt(a)});
    return Clos.fromValue(result);
  }

  private static Word callWithChars(Clos fn, char[] a) {
    Value result = fn.call(new Value[]{Value.U.fromArray(a)});
    return Word.U.fromValue(result);
  }

  /**
   * Argument order is the constructor closure, the constant-int closure, then the name word, as
   * categoryMake receives them.
   */
  private static Word callWithTwoClosAndWord(Clos fn, Clos a, Clos b, Word c) {
    Value result = fn.call(new Value[]{a, b, c});
    return Word.U.fromValue(result);
  }

}
