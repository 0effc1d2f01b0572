package fr.m2m.hal.exceptions;

/** A value outside its allowed range [min, max]. */
public class HALInvalidValueRangeException extends HALInvalidValueException {

    private static final long serialVersionUID = 1L;

    private final double value;
    private final double min;
    private final double max;

    public HALInvalidValueRangeException(String name, double value, double min, double max) {
        super("Value of <" + name + "> out of range: " + fmt(value) + " not in [" + fmt(min) + ", " + fmt(max) + "]");
        this.value = value;
        this.min = min;
        this.max = max;
    }

    public double getValue() {
        return value;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    private static String fmt(double v) {
        return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : Double.toString(v);
    }
}
