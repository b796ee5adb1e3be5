// Stand-in for the engine's string to xs:double conversion.
package net.sf.saxon.type;

import net.sf.saxon.str.UnicodeString;

public class StringToDouble extends StringConverter {

    private static final StringToDouble THE_INSTANCE = new StringToDouble();

    public static StringToDouble getInstance() {
        return THE_INSTANCE;
    }

    public double stringToNumber(UnicodeString s) throws NumberFormatException {
        String t = s.toString().trim();
        switch (t) {
            case "INF":
                return Double.POSITIVE_INFINITY;
            case "-INF":
                return Double.NEGATIVE_INFINITY;
            case "NaN":
                return Double.NaN;
            default:
                if (!t.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?")) {
                    throw new NumberFormatException("Invalid number '" + t + "'");
                }
                return Double.parseDouble(t);
        }
    }

    @Override
    public ConversionResult convertString(UnicodeString input) {
        try {
            return new net.sf.saxon.value.DoubleValue(stringToNumber(input));
        } catch (NumberFormatException e) {
            return new ValidationFailure(e.getMessage());
        }
    }
}
