/*
 * Decides the static streamability of a call to a user function whose posture is ascending. It
 * marks the first argument as transmission and each other argument by its declared type, then
 * applies the general streamability rules. A result that is not motionless, or is roaming, is
 * rejected. Otherwise the declared result type decides between climbing and grounded.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.oper.OperandArray;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Streaming adjunct for a call to a user-written function - for case where the posture of the
 * function is ascending. The first argument is treated as transmission, the others according to
 * their declared types.
 */

public class AscentFunctionCallAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        OperandArray operanda = exp.getOperanda();
        // Usages are set before generalStreamabilityRules reads them; the loop below starts at 1
        // so this transmission usage is kept.
        operanda.getOperand(0).setUsage(OperandUsage.TRANSMISSION);
        for (int i = 1; i < operanda.getNumberOfOperands(); i++) {
            // The usage of argument i comes from the primary item type of the function's declared
            // parameter type at the same index.
            operanda.getOperand(i).setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        PostureAndSweep ps0 = Streamability.generalStreamabilityRules(exp, operanda, contextInfo, reasons);
        // Any sweep other than motionless (consuming or free-ranging) makes the whole call roaming
        // and free-ranging, with a reason recorded.
        if (ps0.getSweep() != Sweep.MOTIONLESS) {
            // At present we freeroam any consuming arguments
            reasons.add("The sweep of the function is not motionless");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (ps0.getPosture() == Posture.ROAMING) {
            reasons.add("The posture of the function is roaming");
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        if (ps0.getPosture() == Posture.GROUNDED) {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
        TypeHierarchy th = getConfiguration().getTypeHierarchy();
        // The result climbs only if the declared result type can include nodes; for a result type
        // of xs:string the relationship is DISJOINT, so the call is grounded.
        if (th.relationship(target.getResultType().getPrimaryType(), AnyNodeTest.getInstance()) != Affinity.DISJOINT) {
            return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
        } else {
            return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
        }
    }

}
