package foamj;

/** A unit: its constructor makes closures, and run() executes its body. */
public interface FoamClass {
    void run();
}
