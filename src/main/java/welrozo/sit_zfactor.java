package welrozo;

import cc.redberry.rings.Rings;
import cc.redberry.rings.poly.PolynomialFactorDecomposition;
import cc.redberry.rings.poly.univar.UnivariateFactorization;
import cc.redberry.rings.poly.univar.UnivariatePolynomial;

import foamj.Clos;
import foamj.Env;
import foamj.EnvRecord;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.Format;
import foamj.Globals;
import foamj.MultiRecord;
import foamj.Record;
import foamj.Value;
import foamj.Word;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The unit sit_zfactor: the functor UnivariateIntegralFactorizer(R, P), for an integer domain R
 * (BInt words) and univariate polynomials P over it. It reads a polynomial through P's degree and
 * coefficient and builds one through P's monomial and +; the factorisation over the integers is
 * the rings library's. factor(p) gives two values: the unit (the sign times the content) and the
 * list of (factor, exponent) records, the factors primitive with positive leading coefficients.
 * integerRoots(p) and rationalRoots(p) give a generator that yields each distinct root, a rational
 * one as a (numerator, denominator) record, and then null.
 */
public class sit_zfactor implements FoamClass {
    private static Format FORMAT_ARRAY = new Format(3);
    /** Functor frame: 0 R, 1 P. */
    private static Format FORMAT_FUNCTOR = new Format(2);
    /** Factorizer level: 0 factor, 1 integerRoots, 2 rationalRoots, then P's 3 degree, 4 coefficient, 5 monomial, 6 +. */
    private static Format FORMAT_FACTORIZER = new Format(7);
    /** A list cell: elt and next; a factor: factor and exponent; a rational: numerator and denominator. */
    private static Format FORMAT_PAIR = new Format(2);
    /** A generator's frame: 0 the roots, 1 how many it has yielded. */
    private static Format FORMAT_GENERATOR = new Format(2);

    private Clos sit_zfactor_init;
    private Clos runtime_init;
    private FoamContext ctxt;

    public sit_zfactor(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_zfactor_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
    }

