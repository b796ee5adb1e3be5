package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.ma.arrays.ArrayItem;
import net.sf.saxon.ma.arrays.SimpleArrayItem;
import net.sf.saxon.ma.arrays.SquareArrayConstructor;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * A streaming adjunct on an ArrayConstructor instruction.
 * The array is constructed with all members except one evaluated in the usual way, and the consuming
 * member processed in streaming mode.
 */

public class ArrayBlockAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * -1 means the consuming member has not yet been located; it is passed to findConsumingArg as
     * the previous result.
     */
    private int consumingArg = -1;

    public ArrayBlockAdjunct() {
    }


    /**
     * Make a tree of WatchMaker objects corresponding to the expression tree rooted at this expression.
     * This tree identifies those actions of the expression that can be performed as the document is
     * streamed on the fly. The method may return null if there are no such actions
     *
     * @param forGrouping true if the watch is to be used for constructing grouping instructions; in that
     *                    case only the first expression is watched (as it used to construct the grouping key)
     * @throws net.sf.saxon.trans.XPathException when failing with an error code
     * @return a WatchMaker that can create a tree of Watch objects
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        // The consuming member is found before the superclass builds the watch, so that it can
        // route the streamed operand.
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return super.getWatchMaker(forGrouping);
    }

    /**
     * Collects array members in operand order: members before the consuming one are evaluated at
     * open, the streamed items are gathered while appended, and later members are evaluated at
     * close. For example, with three operands and consumingArg 1, member 0 is evaluated at open,
     * member 1 is built from the streamed items, and member 2 is evaluated at close.
     */
    private static class SquareArrayFeed extends ItemFeed {

        int consumingArg;
        List<GroundedValue> members;
        List<Item> consumingMember = new ArrayList<>();

        public SquareArrayFeed(SquareArrayConstructor exp, int arg, ItemFeed result, XPathContext context) {
            super(exp, result, context);
            consumingArg = arg;
        }

        @Override
        public void open(Terminator terminator) throws XPathException {
            super.open(terminator);
            SquareArrayConstructor block = (SquareArrayConstructor)getExpression();
            members = new ArrayList<>();
            // Evaluating these at open keeps the earlier members ahead of the streamed member in
            // the list.
            for (int i=0; i<consumingArg; i++) {
                Expression child = block.getOperanda().getOperand(i).getChildExpression();
                GroundedValue member = SequenceExtent.from(child.iterate(getContext()));
                members.add(member);
            }
        }

        @Override
        public void append(Item item) throws XPathException {
            // Streamed items are buffered because an array member must be a complete value; an
            // empty stream gives an empty-sequence member.
            consumingMember.add(item);
        }

        @Override
        public void close() throws XPathException {
            // The streamed member is added before the remaining members so that member positions
            // match operand positions.
            members.add(SequenceExtent.makeSequenceExtent(consumingMember));
            SquareArrayConstructor block = (SquareArrayConstructor)getExpression();
            Outputter result = getNextOutputter();
            for (int i=consumingArg+1; i<block.getOperanda().getNumberOfOperands(); i++) {
                Expression child = block.getOperanda().getOperand(i).getChildExpression();
                GroundedValue member = SequenceExtent.from(child.iterate(getContext()));
                members.add(member);
            }
            // The array is written once, as a single item, only after every member is known.
            ArrayItem resultArray = new SimpleArrayItem(members);
            result.append(resultArray);
            result.close();
        }

    }

    /**
     * Make an ItemFeed that is capable of streaming the supplied expression. The ItemFeed is responsible for
     * the evaluation of this expression, with the context as supplied.
     *
     * @param watchManager the WatchManager
     * @param out     the place to send the results of the evaluation
     * @param context the dynamic evaluation context
     * @throws net.sf.saxon.trans.XPathException in the event of dynamic errors
     * @return the new ItemFeed
     */

    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, /*@NotNull*/ ItemFeed out, XPathContext context) throws XPathException {
        consumingArg = findConsumingArg(getExpression(), consumingArg);
        return new ArrayBlockAdjunct.SquareArrayFeed((SquareArrayConstructor)getExpression(), consumingArg, out, context);
    }

}
