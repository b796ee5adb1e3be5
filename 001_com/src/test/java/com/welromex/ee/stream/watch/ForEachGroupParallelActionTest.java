/*
 * Checks that ForEachGroupParallelAction returns null from startSelectedParentNode when the
 * grouping key is the empty sequence, and that the matching endSelectedParentNode call still
 * completes without error. The ForEachGroup and its action are anonymous objects that supply only
 * what the test needs.
 */
package com.welromex.ee.stream.watch;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.DelegatingFeed;
import com.welromex.ee.stream.om.FleetingDocumentNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.OutputterEventBuffer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEachGroup;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.EmptySequence;

import org.junit.jupiter.api.Test;

class ForEachGroupParallelActionTest {

    private final Configuration config = new Configuration() {
        @Override
        public XPathContext getConversionContext() {
            return new Controller(this).newXPathContext();
        }
    };
    private final XPathContext context = new Controller(config).newXPathContext();

    @Test
    void nodeWithEmptyGroupingKeyJoinsNoGroup() throws XPathException {
        // A bare anonymous expression used as the action; only its posture and sweep, grounded and
        // consuming, are stamped on it.
        Expression action = new Expression() {};
        Streamability.setPostureAndSweep(action, new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING));
        // Overrides only the action getter and the grouping-key getter. The key is a literal that
        // evaluates to the empty sequence.
        ForEachGroup forEachGroup = new ForEachGroup() {
            @Override
            public Expression getActionExpression() {
                return action;
            }

            @Override
            public Expression getGroupingKey() {
                return Literal.makeLiteral(EmptySequence.getInstance());
            }
        };
        ForEachGroupParallelAction group = new ForEachGroupParallelAction(
                new WatchManager(config.makePipelineConfiguration()), forEachGroup,
                new DelegatingFeed(new OutputterEventBuffer(), context), context);
        // The action is opened with the Terminator before any node is pushed.
        group.open(Terminator.getInstance());
        // A fleeting document node is selected, and because its grouping key is empty the start
        // call returns null.
        assertNull(group.startSelectedParentNode(new FleetingDocumentNode(1), Loc.NONE));
        // The end call must still be made after a start that returned null, and it completes
        // without error.
        group.endSelectedParentNode(Loc.NONE);
    }
}