    public void run() {
        sit_zfactor_init.getProg().ocall(sit_zfactor_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__zfactor") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            Globals.setGlobal("sit_zfactor", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sit_zfactor_UnivariateIntegralFactorizer_916705162", new Clos(env, factorizerFn));
            return null;
        }
    };

    /** UnivariateIntegralFactorizer(R, P): a domain, made without being filled until it is first needed. */
    private Fn factorizerFn = new Fn("C1_UnivariateIntegralFactorizer") {
        public Value ocall(Env env, Value... vals) {
            Env functorEnv = new Env(new EnvRecord(FORMAT_FUNCTOR), env);
            functorEnv.level().setField(0, "R", vals[0]);
            functorEnv.level().setField(1, "P", vals[1]);
            return Clos.fromValue(Globals.getGlobal("domainMake")).call(new Clos(functorEnv, addLevel0Fn));
        }
    };

    private Fn addLevel0Fn = new Fn("C2_addLevel0") {
        public Value ocall(Env env, Value... vals) {
            int hash = foamj.Math.hashCombine(hash(env.level().getField(1, "P")),
                foamj.Math.hashCombine(hash(env.level().getField(0, "R")), 36713443));
            Clos.fromValue(Globals.getGlobal("domainAddNameFn!")).call(vals[0], Clos.fromValue(
                Globals.getGlobal("rtConstNameFn")).call(Value.U.fromArray("UnivariateIntegralFactorizer\0".toCharArray())));
            Clos.fromValue(Globals.getGlobal("domainAddHash!")).call(vals[0], Value.U.fromSInt(hash));
            return new Clos(new Env(null, env), addLevel1Fn);
        }
    };

    private Fn addLevel1Fn = new Fn("C3_addLevel1") {
        public Value ocall(Env env, Value... vals) {
            Env factorizerEnv = new Env(new EnvRecord(FORMAT_FACTORIZER), env);
            EnvRecord level = factorizerEnv.level();
            Value p = env.parent().level().getField(1, "P");
            int hR = hash(env.parent().level().getField(0, "R"));
            int hP = hash(p);
            int arg = foamj.Math.hashCombine(32236, foamj.Math.hashCombine(hP, 51489085));
            int roots = foamj.Math.hashCombine(487717003, arg);
            level.setField(0, "factor", new Clos(factorizerEnv, factorFn));
            level.setField(1, "integerRoots", new Clos(factorizerEnv, integerRootsFn));
            level.setField(2, "rationalRoots", new Clos(factorizerEnv, rationalRootsFn));
            // degree: P -> MachineInteger, coefficient: (P, MachineInteger) -> R,
            // monomial: (R, MachineInteger) -> P, +: (P, P) -> P
            level.setField(3, "degree", delayed(p, 567171042, foamj.Math.hashCombine(33717313, arg)));
            level.setField(4, "coefficient", delayed(p, 968626690, foamj.Math.hashCombine(hR, foamj.Math.hashCombine(32236,
                foamj.Math.hashCombine(33717313, foamj.Math.hashCombine(hP, 51489085))))));
            level.setField(5, "monomial", delayed(p, 362683300, foamj.Math.hashCombine(hP, foamj.Math.hashCombine(32236,
                foamj.Math.hashCombine(33717313, foamj.Math.hashCombine(hR, 51489085))))));
            level.setField(6, "+", delayed(p, 200084, foamj.Math.hashCombine(hP, foamj.Math.hashCombine(32236,
                foamj.Math.hashCombine(hP, foamj.Math.hashCombine(hP, 51489085))))));
            // factor: P -> (R, Product P); the roots: P -> a generator
            Clos.fromValue(Globals.getGlobal("domainAddExports!")).call(vals[0],
                array(Word.U.fromSInt(432805877), Word.U.fromSInt(886852337), Word.U.fromSInt(42472646)),
                array(Word.U.fromSInt(foamj.Math.hashCombine(foamj.Math.hashCombine(hP, 162325184),
                    foamj.Math.hashCombine(hR, arg))), Word.U.fromSInt(roots), Word.U.fromSInt(roots)),
                array(Word.U.fromValue(level.getField(0, "factor")), Word.U.fromValue(level.getField(1, "integerRoots")),
                    Word.U.fromValue(level.getField(2, "rationalRoots"))));
            return vals[0];
        }
    };

    private Fn factorFn = new Fn("C4_factor") {
        public Value ocall(Env env, Value... vals) {
            EnvRecord level = env.level();
            UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger> poly = read(level, vals[0]);
            MultiRecord result = new MultiRecord(FORMAT_PAIR);
            Record factors = null;
            if (poly.isZero()) {
                result.setField(0, "unit", Word.U.fromBInt(BigInteger.ZERO));
                result.setField(1, "factors", factors);
                return result;
            }
            PolynomialFactorDecomposition<UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger>> decomposition =
                factorization(poly);
            for (int i = decomposition.size() - 1; i >= 0; i--) {
                Record factor = pair(write(level, decomposition.get(i)),
                    Value.U.fromSInt(decomposition.getExponent(i)));
                factors = pair(factor, factors);
            }
            result.setField(0, "unit", Word.U.fromBInt(javaInteger(decomposition.unit.cc())));
            result.setField(1, "factors", factors);
            return result;
        }
    };

    private Fn integerRootsFn = new Fn("C5_integerRoots") {
        public Value ocall(Env env, Value... vals) {
            return generator(env, roots(env.level(), vals[0], true));
        }
    };

    private Fn rationalRootsFn = new Fn("C6_rationalRoots") {
        public Value ocall(Env env, Value... vals) {
            return generator(env, roots(env.level(), vals[0], false));
        }
    };

    private Fn nextRootFn = new Fn("C7_generator") {
        public Value ocall(Env env, Value... vals) {
            Word[] roots = (Word[]) Word.U.toArray(Word.U.fromValue(env.level().getField(0, "roots")));
            int yielded = env.level().getField(1, "yielded").toSInt();
            if (yielded == roots.length) {
                return null;
            }
            env.level().setField(1, "yielded", Value.U.fromSInt(yielded + 1));
            return roots[yielded];
        }
    };

    private Clos generator(Env env, Word[] roots) {
        Env generatorEnv = new Env(new EnvRecord(FORMAT_GENERATOR), env);
        generatorEnv.level().setField(0, "roots", Word.U.fromArray(roots));
        generatorEnv.level().setField(1, "yielded", Value.U.fromSInt(0));
        return new Clos(generatorEnv, nextRootFn);
    }

    /**
     * The roots of p's linear factors a*x + b, which are distinct: -b when a is 1 for the integer
     * roots, and -b/a, as a (numerator, denominator) record, for the rational ones.
     */
    private Word[] roots(EnvRecord level, Value p, boolean integers) {
        List<Word> roots = new ArrayList<>();
        UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger> poly = read(level, p);
        if (!poly.isZero()) {
            for (UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger> f : factorization(poly).factors) {
                BigInteger a = javaInteger(f.get(1));
                BigInteger minusB = javaInteger(f.get(0)).negate();
                if (f.degree() == 1 && !integers) {
                    roots.add(pair(Word.U.fromBInt(minusB), Word.U.fromBInt(a)));
                } else if (f.degree() == 1 && a.equals(BigInteger.ONE)) {
                    roots.add(Word.U.fromBInt(minusB));
                }
            }
        }
        return roots.toArray(new Word[0]);
    }

    /**
     * The factors over the integers, primitive with positive leading coefficients, and the unit
     * holding the sign and the content.
     */
    private static PolynomialFactorDecomposition<UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger>> factorization(
            UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger> poly) {
        PolynomialFactorDecomposition<UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger>> found =
            UnivariateFactorization.Factor(poly);
        PolynomialFactorDecomposition<UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger>> result =
            PolynomialFactorDecomposition.unit(found.unit.clone());
        for (int i = 0; i < found.size(); i++) {
            UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger> f = found.get(i).clone();
            int e = found.getExponent(i);
            if (f.isConstant()) {
                result.addUnit(f, e);
                continue;
            }
            if (f.signumOfLC() < 0) {
                f.negate();
                result.addUnit(f.createConstant(Rings.Z.valueOf(-1)), e);
            }
            result.addFactor(f, e);
        }
        return result;
    }

    /** p as a polynomial of the rings library, read through P's degree and coefficient. */
    private static UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger> read(EnvRecord level, Value p) {
        int degree = call(level, 3, p).toSInt();
        cc.redberry.rings.bigint.BigInteger[] coefficients = new cc.redberry.rings.bigint.BigInteger[Math.max(degree, 0) + 1];
        for (int i = 0; i < coefficients.length; i++) {
            coefficients[i] = new cc.redberry.rings.bigint.BigInteger(call(level, 4, p, Value.U.fromSInt(i)).toBInt());
        }
        return UnivariatePolynomial.create(Rings.Z, coefficients);
    }

    /** f as an element of P, built through P's monomial and +. */
    private static Value write(EnvRecord level, UnivariatePolynomial<cc.redberry.rings.bigint.BigInteger> f) {
        Value result = call(level, 5, Word.U.fromBInt(javaInteger(f.lc())), Value.U.fromSInt(f.degree()));
        for (int i = f.degree() - 1; i >= 0; i--) {
            if (!f.get(i).isZero()) {
                result = call(level, 6, result, call(level, 5, Word.U.fromBInt(javaInteger(f.get(i))), Value.U.fromSInt(i)));
            }
        }
        return result;
    }

    private static BigInteger javaInteger(cc.redberry.rings.bigint.BigInteger i) {
        return new BigInteger(i.toString());
    }

    private static int hash(Value dom) {
        return Clos.fromValue(Globals.getGlobal("domainHash!")).call(dom).toSInt();
    }

    private static Value call(EnvRecord level, int field, Value... args) {
        return Clos.fromValue(level.getField(field, "")).call(args);
    }

    private static Record pair(Value first, Value second) {
        Record r = new Record(FORMAT_PAIR);
        r.setField(0, "", first);
        r.setField(1, "", second);
        return r;
    }

    /** P's export, fetched on first call. */
    private static Clos delayed(Value dom, int name, int type) {
        Value getter = Clos.fromValue(Globals.getGlobal("rtDelayedGetExport!")).call(dom, Value.U.fromSInt(name),
            Value.U.fromSInt(type));
        return Clos.fromValue(Clos.fromValue(Globals.getGlobal("stdGetWordWordRetWord0")).call(getter));
    }

    private static Record array(Word... values) {
        Record r = new Record(FORMAT_ARRAY);
        r.setField(0, "size", Value.U.fromSInt(values.length));
        r.setField(1, "nsize", Value.U.fromSInt(values.length));
        r.setField(2, "values", Word.U.fromArray(values));
        return r;
    }
}
