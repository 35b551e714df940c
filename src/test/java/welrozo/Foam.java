package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.Fn;
import foamj.FoamContext;
import foamj.Format;
import foamj.Globals;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import java.math.BigInteger;
import java.util.function.Function;

/** Test helpers: load units and call the runtime globals as the units do. */
final class Foam {
    private Foam() {
    }

    /** A new context with these units loaded, in order. */
    static FoamContext load(String... units) {
        FoamContext ctxt = new FoamContext();
        ctxt.createLoadFn("runtime").call();
        for (String unit : units) {
            ctxt.createLoadFn(unit).call();
        }
        return ctxt;
    }

    static Value call(String global, Value... args) {
        return Clos.fromValue(Globals.getGlobal(global)).call(args);
    }

    static Word word(String global) {
        return Word.U.fromValue(Globals.getGlobal(global));
    }

    static Value sint(int i) {
        return Value.U.fromSInt(i);
    }

    static Word bint(long i) {
        return Word.U.fromBInt(BigInteger.valueOf(i));
    }

    static Word chars(String s) {
        return Word.U.fromArray((s + "\0").toCharArray());
    }

    static String text(Value w) {
        String s = new String((char[]) Word.U.toArray(Word.U.fromValue(w)));
        return s.substring(0, s.indexOf('\0'));
    }

    static Clos fn(Function<Value[], Value> body) {
        return new Clos(null, new Fn("test") {
            public Value ocall(Env env, Value... vals) {
                return body.apply(vals);
            }
        });
    }

    /** A size/nsize/values record over these words. */
    static Record array(Word... words) {
        Record r = new Record(new Format(3));
        r.setField(0, "size", sint(words.length));
        r.setField(1, "nsize", sint(words.length));
        r.setField(2, "values", Word.U.fromArray(words));
        return r;
    }

    /** The name hash of HASH.md. */
    static int hash(String name) {
        int h = 0;
        for (char c : name.toCharArray()) {
            h = ((h ^ (h << 8)) + c + 200041) & 0x3FFFFFFF;
        }
        return h;
    }

    /** The export of dom with that name and type hash, found as a delayed import is. */
    static Value lookup(Value dom, String name, int type) {
        return Clos.fromValue(call("rtDelayedGetExport!", dom, sint(hash(name)), sint(type))).call();
    }

    static Value apply(Value dom, String name, int type, Value... args) {
        return Clos.fromValue(lookup(dom, name, type)).call(args);
    }

    static boolean has(Value dom, String category) {
        return call("domainTestExport!", dom, sint(hash("%%")), sint(hash(category))).toBool();
    }

    /** The type hash of a map, folded as HASH.md says; a result of 0 means none. */
    static int map(int result, int... args) {
        int acc = hash("->");
        for (int arg : args) {
            acc = foamj.Math.hashCombine(arg, acc);
        }
        acc = foamj.Math.hashCombine(32236, acc);
        return result == 0 ? acc : foamj.Math.hashCombine(result, acc);
    }

    /**
     * A domain made through the runtime globals, as a unit makes one: named name, with these
     * exports (triples of name, type hash and value), defaults from the category (or none) and
     * these parent domains. level0 is called when its addLevel0 runs.
     */
    static Word domain(String name, Value defaults, Word[] parents, Runnable level0, Object... exports) {
        Clos addLevel0 = fn(args -> {
            Word self = Word.U.fromValue(args[0]);
            level0.run();
            call("domainAddNameFn!", self, call("rtConstNameFn", chars(name)));
            call("domainAddHash!", self, sint(hash(name)));
            return fn(level1 -> {
                Word dispatch = Word.U.fromValue(call("domainMakeDispatch", self));
                int n = exports.length / 3;
                Word[] ids = new Word[n];
                Word[] types = new Word[n];
                Word[] values = new Word[n];
                call("domainAddExports!", self, array(ids), array(types), array(values));
                if (defaults != null) {
                    call("domainAddDefaults!", self, defaults, dispatch);
                }
                if (parents.length > 0) {
                    call("domainAddParents!", self, array(parents), dispatch);
                }
                for (int i = 0; i < n; i++) {
                    ids[i] = Word.U.fromSInt(hash((String) exports[3 * i]));
                    types[i] = Word.U.fromSInt((Integer) exports[3 * i + 1]);
                    values[i] = (Word) exports[3 * i + 2];
                }
                return self;
            });
        });
        return Word.U.fromValue(call("domainMake", addLevel0));
    }

    static Word domain(String name, Value defaults, Object... exports) {
        return domain(name, defaults, new Word[0], () -> { }, exports);
    }

    /** A category made through categoryMake, exporting "%%" with its hash, with these parents. */
    static Word category(String name, Value... parents) {
        Clos body = fn(args -> {
            Word self = Word.U.fromValue(args[0]);
            call("categoryAddExports!", self, array(Word.U.fromSInt(hash("%%"))),
                 array(Word.U.fromSInt(hash(name))), array(Word.U.fromValue(args[1])));
            Word[] words = new Word[parents.length];
            for (int i = 0; i < parents.length; i++) {
                words[i] = Word.U.fromValue(parents[i]);
            }
            call("categoryAddParents!", self, array(words), args[1]);
            return null;
        });
        return Word.U.fromValue(call("categoryMake", body, call("rtConstSIntFn", sint(hash(name))),
                                     call("rtConstNameFn", chars(name))));
    }
}
