package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Inversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.StreamingPatternMaker;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.stream.feed.BufferingForEachExpressionFeed;
import com.welromex.ee.stream.feed.FeedMaker;
import com.welromex.ee.stream.feed.ItemFeed;
import com.welromex.ee.stream.watch.ForEachAction;
import com.welromex.ee.stream.watch.Trigger;
import com.welromex.ee.stream.watch.WatchMaker;
import com.welromex.ee.stream.watch.WatchManager;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.ContextSwitchingExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.InstanceOfExpression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RootExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.sort.SortExpression;
import net.sf.saxon.functions.CurrentGroupCall;
import net.sf.saxon.pattern.AncestorQualifiedPattern;
import net.sf.saxon.pattern.AnchorPattern;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.BasePatternWithPredicate;
import net.sf.saxon.pattern.DocumentNodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternMaker;
import net.sf.saxon.pattern.SimplePositionalPattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;

/**
 * This class is concerned with the streaming of xsl:for-each (it's also used for the implementation
 * of xsl:for-each-group, in which case some of the methods are overridden). This represents the generic
 * case of streaming using an xsl:for-each.
 */


public class ForEachAdjunct extends TransmissionAdjunct implements FeedMaker {

    /**
     * This is set only when the expression is a ForEach, and otherwise stays false. When true,
     * makeItemFeed buffers the input instead of driving a ForEachAction.
     */
    private boolean isBuffering;

    @Override
    public void setExpression(Expression expression) {
        super.setExpression(expression);
        if (expression instanceof ForEach) {
            // The flag depends only on one dependency bit of the action expression.
            isBuffering = (((ForEach) getExpression()).getActionExpression().getDependencies() & StaticProperty.DEPENDS_ON_LAST) != 0;
        }
    }

    /**
     * This converts a path A/B into an AncestorQualifiedPattern: the tail B matches the node, and
     * the head A qualifies it through an axis. Whenever any part cannot be expressed, the result
     * is null.
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        if (getExpression() instanceof SlashExpression) {
            // Try to convert the expression as a whole into a streaming pattern
            SlashExpression exp = (SlashExpression) getExpression();
            Expression head = exp.getLeadingSteps();
            // A root head and a current-group() head both rule out a pattern.
            if (head instanceof RootExpression) {
                return null;
            }
            if (head instanceof CurrentGroupCall) {
                return null;
            }
            // A local variable is accepted only when it is a parameter of an absorbing or
            // shallow-descent function. Any other variable reference gives null.
            if (head instanceof LocalVariableReference) {
                // only parameters of absorbing or shallow-descent functions are accepted here
                boolean fail = true;
                Binding binding = ((LocalVariableReference) head).getBinding();
                if (binding instanceof UserFunctionParameter) {
                    FunctionStreamability fs = ((UserFunctionParameter) binding).getFunctionStreamability();
                    if (fs == FunctionStreamability.ABSORBING || fs == FunctionStreamability.SHALLOW_DESCENT) {
                        fail = false;
                    }
                }
                if (fail) {
                    return null;
                }
            } else if (head instanceof VariableReference) {
                return null;
            }
            Expression headPredicate = null;
            // A type check on the head is removed. anyKind() is dropped, document-node() rejects
            // the conversion, and any other type becomes an instance-of predicate on the head
            // pattern.
            if (head instanceof ItemChecker) {
                ItemType check = ((ItemChecker) head).getRequiredType();
                head = ((ItemChecker) head).getBaseExpression();
                if (check instanceof AnyNodeTest) {
                    // ignoring anyKind()
                } else if (check instanceof DocumentNodeTest) {
                    // can't handle document-node()
                    return null;
                } else {
                    headPredicate = new InstanceOfExpression(
                            new ContextItemExpression(),
                            SequenceType.makeSequenceType(check, StaticProperty.ALLOWS_ZERO_OR_MORE));
                    // The path's location is copied so that errors raised by the predicate report
                    // it.
                    ExpressionTool.copyLocationInfo(exp, headPredicate);
                }
            }

            Expression tail = exp.getLastStep();
            Pattern tailPattern = Streamability.toStreamingPattern(tail, config);
            // now promote any anchor pattern from the tail to the whole
            if (tailPattern instanceof AncestorQualifiedPattern &&
                    ((AncestorQualifiedPattern) tailPattern).getUpperPattern() instanceof AnchorPattern) {
                tailPattern = ((AncestorQualifiedPattern) tailPattern).getBasePattern();
            }
            int axis;
            try {
                // A positional tail uses a fixed axis code; otherwise the axis comes from the last
                // step. If the axis cannot be determined, there is no pattern.
                if (tailPattern instanceof SimplePositionalPattern) {
                    axis = 9;
                } else {
                    axis = PatternMaker.getAxisForPathStep(tail);
                }
            } catch (XPathException e) {
                return null;
            }
            Pattern headPattern = Streamability.toStreamingPattern(head, config);
            // Both halves must convert; if either is null, the whole path has no pattern.
            if (headPattern == null || tailPattern == null) {
                return null;
            } else {
                if (headPredicate != null) {
                    headPattern = new BasePatternWithPredicate(headPattern, headPredicate);
                }
                return new AncestorQualifiedPattern(tailPattern, headPattern, axis);
            }
        } else {
            return null;
        }
    }

    /**
     * The inversion is cached only once it is non-null, so a non-invertible action is analysed
     * again on each call. The cache ignores forGrouping: the first non-null result is returned
     * whatever argument follows.
     */
    Inversion actionInversion = null;

