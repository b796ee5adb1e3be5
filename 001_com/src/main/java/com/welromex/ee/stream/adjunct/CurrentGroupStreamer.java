/*
 * Decides how current-group() streams by looking at its controlling for-each-group. With no
 * controlling instruction, or when the call sits in a higher-order operand, it is roaming and
 * free-ranging. When the group selection is grounded, so is the call. Otherwise it has the
 * selection's own posture and sweep.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.CurrentGroupPattern;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.pattern.Pattern;

public class CurrentGroupStreamer extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        CurrentGroupCall exp = (CurrentGroupCall)getExpression();
        ForEachGroup feg = exp.getControllingInstruction();
        if (feg == null) {
            // The reasons list may be null; messages are only added when the caller supplies one.
            if (reasons != null) {
                reasons.add("The current-group() function has no containing xsl:for-each-group instruction");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        PostureAndSweep ps = Streamability.getStreamability(feg.getSelectExpression(), contextInfo, reasons);
        if (ps.getPosture() == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        } else if (exp.isInHigherOrderOperand()) {
            if (reasons != null) {
                reasons.add("The current-group() function is evaluated repeatedly");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        } else {
            // the group has the streamability of the for-each-group selection
            return ps;
        }
    }

    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return CurrentGroupPattern.getInstance();
    }

}
