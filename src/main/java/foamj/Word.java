/*
 * Wraps plain Java values in a private Box so units can pass ints, bools, chars, big integers and
 * arrays where a Value is expected. Box unboxes by casting, so asking for the wrong kind fails
 * with ClassCastException.
 */
package foamj;

import java.math.BigInteger;

/**
 * A value that fits a machine word: a closure, a record, or a boxed int, bool, char, big integer
 * or array.
 */
public abstract class Word extends Value {

    /** A word that holds a plain Java value. */
    private static final class Box extends Word {
        private final Object value;

        private Box(Object value) {
            this.value = value;
        }

        @Override
        public int toSInt() {
            // A BigInteger gives its low 32 bits, so values outside the int range wrap.
            if (value instanceof BigInteger) {
                return ((BigInteger) value).intValue();
            }
            // A char converts to its code unit, so 'A' gives 65.
            if (value instanceof Character) {
                return (Character) value;
            }
            return (Integer) value;
        }

        @Override
        public boolean toBool() {
            return (Boolean) value;
        }

        @Override
        public BigInteger toBInt() {
            // Only an Integer is widened; a Character box fails the BigInteger cast.
            if (value instanceof Integer) {
                return BigInteger.valueOf((Integer) value);
            }
            return (BigInteger) value;
        }

        @Override
        public String toString() {
            // A char array prints as text, including any NUL it holds.
            return value instanceof char[] ? new String((char[]) value) : String.valueOf(value);
        }
    }

    public static final class U {
        private U() {
        }

        public static Word fromValue(Value v) {
            return (Word) v;
        }

        public static Word fromSInt(int i) {
            return new Box(i);
        }

        public static Word fromBool(boolean b) {
            return new Box(b);
        }

        public static Word fromBInt(BigInteger i) {
            return new Box(i);
        }

        public static Word fromChar(char c) {
            return new Box(c);
        }

        public static Word fromArray(Object array) {
            return new Box(array);
        }

        /**
         * Closures and records are already words, so these return the argument itself.
         */
        public static Word fromClos(Clos c) {
            return c;
        }

        public static Word fromRec(Record r) {
            return r;
        }

        public static Object toArray(Word w) {
            // Only a Box holds an array; the cast fails for a Clos or a Record.
            return ((Box) w).value;
        }
    }
}
