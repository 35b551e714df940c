/*
 * Registers two runtime categories, Parser and ParserReader, as globals when the file's init
 * closure runs. run calls the closure built in the constructor, which loads the runtime, binds the
 * file's own global to noOperation, and passes categoryMake four things for each category: a body
 * closure, a closure from rtConstSIntFn, and a name word from rtConstNameFn. When a body is called
 * with self and dom, it builds three one-slot export tables, hands them to categoryAddExports!,
 * and then fills the slots. ParserReader's body also reads the Parser global and registers it as a
 * parent.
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

public class sit_parser implements FoamClass {
//---------------------------------------------------------------------------
// Static data and types
//---------------------------------------------------------------------------

    /* record and environment formats */
    private static Format FORMAT_RECORD = new Format(3);
    /**
     * Zero-field frame: the environment built in runSitParser has no local slots, only its link to
     * the outer environment.
     */
    private static Format FORMAT_ENV    = new Format(0);

//---------------------------------------------------------------------------
// Instance data
//---------------------------------------------------------------------------

    private Clos sit_parser_init;       /* init function - outer env of file */

    /* source loaded files */
    private Clos runtime_init;

    private FoamContext ctxt;

//---------------------------------------------------------------------------
// Public interface
//---------------------------------------------------------------------------

    public sit_parser(FoamContext ctxt)
    {
        this.ctxt = ctxt;
        // Built with a null environment; runSitParser receives it as outerEnv and chains its empty
        // frame onto it.
        sit_parser_init = new Clos(null, sitParserBody);

        // The runtime load function, called at the start of runSitParser before any global lookup.
        runtime_init = ctxt.createLoadFn("runtime");
    }

    /**
     * Runs the file body by calling the init closure's program on that closure's environment.
     * Nothing guards against a second call, so each call repeats every registration below.
     */
    public void run()
    {
        sit_parser_init.getProg().ocall(sit_parser_init.getEnv());
    }

    /**
     * Adapter to runSitParser: it ignores the arguments and always returns null.
     */
    private Fn sitParserBody = new Fn("C0_sit__parser") {
            public Value ocall(Env env, Value v[]) {
                runSitParser(env);
                return null;
            }
        };
    private void runSitParser(Env outerEnv)
    {
        // Both category closures below are built over this env.
        Env env = new Env(new EnvRecord(FORMAT_ENV), outerEnv);
        ccall_Xx(runtime_init);
        
        Globals.setGlobal("sit_parser",
                          Clos.fromValue(Globals.getGlobal("noOperation")));

        // categoryMake receives three things: the body closure, the closure rtConstSIntFn returns
        // for this category's constant, and the name word from rtConstNameFn. The char array
        // passed as the name ends in an explicit NUL. The result is stored under the Parser global
        // that parserReaderInit reads later.
        Globals.setGlobal("sit_parser_Parser_235842203",
                          ccall_WxCCW(Clos.fromValue(Globals.getGlobal("categoryMake")),
                                            new Clos(env, parserBody),
                                            ccall_CxI(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")),
                                                      515393763),
                                            ccall_WxA(Clos.fromValue(Globals.getGlobal("rtConstNameFn")),"Parser\0".toCharArray())
                                            ));

        // Set after the Parser global, so the global that parserReaderInit reads has already been
        // assigned when this call returns.
        Globals.setGlobal("sit_parser_ParserReader_014377637",
                          ccall_WxCCW(Clos.fromValue(Globals.getGlobal("categoryMake")),
                                            new Clos(env, parserReaderBody),
                                            ccall_CxI(Clos.fromValue(Globals.getGlobal("rtConstSIntFn")),
                                                      1059964588),
                                            ccall_WxA(Clos.fromValue(Globals.getGlobal("rtConstNameFn")),"ParserReader\0".toCharArray())
                                            ));
    }

    /**
     * Unpacks v[0] as self and v[1] as dom; a call with fewer than two arguments throws on the
     * array access.
     */
    private Fn parserBody =
    new Fn("C1_Parser"){
	public Value ocall(Env env, Value[]v)
	{
	    parserInit(env, Word.U.fromValue(v[0]),
		       Word.U.fromValue(v[1]));
	    return null;
	}
    };



    /**
     * Builds three export tables, each a size-1, nsize-1 record over its own one-element array,
     * and registers them for self. After registration, q1 gets a constant that ParserReader also
     * uses, and q2 gets the same constant passed to rtConstSIntFn for this category in
     * runSitParser. q3 gets dom unchanged.
     */
    private void parserInit(Env outerEnv, Word self, Word dom)
    {
        Word[] q1 = new Word[1];
        Word[] q2 = new Word[1];
        Word[] q3 = new Word[1];

        Record r1 = new Record(FORMAT_RECORD);

        r1.setField(0, "size",   Value.U.fromSInt(1));
        r1.setField(1, "nsize",  Value.U.fromSInt(1));
        r1.setField(2, "values", Word.U.fromArray(q1));

        Record r2 = new Record(FORMAT_RECORD);

        r2.setField(0, "size",   Value.U.fromSInt(1));
        r2.setField(1, "nsize",  Value.U.fromSInt(1));
        r2.setField(2, "values", Word.U.fromArray(q2));

        Record r3 = new Record(FORMAT_RECORD);

        r3.setField(0, "size",   Value.U.fromSInt(1));
        r3.setField(1, "nsize",  Value.U.fromSInt(1));
        r3.setField(2, "values", Word.U.fromArray(q3));

            ccall_XxWRRR(Clos.fromValue(Globals.getGlobal("categoryAddExports!")),
                        self,
                        r1,
                        r2,
                        r3);
            
	    // fill in the export tables after registering them
	    q1[0] = Word.U.fromSInt(51482908); 

	    q2[0] = Word.U.fromSInt(515393763);

	    q3[0] = dom;
    }


    /**
     * Same unpacking as parserBody: v[0] is self and v[1] is dom.
     */
    private Fn parserReaderBody =
    new Fn("C2_ParserReader"){
	public Value ocall(Env outerEnv, Value v[])
	{
	    parserReaderInit(outerEnv, Word.U.fromValue(v[0]),
                             Word.U.fromValue(v[1]));
	    return null;
	}
    };


    /**
     * Builds the same three export tables as parserInit, except that q2 holds the constant
     * ParserReader was made with. It then adds one parent: a fourth one-slot table holding the
     * Parser global, passed with self and dom to categoryAddParents!.
     */
    private void parserReaderInit(Env outerEnv, Word self, Word dom)
    {
        Word[] q1 = new Word[1];
        Word[] q2 = new Word[1];
        Word[] q3 = new Word[1];
        Word[] q4 = new Word[1];

        Record r1 = new Record(FORMAT_RECORD);

        r1.setField(0, "size",   Value.U.fromSInt(1));
        r1.setField(1, "nsize",  Value.U.fromSInt(1));
        r1.setField(2, "values", Word.U.fromArray(q1));

        Record r2 = new Record(FORMAT_RECORD);

        r2.setField(0, "size",   Value.U.fromSInt(1));
        r2.setField(1, "nsize",  Value.U.fromSInt(1));
        r2.setField(2, "values", Word.U.fromArray(q2));

        Record r3 = new Record(FORMAT_RECORD);

        r3.setField(0, "size",   Value.U.fromSInt(1));
        r3.setField(1, "nsize",  Value.U.fromSInt(1));
        r3.setField(2, "values", Word.U.fromArray(q3));

            ccall_XxWRRR(Clos.fromValue(Globals.getGlobal("categoryAddExports!")),
                        self,
                        r1,
                        r2,
                        r3);

	    // fill in the export tables after registering them
	    q1[0] = Word.U.fromSInt(51482908); 

	    q2[0] = Word.U.fromSInt(1059964588);

	    q3[0] = dom;

	    // Read when the body runs, so it sees whatever runSitParser stored under the Parser name.
	    // Unlike q1 to q3, this slot is filled before its record is built.
	    q4[0] = Word.U.fromValue(Globals.getGlobal("sit_parser_Parser_235842203")); 

	    Record r4 = new Record(FORMAT_RECORD);
	    r4.setField(0, "size", Value.U.fromSInt(1));
	    r4.setField(1, "nsize", Value.U.fromSInt(1));
	    r4.setField(2, "values", Word.U.fromArray(q4));

	    // The word returned by categoryAddParents! is discarded.
	    ccall_WxWRW(Clos.fromValue(Globals.getGlobal("categoryAddParents!")),
		self, r4, dom);
    }

    /**
     * Each helper packs its arguments into a Value array in order, calls the closure, and converts
     * the result to the declared Java type; the void helpers drop the result.
     */
    private static Word ccall_WxWRW(Clos x, Word y, Record z, Word w) {return Word.U.fromValue(x.call(new Value[]{y, z, w}));}
    private static void ccall_XxWRRR(Clos x, Word y, Record z, Record w, Record q) {x.call(new Value[]{y, z, w, q});}
    private static void ccall_Xx(Clos x) {x.call(new Value[0]);}
    private static Clos ccall_CxI(Clos x, int y) {return Clos.fromValue(x.call(new Value[]{Value.U.fromSInt(y)}));}
    private static Word ccall_WxA(Clos x, char[] y) {return Word.U.fromValue(x.call(new Value[]{Value.U.fromArray(y)}));}
    private static Word ccall_WxCCW(Clos x, Clos y, Clos z, Word w) {return Word.U.fromValue(x.call(new Value[]{y, z, w}));}
}
