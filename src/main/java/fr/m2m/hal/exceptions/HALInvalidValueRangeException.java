/*
 * Builds the out-of-range message from the name, value and bounds, each formatted by fmt.
 */
package fr.m2m.hal.exceptions;

/** A value outside its allowed range [min, max]. */
public class HALInvalidValueRangeException extends HALInvalidValueException {

    public HALInvalidValueRangeException(String name, double value, double min, double max) {
        super("Value of <" + name + "> out of range: " + fmt(value) + " not in [" + fmt(min) + ", " + fmt(max) + "]");
    }

    /**
     * Whole values below 1e15 print without a fraction (10.0 gives "10"); others, such as 2.5 or
     * infinity, use Double.toString.
     */
    private static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }
}
