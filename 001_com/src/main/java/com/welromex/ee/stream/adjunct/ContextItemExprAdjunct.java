/*
 * Supplies streaming analysis for the context-item expression. It matches the anchor, meaning the
 * current streamed item, and never moves the stream. A context item that cannot be a node is
 * grounded; otherwise the expression takes the posture of the context item.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.type.UType;

public class ContextItemExprAdjunct extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return AnchorPattern.getInstance();
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Example: if the static context item type is xs:string, its UType shares nothing with
        // ANY_NODE, so the result is grounded and motionless.
        if (!contextInfo.getItemType().getUType().overlaps(UType.ANY_NODE)) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        return new PostureAndSweep(contextInfo.getContextItemPosture(), Sweep.MOTIONLESS);
    }
}
