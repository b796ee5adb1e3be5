/*
 * Decides whether a sort expression can be streamed. Its input must be grounded; otherwise the
 * sort records one reason and is roaming and free-ranging. When the input is grounded, the general
 * rules are applied to the base operand together with every operand of every sort key. If the
 * resulting sweep is motionless or consuming, the key list and each key definition are labelled
 * grounded and motionless.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.expr.sort.SortKeyDefinitionList;

public class SortExpressionAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        SortExpression exp = (SortExpression)getExpression();
        Expression sortInput = exp.getBaseExpression();
        // A throwaway reasons list is passed, so any reasons from checking the input are dropped
        // and only the single sentence below is reported.
        PostureAndSweep basePS = Streamability.getStreamability(sortInput, contextInfo, new ArrayList<>());
        if (basePS.getPosture() != Posture.GROUNDED) {
            reasons.add("A sort expression is not streamable unless the input sequence is grounded");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // make sure all operands and especially the sort expressions are checked for streamability
        List<Operand> expandedOperands = new ArrayList<Operand>();
        expandedOperands.add(exp.getBaseOperand());
        SortKeyDefinitionList skdl = exp.getSortKeyDefinitionList();
        for (SortKeyDefinition skd : skdl) {
            for (Operand o : skd.operands()) {
                expandedOperands.add(o);
            }
        }
        PostureAndSweep ps = Streamability.generalStreamabilityRules(getExpression(), expandedOperands, contextInfo, reasons);
        // Any other sweep, such as free-ranging, leaves the key definitions without this label and
        // returns the result unchanged.
        if (ps.getSweep() == Sweep.MOTIONLESS || ps.getSweep() == Sweep.CONSUMING) {
            // label the sort key definitions as grounded and motionless
            Streamability.setPostureAndSweep(skdl, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
            for (SortKeyDefinition skd : skdl) {
                Streamability.setPostureAndSweep(skd, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
            }
        }
        return ps;
    }
}
