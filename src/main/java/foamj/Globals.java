package foamj;

import java.util.HashMap;
import java.util.Map;

/** The global names that units set and read. */
public final class Globals {
    private static final Map<String, Value> GLOBALS = new HashMap<>();

    private Globals() {
    }

    public static Value getGlobal(String name) {
        return GLOBALS.get(name);
    }

    public static void setGlobal(String name, Value value) {
        GLOBALS.put(name, value);
    }
}
