package foamj;

import java.math.BigInteger;

/**
 * Anything a closure takes or returns. The conversions fail with ClassCastException when the value
 * does not hold that kind.
 */
public abstract class Value {
    public int toSInt() {
        throw new ClassCastException(this + " is not an SInt");
    }

    public boolean toBool() {
        throw new ClassCastException(this + " is not a Bool");
    }

    public BigInteger toBInt() {
        throw new ClassCastException(this + " is not a BInt");
    }

    public MultiRecord toMulti() {
        throw new ClassCastException(this + " is not a multiple value");
    }

    public static final class U {
        private U() {
        }

        public static Value fromSInt(int i) {
            return Word.U.fromSInt(i);
        }

        public static Value fromBool(boolean b) {
            return Word.U.fromBool(b);
        }

        public static Value fromArray(Object array) {
            return Word.U.fromArray(array);
        }
    }
}
