package foamj;

/** The fields of one environment level. The names are for readers only. */
public class EnvRecord {
    private final Value[] fields;

    public EnvRecord(Format format) {
        fields = new Value[format.size];
    }

    public Value getField(int i, String name) {
        return fields[i];
    }

    public void setField(int i, String name, Value v) {
        fields[i] = v;
    }
}
