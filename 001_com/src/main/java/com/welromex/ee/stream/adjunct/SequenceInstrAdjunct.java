package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.SequenceInstr;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;

/**
 * Streaming adjunct for the corresponding instruction. SequenceInstr wraps the subject of an xsl:sequence
 * instruction; this instruction doesn't affect the choice of streaming technique, so we just delegate
 * entirely to the nested expression.
 */

public class SequenceInstrAdjunct extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        // The wrapper is transparent: the pattern, streamability and watch maker all come from the
        // wrapped expression.
        Expression select = ((SequenceInstr)getExpression()).getBaseExpression();
        return StreamingAdjunct.makeStreamingAdjunct(config, select).toStreamingPattern(config);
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
        Expression select = ((SequenceInstr)getExpression()).getBaseExpression();
        return Streamability.getStreamability(select, contextInfo, reasons);
    }

    /**
     * Get a factory object for Watch objects needed to track nodes selected in a streamable pattern
     * used as a selector.
     *
     * @param forGrouping set to true if this is the selector of a for-each-group instruction
     * @return the watch maker of the nested expression
     * @throws XPathException if invalid for streaming
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Expression select = ((SequenceInstr)getExpression()).getBaseExpression();
        // A fresh adjunct is built for the nested expression on each call instead of being cached.
        StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(getConfiguration(), select);
        return sa.getWatchMaker(forGrouping);
    }
}
