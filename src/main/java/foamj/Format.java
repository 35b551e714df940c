package foamj;

/** The layout of a record: its field count. */
public class Format {
    final int size;

    public Format(int size) {
        this.size = size;
    }
}
