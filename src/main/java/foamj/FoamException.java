package foamj;

/** A run-time fault raised by a unit: 102 a failed guard, 103 a bad union tag. */
public class FoamException extends RuntimeException {
    public FoamException(int code) {
        super("FoamException(" + code + ")");
    }
}
