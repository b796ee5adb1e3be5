package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.instruct.CallTemplate;
import net.sf.saxon.expr.instruct.NamedTemplate;
import net.sf.saxon.expr.instruct.WithParam;
import net.sf.saxon.expr.parser.ExpressionTool;

/**
 * This class computes the streamability of xsl:call-template.
 */

public class CallTemplateAdjunct extends StreamingAdjunct {

    /**
     * Ask whether this call expression is streamable
     *
     * @param contextInfo the context for analysis
     * @param reasons     gets a message explaining why streaming is not possible
     * @return the computed streamability category
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        CallTemplate inst = (CallTemplate) getExpression();
        ArrayList<Operand> list = new ArrayList<>(10);
        // Ordinary and tunnel parameters are gathered into one operand list for the general
        // streamability rules.
        WithParam.gatherOperands(inst, inst.getActualParams(), list);
        WithParam.gatherOperands(inst, inst.getTunnelParams(), list);
        NamedTemplate t = (NamedTemplate)inst.getTarget().getActor();
        // A target template that needs a non-atomic context item navigates from it, so "." is
        // added as a navigating operand; a template with absent focus or an atomic context type
        // adds nothing.
        if (!t.isAbsentFocus() && !t.getRequiredContextItemType().isPlainType()) {
            ContextItemExpression cie = new ContextItemExpression();
            ExpressionTool.copyLocationInfo(inst, cie);
            list.add(new Operand(inst, cie, OperandRole.NAVIGATE));
        }
        return Streamability.generalStreamabilityRules(inst, list, contextInfo, reasons);
    }

}
