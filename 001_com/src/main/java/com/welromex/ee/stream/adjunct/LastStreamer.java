/*
 * Classifies a last() call for streaming. If the context item is a streamed node, the call is
 * roaming and free-ranging and a reason is recorded. Otherwise it is grounded and motionless. No
 * streaming pattern is offered.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.pattern.Pattern;

public class LastStreamer extends StreamingAdjunct {

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return null;
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        Posture cp = contextInfo.getContextItemPosture();
        // Only grounded or absent context postures reach the motionless result.
        if (cp == Posture.STRIDING || cp == Posture.CRAWLING || cp == Posture.ROAMING) {
            if (reasons != null) {
                reasons.add("Call to last() is not streamable when processing streamed nodes");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }
}
