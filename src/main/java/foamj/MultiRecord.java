/*
 * Holds one call's results in an array sized by the format; the name arguments are ignored.
 */
package foamj;

/** The several values that one call returns. */
public class MultiRecord extends Value {
    private final Value[] fields;

    public MultiRecord(Format format) {
        fields = new Value[format.size];
    }

    public Value getField(int i, String name) {
        return fields[i];
    }

    public void setField(int i, String name, Value v) {
        fields[i] = v;
    }

    /**
     * This override lets a multiple-value result pass through Value's conversion unchanged.
     */
    @Override
    public MultiRecord toMulti() {
        return this;
    }
}
