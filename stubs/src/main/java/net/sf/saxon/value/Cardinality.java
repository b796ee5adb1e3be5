// Stand-in for the engine's cardinality arithmetic on the StaticProperty occurrence flags.
package net.sf.saxon.value;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;

public final class Cardinality {

    private Cardinality() {
    }

    public static boolean allowsMany(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_MANY) != 0;
    }

    public static boolean allowsZero(int cardinality) {
        return (cardinality & StaticProperty.ALLOWS_ZERO) != 0;
    }

    public static boolean expectsMany(Expression expression) {
        return allowsMany(expression.getCardinality());
    }

    public static int union(int c1, int c2) {
        int r = c1 | c2;
        if (r == (StaticProperty.ALLOWS_MANY | StaticProperty.ALLOWS_ZERO)) {
            r = StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        return r;
    }

    public static int sum(int c1, int c2) {
        int min = Math.min(minOf(c1) + minOf(c2), 2);
        int max = Math.min(maxOf(c1) + maxOf(c2), 2);
        return fromRange(min, max);
    }

    public static int multiply(int c1, int c2) {
        if (c1 == StaticProperty.EMPTY || c2 == StaticProperty.EMPTY) {
            return StaticProperty.EMPTY;
        }
        int min = Math.min(minOf(c1) * minOf(c2), 2);
        int max = Math.min(maxOf(c1) * maxOf(c2), 2);
        return fromRange(min, max);
    }

    public static String getOccurrenceIndicator(int cardinality) {
        switch (cardinality) {
            case StaticProperty.ALLOWS_ZERO_OR_ONE: return "?";
            case StaticProperty.EXACTLY_ONE: return "";
            case StaticProperty.ALLOWS_ZERO_OR_MORE: return "*";
            case StaticProperty.ALLOWS_ONE_OR_MORE: return "+";
            case StaticProperty.ALLOWS_MANY: return "+";
            case StaticProperty.EMPTY: return "0";
            default: return "*";
        }
    }

    public static int fromOccurrenceIndicator(String indicator) {
        switch (indicator) {
            case "?": return StaticProperty.ALLOWS_ZERO_OR_ONE;
            case "*": return StaticProperty.ALLOWS_ZERO_OR_MORE;
            case "+": return StaticProperty.ALLOWS_ONE_OR_MORE;
            case "1": return StaticProperty.EXACTLY_ONE;
            case "0": return StaticProperty.EMPTY;
            default: throw new IllegalArgumentException(indicator);
        }
    }

    private static int minOf(int c) {
        return allowsZero(c) ? 0 : 1;
    }

    private static int maxOf(int c) {
        return allowsMany(c) ? 2 : ((c & StaticProperty.ALLOWS_ONE) != 0 ? 1 : 0);
    }

    private static int fromRange(int min, int max) {
        int r = 0;
        if (min == 0) {
            r |= StaticProperty.ALLOWS_ZERO;
        }
        if (min <= 1 && max >= 1) {
            r |= StaticProperty.ALLOWS_ONE;
        }
        if (max >= 2) {
            r |= StaticProperty.ALLOWS_MANY;
        }
        return r;
    }
}
