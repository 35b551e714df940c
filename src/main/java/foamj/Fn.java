/*
 * Subclasses supply ocall, which receives the closure's environment and arguments; the name is
 * used only for printing.
 */
package foamj;

/** The code of a closure. */
public abstract class Fn {
    private final String name;

    public Fn(String name) {
        this.name = name;
    }

    public abstract Value ocall(Env env, Value... vals);

    @Override
    public String toString() {
        return name;
    }
}
