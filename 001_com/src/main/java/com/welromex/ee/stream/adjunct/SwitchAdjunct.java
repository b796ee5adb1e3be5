package com.welromex.ee.stream.adjunct;

import com.welromex.ee.optim.SwitchExpression;
import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.FilteringFeed;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.feed.NoOpenFeed;
import com.welromex.ee.stream.watch.Terminator;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.pattern.NodeTestPattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.value.AtomicValue;

/**
 * The SwitchAdjunct allows the switch expression to be included in a streamable template rule.
 * The subject value selects an action; a consuming action is evaluated by inverting it (the inversion
 * is cached per action), any other action is evaluated directly.
 */

public class SwitchAdjunct extends TransmissionAdjunct {

    /**
     * Cache of inversions keyed by the selected action operand, so a consuming action is inverted
     * at most once per adjunct and reused on later watches.
     */
    private Map<Operand, Inversion> actionInversions;

    @Override
    public void setExpression(Expression exp) {
        super.setExpression(exp);
        // Sized from the case map; this must run after super.setExpression, because
        // getExpression() returns the switch only once that call has completed.
        actionInversions = new HashMap<>(((SwitchExpression)getExpression()).getCaseMap().size());
    }

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        final SwitchExpression exp = (SwitchExpression) getExpression();

        return (watchManager, out, context) -> {

            // The downstream feed is opened here, once, before any action runs. The NoOpenFeed
            // wrapper then stops the chosen action from opening it a second time.
            out.open(new Terminator());

            out = new NoOpenFeed(out, context);

            // The subject is evaluated eagerly as a single atomic value. An empty subject (null)
            // always selects the otherwise branch.
            AtomicValue subjectValue = (AtomicValue) exp.getSubjectExpression().evaluateItem(context);
            Operand selected;

            if (subjectValue == null) {
                selected = exp.getOtherwiseOperand();
            } else {
                // The lookup key is built with the switch's collation and the implicit timezone,
                // so it is compared the same way as the keys already stored in the case map.
                AtomicMatchKey key = subjectValue.getXPathMatchKey(exp.getCollation(), context.getImplicitTimezone());
                Map<AtomicMatchKey, Integer> caseMap = exp.getCaseMap();
                if (caseMap.containsKey(key)) {
                    selected = exp.getAction(caseMap.get(key));
                } else {
                    selected = exp.getOtherwiseOperand();
                }
            }

            Expression action = selected.getChildExpression();

            // A consuming action has to read the streamed input, so it is evaluated through a
            // cached inversion. Any other action can be evaluated at once against the context.
            if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                Inversion actionInversion = actionInversions.get(selected);
                if (actionInversion == null) {
                    actionInversion =
                            Inversion.invertExpression(action, forGrouping);
                    actionInversions.put(selected, actionInversion);
                }
                return actionInversion.getWatch(watchManager, out, context);
            } else {
                // The non-consuming result is written immediately. The trigger below uses a
                // pattern on ErrorType, which no node can match, and an opaque filter, so it only
                // holds the frame of reference and never selects anything.
                SequenceTool.supply(action.iterate(context), out::append);
                return new Trigger(new NodeTestPattern(ErrorType.getInstance()),
                                      new FilteringFeed(watchManager, out, context,
                                                        FilteringFeed.OpaqueFilter),
                                      context);
            }
        };
    }



    /**
    * If a watch occurred on the switch, use that watch.
    * @param watchManager the manager that establishes watches for end nodes
    * @param exp          the expression being evaluated
    * @param out          the item feed to which results are to be written. If there isn't one, the factory
    *                     method must install a new one and return it.
    * @param context      the dynamic context.
    * @return an idle trigger.
     *
     * @throws XPathException if the switch expression cannot be streamed
     */
    @Override
    public Trigger makeTransmissionFlow(final WatchManager watchManager, final Expression exp, ItemFeed out,
                                        final XPathContext context)
            throws XPathException {

       // Grouping is never required on this path. A null watch maker means the switch cannot be
       // streamed, and that is reported as XTSE3430.
       WatchMaker wm = getWatchMaker(false);
        if(wm!=null) {
            return wm.makeWatch(watchManager, out, context);
        } else {
            throw new XPathException("Choose expression too complex for streaming", "XTSE3430");
        }

    }

    /**
     * Delegates to the feed maker that the superclass returns for argument -1.
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context)
            throws XPathException {
        return getFeedMaker(-1).makeItemFeed(watchManager, out, context);
    }
}
