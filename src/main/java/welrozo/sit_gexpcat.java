/*
 * Builds the runtime objects for a MachineInteger domain and a GeneralExponentCategory category,
 * and links them to library units that load on demand. run() enters initSitGexpcat through a
 * closure. That method fills a ten-slot top environment with lazy handles and loaded flags,
 * registers export names, and passes closures to the globals domainMake, extendMake and
 * categoryMake. The addLevel0 and addLevel1 closures build a sixteen-slot domain environment, and
 * the operation closures (relativeSize, cancel, eval, times and others) read their delayed helpers
 * from it. Environments are chained as domain level, then an empty level, then the top level, so
 * each closure reaches shared slots by walking parents.
 */
package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.EnvRecord;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.FoamException;
import foamj.Format;
import foamj.Globals;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import java.math.BigInteger;

/**
 * The constructor only prepares loader closures; the top environment and every global set here
 * come into being only when run() is called.
 */
public class sit_gexpcat implements FoamClass {

    /**
     * Entry closure around sitGexpcatFn, built with no enclosing environment; run() is its only
     * caller in this class.
     */
    private Clos sitGexpcatInit;

    /**
     * Loader closures, one per library unit. Each init*Fn calls its loader at most once, guarded
     * by a flag in the top environment; runtimeInit is the exception and is called unconditionally
     * by initSitGexpcat.
     */
    private Clos runtimeInit;
    private Clos salTorderInit;
    private Clos sitBasicInit;
    private Clos sitPableInit;
    private Clos sitPtoolsInit;
    private Clos salRandomInit;

    /**
     * Slot counts for records: FORMAT_ARRAY holds size, nsize and values; FORMAT_DOMAIN_ENV sizes
     * the domain level (slots 0 to 15) and FORMAT_TOP_ENV the top level (slots 0 to 9);
     * FORMAT_VALUE_BOX holds one val; FORMAT_TAGGED holds tag and value.
     */
    private static Format FORMAT_ARRAY = new Format(3);
    private static Format FORMAT_DOMAIN_ENV = new Format(16);
    private static Format FORMAT_TOP_ENV = new Format(10);
    private static Format FORMAT_VALUE_BOX = new Format(1);
    private static Format FORMAT_TAGGED = new Format(2);

    /**
     * Kept from construction; the loader closures are created from it once in the constructor.
     */
    private FoamContext ctxt;

    public sit_gexpcat(FoamContext ctxt) {
        this.ctxt = ctxt;
        this.sitGexpcatInit = new Clos(null, sitGexpcatFn);

        // Each createLoadFn call names a library unit; the returned closures are not called here,
        // only stored for later use.
        this.runtimeInit = ctxt.createLoadFn("runtime");
        this.salTorderInit = ctxt.createLoadFn("sal_torder");
        this.sitBasicInit = ctxt.createLoadFn("sit_basic");
        this.sitPableInit = ctxt.createLoadFn("sit_pable");
        this.sitPtoolsInit = ctxt.createLoadFn("sit_ptools");
        this.salRandomInit = ctxt.createLoadFn("sal_random");
    }

    @Override
    public void run() {
        // Calls the entry program directly with the closure's own environment, which becomes the
        // parent of the top environment built in initSitGexpcat.
        sitGexpcatInit.getProg().ocall(sitGexpcatInit.getEnv());
    }

    /**
     * Adapter from the runtime's closure call to initSitGexpcat; it returns null because
     * initialization produces no value.
     */
    private Fn sitGexpcatFn = new Fn("C0_sit__gexpcat") {
        @Override
        public Value ocall(Env env, Value... args) {
            sit_gexpcat.this.initSitGexpcat(env);
            return null;
        }
    };
    
