package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.Pattern;

/**
 * Streaming adjunct for an expression testing whether the context position is last();
 * this is not streamable when the context item is a streamed node.
 */
public class IsLastExprAdjunct extends StreamingAdjunct {

    /**
     * Get a streaming pattern corresponding to the condition in this expression
     *
     * @param config The Saxon configuration
     * @return null: there is no streaming pattern for this expression
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return null;
    }

    /**
     * Compute the streamability
     *
     *
     * @param contextInfo information about the properties of the context item
     * @param reasons     used if the caller wants to know why something isn't streamable
     * @return the computed streamability
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // last() needs the size of the whole sequence, which is not known while streamed nodes are
        // being read.
        Posture cp = contextInfo.getContextItemPosture();
        if (cp == Posture.STRIDING || cp == Posture.CRAWLING || cp == Posture.ROAMING) {
            if (reasons != null) {
                reasons.add("Call to last() is not streamable when processing streamed nodes");
            }
            // Roaming and free-ranging marks the expression as not streamable.
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        // With a grounded or absent context item, last() reads nothing from the stream.
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }

}
