package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.Component;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

/**
 * An item feed which processes each item in a starting sequence using a filter function, with
 * filtered items incorporated into the result sequence.
 */
public class FilterFunctionCallAdjunct extends TransmissionAdjunct {

    public FilterFunctionCallAdjunct() {
    }


    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // A throwaway list is supplied so the code below never needs to check reasons for null.
        if (reasons == null) {
            reasons = new ArrayList<>();
        }
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        UserFunction target = exp.getFunction();
        // The operands are copied, so changing their usage here leaves the expression's own
        // operands unchanged.
        Operand[] operanda = exp.getOperanda().copy();
        // The first argument carries the streamed input, so it has transmission usage; the usage
        // of each other argument follows its declared type.
        operanda[0].setUsage(OperandUsage.TRANSMISSION);
        for (int i=1; i<operanda.length; i++) {
            operanda[i].setUsage(Operand.typeDeterminedUsage(target.getArgumentType(i).getPrimaryType()));
        }
        return Streamability.generalStreamabilityRules(exp, Arrays.asList(operanda), contextInfo, reasons);
    }



    /**
     * @param watchManager the WatchManager to be used (not needed in this class)
     * @param resultFeed   the item feed that consumes the output from the event watched for
     * @param context      the dynamic evaluation context
     * @return an ItemFeed whose effect is that each item in the starting sequence is evaluated as a filter function, and
     * filtered items are passed on to the resultFeed
     * @throws net.sf.saxon.trans.XPathException
     *
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed resultFeed, XPathContext context) throws XPathException {
        UserFunctionCall exp = (UserFunctionCall) getExpression();
        Component targetComponent = exp.getTargetComponent(context);
        UserFunction target = exp.getTargetFunction(context);
        Sequence[] argValues = SequenceTool.makeSequenceArray(target.getArity());
        // Arguments from position 1 on are evaluated once, when the feed is built, and then reused
        // for every item. Slot 0 is refilled for each input item.
        for (int i=1; i<argValues.length; i++) {
            try {
                argValues[i] = SequenceTool.toGroundedValue(exp.getArg(i).iterate(context));
            } catch (UncheckedXPathException e) {
                // rethrow as a checked exception
                throw e.getXPathException();
            }
        }

        return new ItemFeed(resultFeed, context) {
            @Override
            public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
                // For each streamed parent node the function is called in a clean context with the
                // target component as the current component.
                argValues[0] = node;
                XPathContextMajor cleanContext = getContext().newCleanContext();
                cleanContext.setCurrentComponent(targetComponent);
                Sequence result = ((UserFunction)targetComponent.getActor()).call(cleanContext, argValues);
                SequenceIterator iter = result.iterate();
                Item resultItem;
                while ((resultItem = iter.next()) != null) {
                    // Fleeting nodes in the result are passed on as streamed nodes; all other
                    // items are appended.
                    if (resultItem instanceof FleetingParentNode) {
                        getResultFeed().startSelectedParentNode((FleetingParentNode) resultItem, locationId);
                    } else {
                        getResultFeed().append(resultItem);
                    }
                }
                // Returning null means this feed supplies no receiver for the node's subtree
                // events.
                return null;
            }

            @Override
            public void append(Item item) throws XPathException {
                argValues[0] = item;
                XPathContextMajor cleanContext = getContext().newCleanContext();
                cleanContext.setCurrentComponent(targetComponent);
                Sequence result = target.call(cleanContext, argValues);
                processItems(result.iterate(), getResultFeed());
            }
        };



    }


}
