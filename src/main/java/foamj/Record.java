package foamj;

/** A record word. The field names are for readers only. */
public class Record extends Word {
    private final Value[] fields;

    public Record(Format format) {
        fields = new Value[format.size];
    }

    public Value getField(int i, String name) {
        return fields[i];
    }

    public void setField(int i, String name, Value v) {
        fields[i] = v;
    }
}
