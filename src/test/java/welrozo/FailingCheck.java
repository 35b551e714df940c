/*
 * Runs, as a program of its own, an Assert domain over IndexedAtom and calls its assertEquals
 * export on 1 and 2, so the check fails. The units load inside startFoam, in dependency order,
 * before any global is read. IndexedAtomTest starts this class in a child JVM and checks its
 * output and exit code.
 */
package welrozo;

import foamj.Clos;
import foamj.FoamContext;
import foamj.Globals;
import foamj.Value;

/** A program whose one check fails: Assert(IndexedAtom)'s assertEquals on 1 and 2. */
public final class FailingCheck {
    private FailingCheck() {
    }

    public static void main(String[] args) {
        FoamContext ctxt = new FoamContext();
        ctxt.startFoam(() -> {
            ctxt.createLoadFn("runtime").call();
            ctxt.createLoadFn("alg_assert").call();
            ctxt.createLoadFn("sit_idxatom").call();
            Value assertDom = Clos.fromValue(Globals.getGlobal("alg_assert_Assert_130437500"))
                .call(Globals.getGlobal("sit_idxatom_IndexedAtom_989286612"));
            Value getter = Foam.call("rtDelayedGetExport!", assertDom, Foam.sint(1047984105), Foam.sint(115917955));
            Clos.fromValue(Foam.call("stdGetWordWordRetNOp0", getter)).call(Foam.bint(1), Foam.bint(2));
        }, args);
    }
}
