/*
 * Publishing the ParsingTools functor is all initialisation does after loading the runtime.
 * Applying it puts R in a frame and gives domainMake a level-0 closure, which names and hashes the
 * domain and returns a level-1 closure over an empty level. Level 1 fills a six-field level with
 * evalArith and with delayed imports of R's operations, fetched from R only when first called, and
 * exports evalArith. evalArith reads those fields from its own level: each list element goes
 * through R's eval, and the unboxed values are folded left to right with the chosen operation.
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

import java.util.ArrayList;
import java.util.List;

/**
 * The unit sit_ptools: the functor ParsingTools(R), whose evalArith(op, args) applies the
 * arithmetic operator named op (+, - or *) to a list of expression trees, each a leaf tree (tag 0)
 * whose leaf is evaluated through R's own eval. It gives a Partial R box, or null when the operator
 * is not one of these, the list is empty, or an argument is not a leaf tree or does not evaluate.
 */
public class sit_ptools implements FoamClass {
    /**
     * Layout of the export vectors built by array: the count twice, then the words.
     */
    private static Format FORMAT_ARRAY = new Format(3);
    /** Functor frame: 0 R. */
    private static Format FORMAT_FUNCTOR = new Format(1);
    /** ParsingTools(R) level: 0 evalArith, then R's 1 eval, 2 +, 3 binary -, 4 *, 5 unary -. */
    private static Format FORMAT_TOOLS = new Format(6);
    /** A Partial box: 0 val. */
    private static Format FORMAT_BOX = new Format(1);

    private Clos sit_ptools_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_ptools(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_ptools_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_ptools_init.getProg().ocall(sit_ptools_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__ptools") {
        public Value ocall(Env env, Value... vals) {
            // The runtime is loaded before any global is read or set here.
            runtime_init.call();
            Globals.setGlobal("sit_ptools", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sit_ptools_ParsingTools_716124955", new Clos(env, parsingToolsFn));
            return null;
        }
    };

    /** ParsingTools(R): a domain, made without being filled until it is first needed. */
    private Fn parsingToolsFn = new Fn("C1_ParsingTools") {
        public Value ocall(Env env, Value... vals) {
            Env functorEnv = new Env(new EnvRecord(FORMAT_FUNCTOR), env);
            functorEnv.level().setField(0, "R", vals[0]);
            return Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(functorEnv, addLevel0Fn));
        }
    };

    private Fn addLevel0Fn = new Fn("C2_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            int hashR = Clos.fromValue(Globals.getGlobal("domainHash!")).call(env.level().getField(0, "R")).toSInt();
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0],
                Clos.fromValue(Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("ParsingTools\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0],
                Value.U.fromSInt(foamj.Math.hashCombine(hashR, 219981521)));
            // The empty level sits between the functor frame and level 1's own frame, so level 1
            // reaches R through env.parent().
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C3_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env toolsEnv = new Env(new EnvRecord(FORMAT_TOOLS), env);
            EnvRecord level = toolsEnv.level();
            Value r = env.parent().level().getField(0, "R");
            int h = Clos.fromValue(Globals.getGlobal("domainHash!")).call(r).toSInt();
            // The three type hashes are built from R's hash: partial feeds the types of eval and
            // evalArith, and unary and binary are the types of R's operators.
            int partial = foamj.Math.hashCombine(h, 704555436);
            int unary = foamj.Math.hashCombine(h, foamj.Math.hashCombine(32236, foamj.Math.hashCombine(h, 51489085)));
            int binary = foamj.Math.hashCombine(h, foamj.Math.hashCombine(32236,
                foamj.Math.hashCombine(h, foamj.Math.hashCombine(h, 51489085))));
            // The export arrays are passed to domainAddExports! while still empty and are filled
            // in at the end of this method.
            Word[] names = new Word[1];
            Word[] types = new Word[1];
            Word[] values = new Word[1];
            level.setField(0, "evalArith", new Clos(toolsEnv, evalArithFn));
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0], array(names), array(types), array(values));
            // R's eval: ExpressionTree -> Partial R, as sit_gexpcat hashes it
            level.setField(1, "eval", delayed(r, 290261836, foamj.Math.hashCombine(partial, 47420009)));
            level.setField(2, "+", delayed(r, 200084, binary));
            // Fields 3 and 5 ask R for the same name and differ only in type, binary versus unary.
            level.setField(3, "-", delayed(r, 200086, binary));
            level.setField(4, "*", delayed(r, 200083, binary));
            level.setField(5, "-", delayed(r, 200086, unary));
            names[0] = Word.U.fromSInt(422078545);
            types[0] = Word.U.fromSInt(foamj.Math.hashCombine(partial, 457770041));
            values[0] = Word.U.fromValue(level.getField(0, "evalArith"));
            return vals[0];
        }
    };

    private Fn evalArithFn = new Fn("C4_evalArith") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            // op is compared as its full char array, NUL included, so only a one-character name
            // matches: "+\0" gives field 2, "-\0" field 3, "*\0" field 4, and anything else -1.
            String op = new String((char[]) Word.U.toArray(Word.U.fromValue(vals[0])));
            int field = "+\0".equals(op) ? 2 : "-\0".equals(op) ? 3 : "*\0".equals(op) ? 4 : -1;
            List<Value> args = new ArrayList<>();
            // Walks the list through next until null, and every argument is evaluated even when op
            // is unknown, so a bad argument still returns null first.
            for (Record cell = (Record) vals[1]; cell != null; cell = (Record) cell.getField(1, "next")) {
                Record tree = (Record) cell.getField(0, "elt");
                // A tree whose tag is not 0 counts as failing, as does a null box from eval;
                // either one ends the call with null.
                Record box = tree.getField(0, "tag").toSInt() != 0 ? null
                    : (Record) Clos.fromValue(level.getField(1, "eval")).call(tree.getField(1, "value"));
                if (box == null) {
                    return null;
                }
                args.add(box.getField(0, "val"));
            }
            // This check runs after the loop: an unknown operator or an empty list gives null.
            if (field < 0 || args.isEmpty()) {
                return null;
            }
            Value result = args.get(0);
            // A lone argument to - is negated with R's unary minus, while a lone argument to + or
            // * is returned as it is. For [5] under - the result is -5.
            if (field == 3 && args.size() == 1) {
                result = Clos.fromValue(level.getField(5, "-")).call(result);
            }
            // Folds from the left: - over [10, 3, 2] gives (10 - 3) - 2 = 5.
            for (int i = 1; i < args.size(); i++) {
                result = Clos.fromValue(level.getField(field, "")).call(result, args.get(i));
            }
            // The result always comes back in a fresh box.
            Record box = new Record(FORMAT_BOX);
            box.setField(0, "val", result);
            return box;
        }
    };

    /** R's export, fetched on first call. */
    private static Clos delayed(Value dom, int name, int type) {
        // rtDelayedGetExport! takes the domain and the name and type hashes, and the
        // stdGetWordWordRetWord0 wrapper turns the getter into the closure stored in the level.
        Value getter = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")).call(dom, Value.U.fromSInt(name),
            Value.U.fromSInt(type));
        return Clos.fromValue(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")).call(getter));
    }

    private static Record array(Word... values) {
        // size and nsize both hold the count.
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