    /**
     * Creates the top environment, registers names and globals, then stores five lazy handles.
     * Order matters: slots 1 and 3 are stored before the GeneralExponentCategory global is made,
     * because makeGeneralExponentCategory reads both. Slot 4 is filled here for addLevel1, which
     * reads it from its parent level.
     */
    private void initSitGexpcat(Env parentEnv) {
        Clos torderInit = null, basicInit = null, pableInit = null, randomInit = null, ptoolsInit = null;
        // Top level with ten slots: 0 MachineInteger, 1 TotallyOrderedType, 2 Parsable, 3
        // ExpressionType, 4 ParsingTools, and 5 to 9 the loaded flags for the five loaders.
        Env env = new Env(new EnvRecord(FORMAT_TOP_ENV), parentEnv);
        EnvRecord level = env.level();
        // Loaded first and with no flag; every global looked up below is fetched only after this
        // call returns.
        invoke_Void(runtimeInit);
        // Binds the global named after this unit to the closure held in the noOperation global.
        Globals.setGlobal("sit_gexpcat", Clos.fromValue(Globals.getGlobal("noOperation")));
        // The five loader closures capture env, so inside them env.level() is this top level and
        // slots 5 to 9 are their flags.
        torderInit = new Clos(env, initTotallyOrderedFn);
        basicInit = new Clos(env, initBasicFn);
        pableInit = new Clos(env, initParsableFn);
        randomInit = new Clos(env, initRandomFn);
        ptoolsInit = new Clos(env, initParsingToolsFn);
        // Gives domainMake a closure for addLevel0 and stores the result under a global.
        // extendDomain later reads this global as the first of its two domains.
        Globals.setGlobal("sit_gexpcat_MachineInteger_290888329", invoke_Word_Clos(Clos.fromValue(Globals.getGlobal("domainMake")), new Clos(env, addLevel0Fn)));
        // extendMake gets a closure for extendDomain on the same top env, so extendDomain can read
        // slot 0 without walking parents.
        Globals.setGlobal("sit_gexpcat_MachineInteger_553610419", invoke_Word_Clos(Clos.fromValue(Globals.getGlobal("extendMake")), new Clos(env, extend0Fn)));
        // "library already loaded" flags
        level.setField(5, "", Value.U.fromBool(false));
        level.setField(6, "", Value.U.fromBool(false));
        level.setField(7, "", Value.U.fromBool(false));
        level.setField(8, "", Value.U.fromBool(false));
        level.setField(9, "", Value.U.fromBool(false));
        // Seven id and name pairs for rtAddStrings; index i of hashes pairs with index i of names.
        // The ids are the same numbers addLevel1 uses as export ids, and each name ends with a NUL
        // character.
        Word[] hashes = new Word[7];
        Word[] names = new Word[7];
        hashes[0] = Word.U.fromSInt(100289450);
        names[0] = Word.U.fromArray("cancelIfCan\0".toCharArray());
        hashes[1] = Word.U.fromSInt(834431279);
        names[1] = Word.U.fromArray("times\0".toCharArray());
        hashes[2] = Word.U.fromSInt(472600579);
        names[2] = Word.U.fromArray("extree\0".toCharArray());
        hashes[3] = Word.U.fromSInt(290261836);
        names[3] = Word.U.fromArray("eval\0".toCharArray());
        hashes[4] = Word.U.fromSInt(784217564);
        names[4] = Word.U.fromArray("cancel\0".toCharArray());
        hashes[5] = Word.U.fromSInt(277804932);
        names[5] = Word.U.fromArray("cancel?\0".toCharArray());
        hashes[6] = Word.U.fromSInt(404298467);
        names[6] = Word.U.fromArray("relativeSize\0".toCharArray());
        // Both tables are wrapped in three-slot array records with size and nsize both equal to
        // the element count, here 7. Every array record in this class follows that layout.
        Record hashRecord = new Record(FORMAT_ARRAY);
        hashRecord.setField(0, "size", Value.U.fromSInt(7));
        hashRecord.setField(1, "nsize", Value.U.fromSInt(7));
        hashRecord.setField(2, "values", Word.U.fromArray(hashes));
        Record nameRecord = new Record(FORMAT_ARRAY);
        nameRecord.setField(0, "size", Value.U.fromSInt(7));
        nameRecord.setField(1, "nsize", Value.U.fromSInt(7));
        nameRecord.setField(2, "values", Word.U.fromArray(names));
        // The hash record is passed first and the name record second; any result is ignored.
        invoke_Void_Word_Word(Clos.fromValue(Globals.getGlobal("rtAddStrings")), Word.U.fromRec(hashRecord), Word.U.fromRec(nameRecord));
        // rtLazyCatFrInit receives a loader closure and index 0. The loader, once run, loads
        // sal_torder a single time and returns its TotallyOrderedType global.
        level.setField(1, "TotallyOrderedType", invoke_Word_Clos_Int(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), torderInit, 0));
        // Index 0 makes initBasic return ExpressionType rather than Boolean.
        level.setField(3, "ExpressionType", invoke_Word_Clos_Int(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), basicInit, 0));
        // Creates the GeneralExponentCategory category from generalExponentCategoryFn, a
        // constant-hash closure and a NUL-terminated name. It comes after slots 1 and 3, which
        // makeGeneralExponentCategory reads as parents; the result is stored under a global that
        // addExportsAndParents reads.
        Globals.setGlobal("sit_gexpcat_GeneralExponentCategory_730468875", invoke_Word_Clos_Word_Word(Clos.fromValue(Globals.getGlobal("categoryMake")), new Clos(env, generalExponentCategoryFn), invoke_Clos_Int(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 189927100), invoke_Word_Array(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "GeneralExponentCategory\0".toCharArray())));
        level.setField(2, "Parsable", invoke_Word_Clos_Int(Clos.fromValue(Globals.getGlobal("rtLazyCatFrInit")), pableInit, 0));
        // Slot 0 uses rtLazyDomFrInit instead of rtLazyCatFrInit and is backed by the sal_random
        // loader; extendDomain reads this slot.
        level.setField(0, "MachineInteger", invoke_Word_Clos_Int(Clos.fromValue(Globals.getGlobal("rtLazyDomFrInit")), randomInit, 0));
        // ParsingTools is wrapped twice: rtDelayedInit! wraps the loader, then stdGetWordRetWord0
        // turns the result into a closure. addLevel1 calls that closure with the dispatch word to
        // fill its slot 15.
        level.setField(4, "ParsingTools", invoke_Clos_Word(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")), invoke_Word_Clos_Int(Clos.fromValue(Globals.getGlobal("rtDelayedInit!")), ptoolsInit, 0)));
    }

    /**
     * Category builder called with self and dom; its closure is created on the top env, so
     * env.level() here is the top level.
     */
    private Fn generalExponentCategoryFn = new Fn("C1_GeneralExponentCategory") {
        public Value ocall(Env env,Value... args) {
            sit_gexpcat.this.makeGeneralExponentCategory(env,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
            return null;
        }
    };

    /**
     * Registers a one-entry export table and two parents, TotallyOrderedType and ExpressionType,
     * taken from top-level slots 1 and 3. The export arrays go to categoryAddExports! first and
     * are filled afterwards, through the same array objects the records were built from.
     */
    private void makeGeneralExponentCategory(Env env,Word self,Word dom) {
        EnvRecord level = env.level();
        Word[] exportIds = new Word[1];
        Word[] exportHashes = new Word[1];
        Word[] exportValues = new Word[1];
        Word[] parents = new Word[2];
        Record idRecord = new Record(FORMAT_ARRAY);
        idRecord.setField(0, "size", Value.U.fromSInt(1));
        idRecord.setField(1, "nsize", Value.U.fromSInt(1));
        idRecord.setField(2, "values", Word.U.fromArray(exportIds));
        Record hashRecord = new Record(FORMAT_ARRAY);
        hashRecord.setField(0, "size", Value.U.fromSInt(1));
        hashRecord.setField(1, "nsize", Value.U.fromSInt(1));
        hashRecord.setField(2, "values", Word.U.fromArray(exportHashes));
        Record valueRecord = new Record(FORMAT_ARRAY);
        valueRecord.setField(0, "size", Value.U.fromSInt(1));
        valueRecord.setField(1, "nsize", Value.U.fromSInt(1));
        valueRecord.setField(2, "values", Word.U.fromArray(exportValues));
        invoke_Void_Word_Record_Record_Record(Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, idRecord, hashRecord, valueRecord);
        // The export hash is the same constant given to rtConstSIntFn when this category was made,
        // and the exported value is dom itself.
        exportIds[0] = Word.U.fromSInt(51482908);
        exportHashes[0] = Word.U.fromSInt(189927100);
        exportValues[0] = dom;
        parents[0] = Word.U.fromValue(level.getField(1, "TotallyOrderedType"));
        parents[1] = Word.U.fromValue(level.getField(3, "ExpressionType"));
        Record parentRecord = new Record(FORMAT_ARRAY);
        parentRecord.setField(0, "size", Value.U.fromSInt(2));
        parentRecord.setField(1, "nsize", Value.U.fromSInt(2));
        parentRecord.setField(2, "values", Word.U.fromArray(parents));
        // The parent record and dom go to categoryAddParents!, and its result is discarded.
        invoke_Word_Word_Record_Word(Clos.fromValue(Globals.getGlobal("categoryAddParents!")), self, parentRecord, dom);
    }

    /**
     * Unwraps the first argument as the domain word and returns the second-stage closure.
     */
    private Fn addLevel0Fn = new Fn("C2_addLevel0") {
        @Override
        public Value ocall(Env env, Value... args) {
            Clos ret = sit_gexpcat.this.addLevel0(env, Word.U.fromValue(args[0]));
            return ret;
        }
    };

    /**
     * First stage of the domain builder: names the domain MachineInteger, sets its hash, then
     * returns a closure for the second stage. That closure sits on a new Env with a null level
     * whose parent is env. This is why later code climbs one or two parents to reach the top
     * level.
     */
    private Clos addLevel0(Env env, Word domain) {
        Env levelEnv = new Env(null, env);
        // Uses the same name that addLevel1 passes to rtConstNameFn for the default category.
        invoke_Word_Word_Word(Clos.fromValue(Globals.getGlobal("domainAddNameFn!")), domain, invoke_Word_Array(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "MachineInteger\0".toCharArray()));
        invoke_Word_Word_Int(Clos.fromValue(Globals.getGlobal("domainAddHash!")), domain, 33717313);
        return new Clos(levelEnv, addLevel1Fn);
    }

    /**
     * Takes the domain word and its hash code as the two arguments.
     */
    private Fn addLevel1Fn = new Fn("C3_addLevel1") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.addLevel1(env, Word.U.fromValue(args[0]), Word.U.fromValue(args[1]));
            return ret;
        }
    };

    /**
     * Second stage: builds the domain level and stores the eight operation closures. It then
     * computes their signature hashes from hashcode, registers exports and defaults, and fills the
     * delayed-operation slots. Slot layout: 0 times, 1 and 2 the two eval, 3 extree, 4
     * cancelIfCan, 5 cancel, 6 cancel?, 7 relativeSize, 8 dispatch, 9 abs, 10 >=, 11 zero?, 12 -,
     * 13 hashcode, 14 evalArith, 15 dom. Returns the same domain word it received.
     */
    private Word addLevel1(Env env, Word domain, Word hashcode) {
        int relativeSizeHash, cancelQHash, cancelHash, cancelIfCanHash, extreeHash, evalHash, evalArithHash, timesHash, zeroHash;
        // env is the empty level created by addLevel0, so its parent is the top level that holds
        // ParsingTools in slot 4.
        Env parentEnv = env.parent();
        // All closures below are built on domainEnv, so inside them env.level() is this
        // sixteen-slot record.
        Env domainEnv = new Env(new EnvRecord(FORMAT_DOMAIN_ENV), env);
        EnvRecord level = domainEnv.level();
        EnvRecord parentLevel = parentEnv.level();
        Word[] exportIds = new Word[8];
        Word[] exportHashes = new Word[8];
        Word[] exportValues = new Word[8];
        // Dispatch is stored in slot 8 before anything reads it; slot 15 is computed from it
        // further down.
        Word dispatch = invoke_Word_Word(Clos.fromValue(Globals.getGlobal("domainMakeDispatch")), domain);
        level.setField(8, "%", dispatch);
        // The hash code is stored as a signed int in slot 13. Every signature hash below is
        // combined from it, so it must be set before they are computed.
        level.setField(13, "", Value.U.fromSInt(hashcode.toSInt()));
        level.setField(7, "relativeSize", new Clos(domainEnv, relativeSizeFn));
        level.setField(6, "cancel?", new Clos(domainEnv, cancelQuestionFn));
        level.setField(5, "cancel", new Clos(domainEnv, cancelFn));
        level.setField(4, "cancelIfCan", new Clos(domainEnv, cancelIfCanFn));
        level.setField(3, "extree", new Clos(domainEnv, extreeFn));
        // Two different closures share the name eval. Their export ids are equal too, so only the
        // hashes evalHash and evalArithHash tell them apart.
        level.setField(1, "eval", new Clos(domainEnv, evalFn));
        level.setField(2, "eval", new Clos(domainEnv, evalArithFn));
        level.setField(0, "times", new Clos(domainEnv, timesFn));
        // type hashes of the exported signatures
        int baseHash = foamj.Math.hashCombine(level.getField(13, "").toSInt(), 51489085);
        // unaryHash feeds relativeSizeHash, extreeHash and zeroHash, which differ only in the
        // constant combined in front of it. binaryHash likewise feeds cancelQHash, cancelHash and
        // cancelIfCanHash.
        int unaryHash = foamj.Math.hashCombine(32236, baseHash);
        relativeSizeHash = foamj.Math.hashCombine(33717313, unaryHash);
        int pairHash = foamj.Math.hashCombine(level.getField(13, "").toSInt(), baseHash);
        int binaryHash = foamj.Math.hashCombine(32236, pairHash);
        cancelQHash = foamj.Math.hashCombine(740244383, binaryHash);
        cancelHash = foamj.Math.hashCombine(level.getField(13, "").toSInt(), binaryHash);
        // partialHash is shared by cancelIfCanHash and both eval hashes.
        int partialHash = foamj.Math.hashCombine(level.getField(13, "").toSInt(), 704555436);
        cancelIfCanHash = foamj.Math.hashCombine(partialHash, binaryHash);
        extreeHash = foamj.Math.hashCombine(608805758, unaryHash);
        evalHash = foamj.Math.hashCombine(partialHash, 47420009);
        evalArithHash = foamj.Math.hashCombine(partialHash, 457770041);
        // timesHash is built inline and shares no intermediate value with the other hashes.
        timesHash = foamj.Math.hashCombine(level.getField(13, "").toSInt(), foamj.Math.hashCombine(32236, foamj.Math.hashCombine(level.getField(13, "").toSInt(), 1060037841)));
        zeroHash = foamj.Math.hashCombine(740244383, unaryHash);
        // Three eight-entry array records for ids, hashes and closures. The arrays are still empty
        // when domainAddExports! receives them and are filled by the assignments that follow.
        Record idRecord = new Record(FORMAT_ARRAY);
        idRecord.setField(0, "size", Value.U.fromSInt(8));
        idRecord.setField(1, "nsize", Value.U.fromSInt(8));
        idRecord.setField(2, "values", Word.U.fromArray(exportIds));
        Record hashRecord = new Record(FORMAT_ARRAY);
        hashRecord.setField(0, "size", Value.U.fromSInt(8));
        hashRecord.setField(1, "nsize", Value.U.fromSInt(8));
        hashRecord.setField(2, "values", Word.U.fromArray(exportHashes));
        Record valueRecord = new Record(FORMAT_ARRAY);
        valueRecord.setField(0, "size", Value.U.fromSInt(8));
        valueRecord.setField(1, "nsize", Value.U.fromSInt(8));
        valueRecord.setField(2, "values", Word.U.fromArray(exportValues));
        invoke_Void_Word_Record_Record_Record(Clos.fromValue(Globals.getGlobal("domainAddExports!")), domain, idRecord, hashRecord, valueRecord);
        // Defaults come from a second category that categoryMake builds around
        // addExportsAndParents on domainEnv. It uses the same hash constant and MachineInteger
        // name as addLevel0, and the dispatch word is passed along as the third argument.
        invoke_Word_Word_Word_Word(Clos.fromValue(Globals.getGlobal("domainAddDefaults!")), domain, invoke_Word_Clos_Word_Word(Clos.fromValue(Globals.getGlobal("categoryMake")), new Clos(domainEnv, addCategoryParentsFn), invoke_Clos_Int(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")), 33717313), invoke_Word_Array(Clos.fromValue(Globals.getGlobal("rtConstNameFn")), "MachineInteger\0".toCharArray())), dispatch);
        // Each export is an id, a signature hash and a closure. The ids repeat the numbers paired
        // with names in initSitGexpcat; this one is relativeSize.
        exportIds[0] = Word.U.fromSInt(404298467);
        exportHashes[0] = Word.U.fromSInt(relativeSizeHash);
        exportValues[0] = Word.U.fromClos(Clos.fromValue(level.getField(7, "relativeSize")));
        exportIds[1] = Word.U.fromSInt(277804932);
        exportHashes[1] = Word.U.fromSInt(cancelQHash);
        exportValues[1] = Word.U.fromClos(Clos.fromValue(level.getField(6, "cancel?")));
        exportIds[2] = Word.U.fromSInt(784217564);
        exportHashes[2] = Word.U.fromSInt(cancelHash);
        exportValues[2] = Word.U.fromClos(Clos.fromValue(level.getField(5, "cancel")));
        exportIds[3] = Word.U.fromSInt(100289450);
        exportHashes[3] = Word.U.fromSInt(cancelIfCanHash);
        exportValues[3] = Word.U.fromClos(Clos.fromValue(level.getField(4, "cancelIfCan")));
        exportIds[4] = Word.U.fromSInt(472600579);
        exportHashes[4] = Word.U.fromSInt(extreeHash);
        exportValues[4] = Word.U.fromClos(Clos.fromValue(level.getField(3, "extree")));
        exportIds[5] = Word.U.fromSInt(290261836);
        exportHashes[5] = Word.U.fromSInt(evalHash);
        exportValues[5] = Word.U.fromClos(Clos.fromValue(level.getField(1, "eval")));
        // Slot 15 must be filled before slot 14, because evalArith's delayed export is looked up
        // on dom. dom is the ParsingTools closure applied to the dispatch word in slot 8.
        level.setField(15, "dom", invoke_Word_Word(Clos.fromValue(parentLevel.getField(4, "ParsingTools")), Word.U.fromValue(level.getField(8, "%"))));
        // evalArith is fetched from dom, not from this domain, under evalArithHash, the same hash
        // this domain uses for its second eval export. The closure obtained is later called with
        // two arguments in evalArith.
        level.setField(14, "evalArith", invoke_Clos_Word(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")), invoke_Word_Word_Int_Int(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")), Word.U.fromValue(level.getField(15, "dom")), 422078545, evalArithHash)));
        // Second export under the same eval id; only the hash differs from the first.
        exportIds[6] = Word.U.fromSInt(290261836);
        exportHashes[6] = Word.U.fromSInt(evalArithHash);
        exportValues[6] = Word.U.fromClos(Clos.fromValue(level.getField(2, "eval")));
        exportIds[7] = Word.U.fromSInt(834431279);
        exportHashes[7] = Word.U.fromSInt(timesHash);
        exportValues[7] = Word.U.fromClos(Clos.fromValue(level.getField(0, "times")));
        // abs, >=, zero? and - are delayed exports looked up through this domain's own dispatch,
        // each under a signature hash computed above. abs and zero? use the one-argument getter,
        // while >= and - use the two-argument one.
        level.setField(9, "abs", invoke_Clos_Word(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")), invoke_Word_Word_Int_Int(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")), dispatch, 315051633, relativeSizeHash)));
        level.setField(10, ">=", invoke_Clos_Word(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")), invoke_Word_Word_Int_Int(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")), dispatch, 51492941, cancelQHash)));
        level.setField(11, "zero?", invoke_Clos_Word(Clos.fromValue(Globals.getGlobal("stdGetWordRetWord0")), invoke_Word_Word_Int_Int(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")), dispatch, 206475020, zeroHash)));
        level.setField(12, "-", invoke_Clos_Word(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")), invoke_Word_Word_Int_Int(Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")), dispatch, 200086, cancelHash)));
        return domain;
    }

    /**
     * Builder for the default category used by addLevel1; it is created on domainEnv.
     */
    private Fn addCategoryParentsFn = new Fn("C4_sit__gexpcat") {
        public Value ocall(Env env,Value... args) {
            sit_gexpcat.this.addExportsAndParents(env,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
            return null;
        }
    };

    /**
     * Registers no exports and two parents: Parsable from the top level and the
     * GeneralExponentCategory global. The top level is two parents up: domainEnv, then the empty
     * level made by addLevel0, then the top env.
     */
    private void addExportsAndParents(Env env,Word self,Word dom) {
        Env parentEnv = env.parent();
        Env rootEnv = parentEnv.parent();
        EnvRecord rootLevel = rootEnv.level();
        // Zero-length tables still go through categoryAddExports!, with size and nsize both 0.
        Word[] exportIds = new Word[0];
        Word[] exportHashes = new Word[0];
        Word[] exportValues = new Word[0];
        Word[] parents = new Word[2];
        Record idRecord = new Record(FORMAT_ARRAY);
        idRecord.setField(0, "size", Value.U.fromSInt(0));
        idRecord.setField(1, "nsize", Value.U.fromSInt(0));
        idRecord.setField(2, "values", Word.U.fromArray(exportIds));
        Record hashRecord = new Record(FORMAT_ARRAY);
        hashRecord.setField(0, "size", Value.U.fromSInt(0));
        hashRecord.setField(1, "nsize", Value.U.fromSInt(0));
        hashRecord.setField(2, "values", Word.U.fromArray(exportHashes));
        Record valueRecord = new Record(FORMAT_ARRAY);
        valueRecord.setField(0, "size", Value.U.fromSInt(0));
        valueRecord.setField(1, "nsize", Value.U.fromSInt(0));
        valueRecord.setField(2, "values", Word.U.fromArray(exportValues));
        invoke_Void_Word_Record_Record_Record(Clos.fromValue(Globals.getGlobal("categoryAddExports!")), self, idRecord, hashRecord, valueRecord);
        parents[0] = Word.U.fromValue(rootLevel.getField(2, "Parsable"));
        // Read from the global that initSitGexpcat sets, not from an environment slot.
        parents[1] = Word.U.fromValue(Globals.getGlobal("sit_gexpcat_GeneralExponentCategory_730468875"));
        Record parentRecord = new Record(FORMAT_ARRAY);
        parentRecord.setField(0, "size", Value.U.fromSInt(2));
        parentRecord.setField(1, "nsize", Value.U.fromSInt(2));
        parentRecord.setField(2, "values", Word.U.fromArray(parents));
        invoke_Word_Word_Record_Word(Clos.fromValue(Globals.getGlobal("categoryAddParents!")), self, parentRecord, dom);
    }

    /**
     * One-argument adapter for relativeSize.
     */
    private Fn relativeSizeFn = new Fn("C5_relativeSize") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.relativeSize(env, Word.U.fromValue(args[0]));
            return ret;
        }
    };

    /**
     * relativeSize is abs, read from slot 9, applied to x.
     */
    private Word relativeSize(Env env, Word x) {
        EnvRecord level = env.level();
        return invoke_Word_Word(Clos.fromValue(level.getField(9, "abs")), x);
    }

    private Fn cancelQuestionFn = new Fn("C6_cancel_QMARK_") {
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.cancelQuestion(env, Word.U.fromValue(args[0]), Word.U.fromValue(args[1]));
            return ret;
        }
    };

    /**
     * cancel? forwards both arguments, in order, to >= from slot 10.
     */
    private Word cancelQuestion(Env env,Word x,Word y) {
        EnvRecord level = env.level();
        return invoke_Word_Word_Word(Clos.fromValue(level.getField(10, ">=")), x, y);
    }

    private Fn cancelFn = new Fn("C7_cancel") {
        public Value ocall(Env env,Value... args) {
            Word ret = sit_gexpcat.this.cancel(env,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
            return ret;
        }
    };

    /**
     * cancel forwards to - from slot 12, so cancel(x, y) is x minus y as that delayed operation
     * computes it.
     */
    private Word cancel(Env env,Word x,Word y) {
        EnvRecord level = env.level();
        return invoke_Word_Word_Word(Clos.fromValue(level.getField(12, "-")), x, y);
    }

    private Fn cancelIfCanFn = new Fn("C8_cancelIfCan") {
        public Value ocall(Env env,Value... args) {
            Word ret = sit_gexpcat.this.cancelIfCan(env,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
            return ret;
        }
    };

    /**
     * Returns a one-slot box holding x minus y when x is not below y, or null otherwise. The test
     * compares the raw words as signed ints rather than calling >=, while the subtraction uses
     * slot 12. For example, x = 7 and y = 3 give a box whose val is - applied to 7 and 3; x = 2
     * and y = 5 give null.
     */
    private Word cancelIfCan(Env env,Word x,Word y) {
        int target = 0;
        Record box = null;
        Word difference = null;
        Word result = null;
        EnvRecord level = env.level();
        // Entry state of a small state machine: target picks the next case, continue
        // re-dispatches, and case 1 is the single exit.
        target = -1;
        while(true) {
            switch(target) {
                case 0: {
                    // x < y: nothing to cancel
                    result = null;
                    target = 1;
                    continue;
                }
                case -1: {
                    if(x.toSInt() < y.toSInt()) {
                        target = 0;
                        continue;
                    }
                    difference = invoke_Word_Word_Word(Clos.fromValue(level.getField(12, "-")), x, y);
                    // The box keeps a present result, even a zero difference, distinct from the
                    // null returned for x below y.
                    box = new Record(FORMAT_VALUE_BOX);
                    box.setField(0, "val", difference);
                    result = Word.U.fromRec(box);
                    target = 1;
                    continue;
                }
                case 1: {
                    return result;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    /**
     * One-argument adapter for extree.
     */
    private Fn extreeFn = new Fn("C9_extree") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.extree(env, Word.U.fromValue(args[0]));
            return ret;
        }
    };

    /**
     * Builds a two-level tagged record: an outer record with tag 0 whose value is an inner record
     * with tag 1 holding x. The inner record has the tag-1 layout that eval unwraps.
     */
    private Word extree(Env env, Word x) {
        Record inner = new Record(FORMAT_TAGGED);
        inner.setField(0, "tag", Value.U.fromSInt(1));
        inner.setField(1, "value", x);
        Record outer = new Record(FORMAT_TAGGED);
        outer.setField(0, "tag", Value.U.fromSInt(0));
        outer.setField(1, "value", Word.U.fromRec(inner));
        return Word.U.fromRec(outer);
    }

    /**
     * One-argument adapter for the first eval.
     */
    private Fn evalFn = new Fn("C10_eval") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.eval(env, Word.U.fromValue(args[0]));
            return ret;
        }
    };

    /**
     * Reads the tag of a tagged record. Tag 1 gives a box holding the stored value unchanged, tag
     * 4 gives a box holding the stored big integer reduced to an int, and any other tag returns
     * null. The argument must be a Record, since every path casts it.
     */
    private Word eval(Env env, Word tree) {
        int target = 0;
        Word value = null;
        BigInteger bigValue = null;
        Record intBox = null;
        Record valueBox = null;
        boolean isInteger = false;
        Word result = null;
        target = -1;
        while(true) {
            switch(target) {
                case 0: {
                    if(((Record)tree).getField(0, "tag").toSInt() == 1) {
                        target = 5;
                        continue;
                    }
                    throw new FoamException(103);
                }
                case -1: {
                    if(((Record)tree).getField(0, "tag").toSInt() == 1) {
                        target = 0;
                        continue;
                    }
                    isInteger = ((Record)tree).getField(0, "tag").toSInt() == 4;
                    if(isInteger) {
                        target = 2;
                        continue;
                    }
                    result = null;
                    target = 1;
                    continue;
                }
                case 2: {
                    if(((Record)tree).getField(0, "tag").toSInt() == 4) {
                        target = 4;
                        continue;
                    }
                    throw new FoamException(103);
                }
                case 4: {
                    value = Word.U.fromValue(((Record)tree).getField(1, "value"));
                    // BigInteger.intValue keeps only the low 32 bits, so 2^32 + 5 becomes 5 and
                    // 2^31 becomes -2^31.
                    bigValue = value.toBInt();
                    intBox = new Record(FORMAT_VALUE_BOX);
                    intBox.setField(0, "val", Word.U.fromSInt(bigValue.intValue()));
                    result = Word.U.fromRec(intBox);
                    target = 1;
                    continue;
                }
                case 5: {
                    // The tag-1 payload is boxed without conversion.
                    value = Word.U.fromValue(((Record)tree).getField(1, "value"));
                    valueBox = new Record(FORMAT_VALUE_BOX);
                    valueBox.setField(0, "val", value);
                    result = Word.U.fromRec(valueBox);
                    target = 1;
                    continue;
                }
                case 1: {
                    return result;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    /**
     * Adapter for the second eval, which takes two arguments unlike evalFn.
     */
    private Fn evalArithFn = new Fn("C11_eval") {
        @Override
        public Value ocall(Env env,Value... args) {
            Word ret = sit_gexpcat.this.evalArith(env,Word.U.fromValue(args[0]),Word.U.fromValue(args[1]));
            return ret;
        }
    };

    /**
     * Passes both arguments, in order, to the evalArith closure in slot 14, which was fetched from
     * dom.
     */
    private Word evalArith(Env env,Word op,Word args) {
        EnvRecord level = env.level();
        return invoke_Word_Word_Word(Clos.fromValue(level.getField(14, "evalArith")), op, args);
    }

    /**
     * Two-argument adapter for times, count first and element second.
     */
    private Fn timesFn = new Fn("C12_times") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.times(env, Word.U.fromValue(args[0]), Word.U.fromValue(args[1]));
            return ret;
        }
    };

    /**
     * If zero? from slot 11 says x is zero, returns x itself whatever n is. Otherwise it returns
     * n, read as a big integer reduced to an int, times x as an int, with Java int wraparound on
     * overflow. For example, n = 3 and x = 4 give 12, while n = 65536 and x = 65536 give 0 because
     * 2^32 wraps.
     */
    private Word times(Env env,Word n,Word x) {
        int target = 0;
        boolean isZero = false;
        Word result = null;
        EnvRecord level = env.level();
        target = -1;
        while(true) {
            switch(target) {
                case 0: {
                    result = x;
                    target = 1;
                    continue;
                }
                case -1: {
                    // zero? is the delayed export in slot 11, and its Word result is read with
                    // toBool.
                    isZero = invoke_Word_Word(Clos.fromValue(level.getField(11, "zero?")), x).toBool();
                    if(isZero) {
                        target = 0;
                        continue;
                    }
                    result = Word.U.fromSInt(n.toBInt().intValue() * x.toSInt());
                    target = 1;
                    continue;
                }
                case 1: {
                    return result;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    /**
     * Adapter that passes the domain word to extendDomain.
     */
    private Fn extend0Fn = new Fn("C13_extend0") {
        @Override
        public Value ocall(Env env, Value... args) {
            Clos ret = sit_gexpcat.this.extendDomain(env, Word.U.fromValue(args[0]));
            return ret;
        }
    };

    /**
     * Fills the extension with two domains: index 0 is the global built from addLevel0, index 1
     * the lazy MachineInteger handle in top-level slot 0. Returns null after calling extendFill!.
     */
    private Clos extendDomain(Env env, Word domain) {
        EnvRecord level = env.level();
        Word[] domains = new Word[2];
        Record domainRecord = new Record(FORMAT_ARRAY);
        domains[1] = Word.U.fromValue(level.getField(0, "MachineInteger"));
        domains[0] = Word.U.fromValue(Globals.getGlobal("sit_gexpcat_MachineInteger_290888329"));
        domainRecord.setField(0, "size", Value.U.fromSInt(2));
        domainRecord.setField(1, "nsize", Value.U.fromSInt(2));
        domainRecord.setField(2, "values", Word.U.fromArray(domains));
        invoke_Word_Word_Record(Clos.fromValue(Globals.getGlobal("extendFill!")), domain, domainRecord);
        return null;
    }

    /**
     * Argument 0 is the index given to rtLazyCatFrInit, read as an int.
     */
    private Fn initTotallyOrderedFn = new Fn("C14_sal__torder_MINUS_init") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.initTotallyOrdered(env, args[0].toSInt());
            return ret;
        }
    };

    /**
     * Lazy loader for TotallyOrderedType. On the first call flag slot 5 is false, so the flag is
     * set, sal_torder is loaded and break leaves the switch with target still -1. The loop then
     * re-reads the flag, now true, and returns the global; later calls return it at once. index is
     * not used.
     */
    private Word initTotallyOrdered(Env env, int index) {
        int target = 0;
        boolean loaded = false;
        EnvRecord level = env.level();
        target = -1;
        while(true) {
            switch(target) {
                case 0: {
                    return Word.U.fromValue(Globals.getGlobal("sal_torder_TotallyOrderedType_789626613"));
                }
                case -1: {
                    loaded = level.getField(5, "").toBool();
                    if(loaded) {
                        target = 0;
                        continue;
                    }
                    // The flag is set before the loader runs, so a call that re-enters during
                    // loading goes straight to the return.
                    level.setField(5, "", Value.U.fromBool(true));
                    invoke_Void(salTorderInit);
                    break;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    private Fn initBasicFn = new Fn("C15_sit__basic_MINUS_init") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.initBasic(env, args[0].toSInt());
            return ret;
        }
    };

    /**
     * Same flag-and-break pattern with slot 6 and sit_basic. After loading, index 1 returns the
     * Boolean global and any other index returns ExpressionType; initialization passes 0.
     */
    private Word initBasic(Env env,int index) {
        int target = 0;
        boolean loaded = false;
        EnvRecord level = env.level();
        target = -1;
        while(true) {
            switch(target) {
                case 1: {
                    return Word.U.fromValue(Globals.getGlobal("sit_basic_Boolean_780090634"));
                }
                case 0: {
                    if(index == 1) {
                        target = 1;
                        continue;
                    }
                    return Word.U.fromValue(Globals.getGlobal("sit_basic_ExpressionType_329132579"));
                }
                case -1: {
                    loaded = level.getField(6, "").toBool();
                    if(loaded) {
                        target = 0;
                        continue;
                    }
                    level.setField(6, "", Value.U.fromBool(true));
                    invoke_Void(sitBasicInit);
                    break;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    private Fn initParsableFn = new Fn("C16_sit__pable_MINUS_init") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.initParsable(env, args[0].toSInt());
            return ret;
        }
    };

    /**
     * Same pattern with flag slot 7, loading sit_pable and returning its Parsable global.
     */
    private Word initParsable(Env env,int index) {
        int target = 0;
        boolean loaded = false;
        EnvRecord level = env.level();
        target = -1;
        while(true) {
            switch(target) {
                case 0: {
                    return Word.U.fromValue(Globals.getGlobal("sit_pable_Parsable_211233187"));
                }
                case -1: {
                    loaded = level.getField(7, "").toBool();
                    if(loaded) {
                        target = 0;
                        continue;
                    }
                    level.setField(7, "", Value.U.fromBool(true));
                    invoke_Void(sitPableInit);
                    break;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    private Fn initParsingToolsFn = new Fn("C17_sit__ptools_MINUS_init") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.initParsingTools(env, args[0].toSInt());
            return ret;
        }
    };

    /**
     * Same pattern with flag slot 8. The ParsingTools global is returned as a closure wrapped in a
     * Word, which addLevel1 later calls with the dispatch word.
     */
    private Word initParsingTools(Env env,int index) {
        int target = 0;
        boolean loaded = false;
        EnvRecord level = env.level();
        target = -1;
        while(true) {
            switch(target) {
                case 0: {
                    return Word.U.fromClos(Clos.fromValue(Globals.getGlobal("sit_ptools_ParsingTools_716124955")));
                }
                case -1: {
                    loaded = level.getField(8, "").toBool();
                    if(loaded) {
                        target = 0;
                        continue;
                    }
                    level.setField(8, "", Value.U.fromBool(true));
                    invoke_Void(sitPtoolsInit);
                    break;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    private Fn initRandomFn = new Fn("C18_sal__random_MINUS_init") {
        @Override
        public Value ocall(Env env, Value... args) {
            Word ret = sit_gexpcat.this.initRandom(env, args[0].toSInt());
            return ret;
        }
    };

    /**
     * Same pattern with flag slot 9, loading sal_random and returning its MachineInteger global;
     * top-level slot 0 is built on this loader.
     */
    private Word initRandom(Env env,int index) {
        int target = 0;
        boolean loaded = false;
        EnvRecord level = env.level();
        target = -1;
        while(true) {
            switch(target) {
                case 0: {
                    return Word.U.fromValue(Globals.getGlobal("sal_random_MachineInteger_201380545"));
                }
                case -1: {
                    loaded = level.getField(9, "").toBool();
                    if(loaded) {
                        target = 0;
                        continue;
                    }
                    level.setField(9, "", Value.U.fromBool(true));
                    invoke_Void(salRandomInit);
                    break;
                }
                default: {
                    assert false;
                }
            }
        }
    }

    /**
     * Call helpers: each name lists the return kind, then the argument kinds. Ints are wrapped
     * with Value.U.fromSInt and all arguments go into one array for fn.call. The result is then
     * converted to Word or Clos, or dropped.
     */
    private static Word invoke_Word_Word_Record(Clos fn, Word first, Record second) {
        Value v = fn.call(new Value[]{first, second});
        return Word.U.fromValue(v);
    }

    private static Word invoke_Word_Word(Clos fn, Word first) {
        Value v = fn.call(new Value[]{first});
        return Word.U.fromValue(v);
    }

    private static Word invoke_Word_Word_Word_Word(Clos fn, Word first, Word second, Word third) {
        Value v = fn.call(new Value[]{first, second, third});
        return Word.U.fromValue(v);
    }

    /**
     * Used for rtDelayedGetExport!: a source word followed by two int hashes.
     */
    private static Word invoke_Word_Word_Int_Int(Clos fn, Word first, int second, int third) {
        Value v = fn.call(new Value[]{first, Value.U.fromSInt(second), Value.U.fromSInt(third)});
        return Word.U.fromValue(v);
    }

    private static Word invoke_Word_Word_Word(Clos fn, Word first, Word second) {
        Value v = fn.call(new Value[]{first, second});
        return Word.U.fromValue(v);
    }

    private static Word invoke_Word_Word_Int(Clos fn, Word first, int second) {
        Value v = fn.call(new Value[]{first, Value.U.fromSInt(second)});
        return Word.U.fromValue(v);
    }

    private static void invoke_Void_Word_Record_Record_Record(Clos fn, Word first, Record second, Record third, Record fourth) {
        fn.call(new Value[]{first, second, third, fourth});
    }

    private static Word invoke_Word_Word_Record_Word(Clos fn, Word first, Record second, Word third) {
        Value v = fn.call(new Value[]{first, second, third});
        return Word.U.fromValue(v);
    }

    /**
     * Calls with no arguments; every library loader is invoked this way.
     */
    private static void invoke_Void(Clos fn) {
        fn.call(new Value[0]);
    }

    private static Word invoke_Word_Clos(Clos fn, Clos first) {
        Value v = fn.call(new Value[]{first});
        return Word.U.fromValue(v);
    }

    private static void invoke_Void_Word_Word(Clos fn, Word first, Word second) {
        fn.call(new Value[]{first, second});
    }

    private static Word invoke_Word_Clos_Int(Clos fn, Clos first, int second) {
        Value v = fn.call(new Value[]{first, Value.U.fromSInt(second)});
        return Word.U.fromValue(v);
    }

    private static Clos invoke_Clos_Int(Clos fn, int first) {
        Value v = fn.call(new Value[]{Value.U.fromSInt(first)});
        return Clos.fromValue(v);
    }

    /**
     * Passes a NUL-terminated character array; used with rtConstNameFn to build names.
     */
    private static Word invoke_Word_Array(Clos fn, char[] first) {
        Value v = fn.call(new Value[]{Value.U.fromArray(first)});
        return Word.U.fromValue(v);
    }

    private static Word invoke_Word_Clos_Word_Word(Clos fn, Clos first, Clos second, Word third) {
        Value v = fn.call(new Value[]{first, second, third});
        return Word.U.fromValue(v);
    }

    /**
     * Used where a getter such as stdGetWordRetWord0 has to hand back a closure.
     */
    private static Clos invoke_Clos_Word(Clos fn, Word first) {
        Value v = fn.call(new Value[]{first});
        return Clos.fromValue(v);
    }

}
