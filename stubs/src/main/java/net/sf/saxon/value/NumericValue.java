// Stand-in for the engine's numeric value: numbers compare by value across types.
package net.sf.saxon.value;

public abstract class NumericValue extends AtomicValue {

    public abstract double getDoubleValue();

    public java.math.BigDecimal getDecimalValue() throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("NumericValue.getDecimalValue");
    }

    public int compareTo(long other) {
        return Double.compare(getDoubleValue(), (double) other);
    }

    public long longValue() {
        return (long) getDoubleValue();
    }

    @Override
    public boolean isNaN() {
        return Double.isNaN(getDoubleValue());
    }

    @Override
    public boolean effectiveBooleanValue() {
        // Throws here, where Saxon gives false for zero or NaN and true otherwise.
        throw new UnsupportedOperationException("NumericValue.effectiveBooleanValue");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NumericValue)) {
            return false;
        }
        // Comparing as doubles makes longs above 2^53 collide, so 9007199254740993 equals
        // 9007199254740992, unlike Saxon's exact integer compare.
        double a = getDoubleValue();
        double b = ((NumericValue) o).getDoubleValue();
        return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }

    @Override
    public int hashCode() {
        return getDoubleValue() == 0 ? 0 : Double.hashCode(getDoubleValue());
    }

    public boolean isWholeNumber() {
        double d = getDoubleValue();
        return !Double.isInfinite(d) && d == Math.floor(d);
    }

    public NumericValue ceiling() {
        throw new UnsupportedOperationException("NumericValue.ceiling");
    }

    public NumericValue floor() {
        throw new UnsupportedOperationException("NumericValue.floor");
    }

    public static NumericValue parseNumber(String in) {
        throw new UnsupportedOperationException("NumericValue.parseNumber");
    }

    public NumericValue round(int scale) {
        throw new UnsupportedOperationException("NumericValue.round");
    }
}
