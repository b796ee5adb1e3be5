package com.welromex.ee.stream;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.pattern.Pattern;

/**
 * Static class containing a method to attempt to make a (streaming) pattern from a given expression.
 * If it can't be converted to a streaming pattern, diagnostics are provided analogous to streamability analysis.
 */
public class StreamingPatternMaker {

    /**
     * Returns null when the expression cannot become a streaming pattern. The generic reason is
     * added only if the list is non-null and still empty, so a more specific reason already
     * recorded is kept on its own.
     */
    public static Pattern makeStreamingPattern(Expression expr, Configuration config, List<String>reasonForFailure) {
        Pattern result = Streamability.toStreamingPattern(expr, config);
        if (result == null) {
            if (reasonForFailure != null && reasonForFailure.isEmpty()) {
                reasonForFailure.add("Cannot convert the " + expr.getExpressionName() + " expression to a streamed selection");
            }
            return null;
        }
        return result;
    }
}
