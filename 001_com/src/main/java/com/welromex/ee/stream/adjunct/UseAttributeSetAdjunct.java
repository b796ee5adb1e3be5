package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.expr.instruct.UseAttributeSet;

/**
 * Adjunct class for an xsl:use-attribute-set instruction
 */

public class UseAttributeSetAdjunct extends StreamingAdjunct {

    /**
     * Compute the streamability of this construction appearing in a streamable template rule (in an
     * xsl:template declared streamable). An attribute set that is not declared streamable makes the
     * construct roaming and free-ranging; otherwise the general rules apply.
     *
     * @param contextInfo streamability analysis information about the context item
     * @param reasons     If the expression is not streamable, this variable may be used to return the reason
     * @return the posture and sweep of the construct
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        final UseAttributeSet exp = (UseAttributeSet) getExpression();
        // An attribute set that is not declared streamable forces the construct to be roaming and
        // free-ranging, whatever its content.
        if (!exp.isDeclaredStreamable()) {
            if (reasons != null) {
                reasons.add(
                        "Attribute set " + exp.getTargetAttributeSetName().getDisplayName() + " is not declared streamable");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        return super.computeStreamability(contextInfo, reasons);
    }

}
