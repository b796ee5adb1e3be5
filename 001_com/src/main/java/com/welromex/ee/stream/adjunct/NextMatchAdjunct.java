package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.watch.NextMatchAction;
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
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * A NextMatchAdjunct implements the streamed nature of xsl:next-match.
 */
public class NextMatchAdjunct extends StreamingAdjunct {

    public NextMatchAdjunct() {
    }

    /**
     * Determine the streaming properties of this expression, using the general streamability rules.
     *
     * @param contextItemType static info about the context item
     * @param reasons         If streaming is not possible, this list may be populated with messages explaining why.
     * @return an object encapsulating the streaming decisions
     */
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextItemType, List<String> reasons) {

        // For xsl:next-match, we have to build a pseudo-expression composed from the instruction and its
        // argument expressions, and analyse that as a whole.

        ArrayList<Operand> list = new ArrayList<>(10);
        // A synthetic context-item operand models the implicit processing of the current node. It
        // is treated as a striding node that is absorbed, so the instruction counts as consuming
        // it.
        ContextItemExpression cie = new ContextItemExpression();
        ExpressionTool.copyLocationInfo(getExpression(), cie);
        cie.setStaticInfo(
                new ContextItemStaticInfoEE(
                        AnyNodeTest.getInstance(), false,
                        Posture.STRIDING));
        list.add(new Operand(getExpression(),
                              cie,
                              new OperandRole(0, OperandUsage.ABSORPTION, SequenceType.SINGLE_NODE)));
        // The instruction's own operands follow, so everything is judged together under the
        // general rules.
        for (Operand o : getExpression().operands()) {
            list.add(o);
        }

        return Streamability.generalStreamabilityRules(getExpression(), list, contextItemType, reasons);
    }


    /**
     * Ask this adjunct to construct a watchMaker.
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        return (watchManager, out, context1) -> {
            // The mode is read when the watch is made, so next-match uses the mode current at that
            // point.
            Component.M actualMode = context1.getCurrentMode();
            NextMatchAction actor = new NextMatchAction(getExpression(), out, context1);
            actor.setMode(actualMode);
            actor.setWatchManager(watchManager);
            // The AnchorPattern trigger fires on the current node.
            return new Trigger(AnchorPattern.getInstance(), actor, context1);
        };
    }
}
