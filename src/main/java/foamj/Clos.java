package foamj;

/** A program with its environment. Both may be rebound in place, which redirects every holder. */
public class Clos extends Word {
    private Env env;
    private Fn prog;

    public Clos(Env env, Fn prog) {
        this.env = env;
        this.prog = prog;
    }

    public Env getEnv() {
        return env;
    }

    public Fn getProg() {
        return prog;
    }

    public void setEnv(Env env) {
        this.env = env;
    }

    public void setProg(Fn prog) {
        this.prog = prog;
    }

    public Value call(Value... vals) {
        return prog.ocall(env, vals);
    }

    public static Clos fromValue(Value v) {
        return (Clos) v;
    }

    @Override
    public String toString() {
        return "Clos " + prog;
    }
}
