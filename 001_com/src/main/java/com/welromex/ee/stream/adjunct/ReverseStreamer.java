package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.pattern.Pattern;

/**
 * A streaming adjunct to represent reverse(X). If X is climbing, the result keeps the
 * streamability of X.
 */
public class ReverseStreamer extends StreamingAdjunct {

    public ReverseStreamer() {
    }

    /**
     * Null signals that reverse() cannot be used as a streaming pattern.
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return null;
    }

    /**
     * <p>Compute the actual streamability properties.</p>
     *
     * <p>The method uses the streamability rules from the XSLT specification to determine
     * the streamability properties of an expression. These rules are defined in terms of the
     * streamability of the subexpressions of the expression.</p>
     *
     * @param contextInfo records type and streamability properties of the context item
     * @param reasons     for information: a list which will be populated with reasons
     *                    why the expression cannot be streamed (optional)
     * @return the computed streamability properties of the expression
     */

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        SystemFunctionCall exp = (SystemFunctionCall)getExpression();
        PostureAndSweep ps = Streamability.getStreamability(exp.getArg(0), contextInfo, reasons);
        // A climbing argument keeps its streamability under reverse(); in any other case the
        // general rules apply. The argument's streamability is computed even when that result is
        // then discarded.
        if (ps.getPosture() == Posture.CLIMBING) {
            return ps;
        }
        return super.computeStreamability(contextInfo, reasons);
    }
}
