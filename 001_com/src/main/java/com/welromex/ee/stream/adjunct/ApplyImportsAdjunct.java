/*
 * Streams xsl:apply-imports by treating the context node as an absorbed operand during analysis
 * and, at run time, firing an ApplyImportsAction on the anchor node in the mode that is current
 * when the watch is made.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.ApplyImportsAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Implementation of the xsl:apply-imports instruction in streaming mode. The context item is treated
 * as an absorbed operand, and the action is triggered on the anchor node using the current mode.
 */
public class ApplyImportsAdjunct extends StreamingAdjunct {

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons)  {
        ArrayList<Operand> list = new ArrayList<>(10);
        // A context item expression is created only for the analysis. It is typed as any single
        // node with striding posture, and the instruction's location is copied onto it so that
        // reasons refer to the right place.
        ContextItemExpression cie = new ContextItemExpression();
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(new ContextItemStaticInfoEE(AnyNodeTest.getInstance(), false, Posture.STRIDING));
        // The context node is added with ABSORPTION usage so the general rules count it as fully
        // consumed, and it is placed ahead of the instruction's real operands, which are added
        // next.
        list.add(new Operand(getExpression(), cie, new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }
        return Streamability.generalStreamabilityRules(getExpression(), list, contextInfo, reasons);
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return (watchManager, out, context) -> {
            // The mode is read from the context passed to the watch maker, so the action uses
            // whatever mode is current at the moment the watch is created.
            Component.M actualMode = context.getCurrentMode();
            ApplyImportsAction actor = new ApplyImportsAction(getExpression(), out, context);
            actor.setMode(actualMode);
            actor.setWatchManager(watchManager);
            // The trigger uses AnchorPattern, so it fires on the anchor node of the watch.
            return new Trigger(AnchorPattern.getInstance(), actor, context);
        };
    }
}
