/*
 * Sets sit_gcdint's AldorInteger global to the exact value that sit_integer stored, so both names
 * refer to one domain object. Init calls the runtime loader, then sit_integer's loader, and only
 * then reads that global.
 */
package welrozo;

import foamj.Clos;
import foamj.Env;
import foamj.Fn;
import foamj.FoamClass;
import foamj.FoamContext;
import foamj.Globals;
import foamj.Value;

/**
 * The unit sit_gcdint: AldorInteger as sit_integer makes it (integers are BInt words), published
 * under this unit's name.
 */
public class sit_gcdint implements FoamClass {
    private Clos sit_gcdint_init;
    private Clos runtime_init;
    private Clos sit_integer_init;
    private FoamContext ctxt;

    public sit_gcdint(FoamContext ctxt) {
        this.ctxt = ctxt;
        sit_gcdint_init = new Clos(null, initFn);
        runtime_init = ctxt.createLoadFn("runtime");
        sit_integer_init = ctxt.createLoadFn("sit_integer");
    }

    public void run() {
        sit_gcdint_init.getProg().ocall(sit_gcdint_init.getEnv());
    }

    private Fn initFn = new Fn("C0_sit__gcdint") {
        public Value ocall(Env env, Value... vals) {
            runtime_init.call();
            // The global read two lines below is set by sit_integer's init, so its loader is
            // called before the read.
            sit_integer_init.call();
            Globals.setGlobal("sit_gcdint", Globals.getGlobal("noOperation"));
            Globals.setGlobal("sit_gcdint_AldorInteger_173706757", Globals.getGlobal("sit_integer_AldorInteger_479056792"));
            return null;
        }
    };
}