    /**
     * Get the inversion that describes the action of this for-each instruction
     *
     * @param forGrouping true if the for-each instruction appears as the select of a for-each-group
     * @return the inversion of the action, or null if the action is not consuming or cannot be inverted
     */
    protected Inversion getActionInversion(boolean forGrouping) throws XPathException {
        if (actionInversion == null) {
            Expression action = ((ContextSwitchingExpression) getExpression()).getActionExpression();
            // Only a consuming action is inverted; for any other sweep this returns null.
            if (Streamability.getSweep(action) == Sweep.CONSUMING) {
                actionInversion = Inversion.invertExpression(action, forGrouping);
            }
        }
        return actionInversion;
    }

    /**
     * Make a WatchMaker to work with this streaming adjunct: this is used when the xsl:for-each appears
     * as the select expression of another streaming adjunct.
     *
     * @param forGrouping set to true if this xsl:for-each appears as the select expression of xsl:for-each-group
     * @return a WatchMaker which can be invoked to modify the flow structure.
     */

    @Override
    public WatchMaker getWatchMaker(boolean forGrouping) throws XPathException {
        Configuration config = getConfiguration();
        List<String> failures = new ArrayList<>();
        // With forGrouping set, the whole expression is never matched as one pattern; the select
        // and the action are always handled separately.
        if (!forGrouping) {
            Pattern pattern = StreamingPatternMaker.makeStreamingPattern(getExpression(), config, failures);
            if (pattern != null) {
                return (watchManager, out, context) -> new Trigger(pattern, out, context);
            }
        }
        final Expression select = ((ContextSwitchingExpression) getExpression()).getSelectExpression();
        // A grounded select needs no watch, so the result is null.
        if (Streamability.getPosture(select) == Posture.GROUNDED) {
            return null;
        }
        // This is computed once and captured by the lambdas below, so every flow they build shares
        // the same inversion.
        final Inversion actionInversion = getActionInversion(forGrouping);
        Pattern selection = StreamingPatternMaker.makeStreamingPattern(select, config, null);
        final StreamingAdjunct sa = StreamingAdjunct.makeStreamingAdjunct(config, select);

        // The order of preference is: a pattern for the select, then a transmission flow from the
        // select's adjunct, then the select adjunct's own watch maker.
        if (selection != null) {
            return (watchManager, out, context) -> {
                ForEachAction actor = new ForEachAction(watchManager, getExpression(), out, context);
                if (actionInversion != null) {
                    actor.setInversion(actionInversion);
                }
                return new Trigger(selection, actor, context);
            };
        }
        if (sa instanceof TransmissionAdjunct) {
            return (watchManager, out, context) -> {
                ForEachAction actor = new ForEachAction(watchManager, getExpression(), out, context);
                if (actionInversion != null) {
                    actor.setInversion(actionInversion);
                }
                return ((TransmissionAdjunct) sa).makeTransmissionFlow(watchManager, select, actor, context);
            };
        }
        // In this fallback the for-each action is not attached here; the select's adjunct builds
        // the watch maker by itself.
        return sa.getWatchMaker(forGrouping);
    }

