package foamj;

import java.util.HashSet;
import java.util.Set;

/** The units loaded in one run. */
public class FoamContext {
    private final Set<String> loaded = new HashSet<>();

    /** A closure that loads the unit of that name, from the caller's package, at most once. */
    public Clos createLoadFn(String unit) {
        Class<?> caller = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass();
        String className = caller.getPackageName() + "." + unit;
        return new Clos(null, new Fn("load " + unit) {
            @Override
            public Value ocall(Env env, Value... vals) {
                if (loaded.add(className)) {
                    load(className).run();
                }
                return null;
            }
        });
    }

    private FoamClass load(String className) {
        try {
            return (FoamClass) Class.forName(className).getConstructor(FoamContext.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load unit " + className, e);
        }
    }

    /** Runs a program's unit; when the run throws, reports the error and exits with status 1. */
    public void startFoam(FoamClass program, String[] args) {
        try {
            program.run();
        } catch (RuntimeException | Error e) {
            System.out.flush();
            System.err.println("Error: " + e.getMessage());
            System.exit(1);
        }
    }
}
