package foamj;

/** One level of a closure's environment and the chain of levels around it. */
public class Env {
    private final EnvRecord level;
    private final Env parent;
    /** A closure of no arguments that readies this env; it clears itself once it has run. */
    private Word info;

    public Env(EnvRecord level, Env parent) {
        this.level = level;
        this.parent = parent;
    }

    public EnvRecord level() {
        return level;
    }

    public Env parent() {
        return parent;
    }

    public Env nthParent(int n) {
        Env env = this;
        for (int i = 0; i < n; i++) {
            env = env.parent;
        }
        return env;
    }

    public void setInfo(Word info) {
        this.info = info;
    }

    public void ensure() {
        if (info != null) {
            ((Clos) info).call();
        }
    }
}