    /**
     * Create an ItemFeed that applies the action of the xsl:for-each to each item it receives
     *
     * @param watchManager used to trigger the stream events
     * @param out          the ItemFeed to receive the results
     * @param context      the XPathContext to be used when the output is delivered
     * @return an ItemFeed to which the selected items are supplied
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public ItemFeed makeItemFeed(WatchManager watchManager, ItemFeed out, XPathContext context) throws XPathException {
        // The buffering feed is used without any action inversion.
        if (isBuffering) {
            return new BufferingForEachExpressionFeed((ForEach) getExpression(), out, context);
        } else {
            Inversion actionInversion = getActionInversion(false);
            ForEachAction actor = new ForEachAction(watchManager, getExpression(), out, context);
            if (getActionInversion(false) != null) {
                actor.setInversion(actionInversion);
            }
            return actor;
        }
    }


    /**
     * Compute the streamability of a composite expression that consists of two subexpressions
     * that are evaluated in sequence. Examples include FLWOR expressions, path expressions,
     * xsl:for-each. The required values for streamability are computed for each subexpression.
     * Unless the first operand is grounded, the second operand is then more restricted in
     * its use, to take account of the fact that all navigation within the grounded subtree
     * will be complete before any navigation takes place within the remainder of the tree.
     * This requires that the second operand's input is contextually motionless, according
     * to the rules for streaming templates
     *
     * @param contextInfo The context into which streamability analysis is being done
     * @param reasons     If the expression is not streamable, this routine may supply one or more reasons
     *                    explaining why. If no reasons are supplied, the expression may nevertheless be
     *                    non-streamable.
     * @return the inferred streamability of the expression. Note that this only takes into account the
     * streamability of the expression as a whole, it does not take into account the contextual
     * restrictions imposed by the ItemType of the context item.
     */

    /*@NotNull*/
    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        return getStreamability((ContextSwitchingExpression) getExpression(), contextInfo, reasons);
    }

    /**
     * This is shared by for-each and path expressions. Each unsupported case returns
     * ROAMING_AND_FREE_RANGING and adds a reason when reasons is not null.
     */
    public static PostureAndSweep getStreamability(/*@NotNull*/ ContextSwitchingExpression expression,
                                                   /*@NotNull*/ ContextItemStaticInfoEE contextInfo,
                                                   List<String> reasons) {
        Expression select = expression.getSelectExpression();
        Expression action = expression.getActionExpression();
        PostureAndSweep selectPS = Streamability.getStreamability(select, contextInfo, reasons);
        // When the select is grounded, the general rules over all operands apply and none of the
        // checks below are made.
        if (selectPS.getPosture() == Posture.GROUNDED) {
            return Streamability.generalStreamabilityRules(
                    (Expression) expression, ((Expression) expression).operands(), contextInfo, reasons);
        }
        // A sorted select cannot be streamed.
        if (select instanceof SortExpression) {
            if (reasons != null) {
                reasons.add("Sorting is not possible during streamed evaluation");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        if (expression instanceof ForEach && ((ForEach)expression).getSeparatorExpression() != null) {
            if (reasons != null) {
                reasons.add("Streaming is not supported for xsl:for-each/@separator");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // The action is analysed with the select's item type and posture as its context item
        // information.
        ContextItemStaticInfoEE info =
                new ContextItemStaticInfoEE(select.getItemType(), false, selectPS.getPosture());
        info.setContextSettingExpression(select);
        info.setStrictStreamabilityRules(contextInfo.isStrictStreamabilityRules());
        PostureAndSweep actionPS = Streamability.getStreamability(action, info, reasons);
        // A crawling select can choose overlapping nodes, so a consuming action over it is
        // rejected. Path expressions are exempt from this check.
        if (!(expression instanceof SlashExpression)
                && selectPS.getPosture() == Posture.CRAWLING
                && actionPS.getSweep() == Sweep.CONSUMING) {
            if (reasons != null) {
                reasons.add("Expression " + ((Expression) expression).toShortString() +
                        " is not streamable because the select expression is crawling " +
                        "and the body is consuming");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }

        // For example, a motionless select with a consuming action gives a consuming sweep with
        // the action's posture. A free-ranging sweep always forces the posture to roaming.
        Sweep s = Streamability.wider(selectPS.getSweep(), actionPS.getSweep());
        PostureAndSweep provisional = new PostureAndSweep(
                s == Sweep.FREE_RANGING ? Posture.ROAMING : actionPS.getPosture(), s);
        // A roaming path gets a second chance: if it converts to a streaming pattern, it is
        // treated as crawling and consuming.
        if (provisional.getPosture() == Posture.ROAMING && expression instanceof SlashExpression) {
            // try again, analyzing the expression as if it were a streaming pattern
            SlashExpression exp = (SlashExpression) expression;
            Pattern p = Streamability.toStreamingPattern(exp, exp.getConfiguration());
            if (p != null) {
                return new PostureAndSweep(Posture.CRAWLING, Sweep.CONSUMING);
            }
        }
        return provisional;
    }
}
