package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * Adjunct for a RootExpression
 */
public class RootExpressionAdjunct extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // "/" matches only document nodes, so its pattern is a document-node kind test.
        return new NodeTestPattern(NodeKindTest.DOCUMENT);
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
        Posture contextItemPosture = contextInfo.getContextItemPosture();
        // A grounded context gives a grounded root; no streamed input is touched.
        if (contextItemPosture == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        } else if (contextInfo.getItemType().getUType().equals(UType.DOCUMENT)) {
            return new PostureAndSweep(contextItemPosture, Sweep.MOTIONLESS);
        } else {
            // it's absolutely essential not to stream a free-ranging "/"
            if (reasons != null) {
                reasons.add("Expression " + getExpression().toShortString() + " is free-ranging");
            }
            // Climbing from an arbitrary streamed node to its root cannot be streamed. Callers see
            // this posture, and when a list is supplied they also see the reason.
            return PostureAndSweep.CLIMBING_AND_MOTIONLESS;
        }
    }

    /**
     * Get a factory object for Watch objects needed to track nodes selected in a streamable pattern
     * used as a selector. Not supported for this expression.
     *
     * @param forGrouping set to true if this is the selector of a for-each-group instruction
     * @return never returns normally
     * @throws XPathException always, since streaming is not supported for this expression
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // SXST0060 is thrown on every call, so this expression can never act as a watched
        // selector.
        throw new XPathException("Streaming is not supported for expression " + getExpression().toShortString())
                .withErrorCode("SXST0060")
                .withLocation(getExpression().getLocation());
    }
}
