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
 * Streaming adjunct for a system function call that finds the root of its argument
 */
public class RootStreamer extends StreamingAdjunct {

    public RootStreamer() {
    }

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
        // The posture is read from the argument directly rather than from ps; the two are assumed
        // to agree.
        switch (Streamability.getPosture(exp.getArg(0))) {
            case GROUNDED:
            case ROAMING:
                // Grounded and roaming arguments pass through unchanged. Any streamed posture
                // becomes climbing, because the root is an ancestor.
                return ps;
            default:
                return new PostureAndSweep(Posture.CLIMBING, ps.getSweep());
        }
    }
}
