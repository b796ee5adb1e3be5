/*
 * Works out the streaming posture and sweep of a variable reference from what the variable is
 * bound to. There are three cases: a let bound to the context item, a binding used as the current
 * item of a pattern, and a user-function parameter with a declared function streamability. The
 * first two walk the parent expressions upward from the reference to see whether it sits in an
 * operand that is evaluated repeatedly or is higher-order. Any other reference is grounded and
 * motionless.
 */
package com.welromex.ee.stream.adjunct;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;
import com.welromex.ee.stream.Sweep;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.flwor.LocalVariableBinding;
import net.sf.saxon.expr.instruct.UserFunctionParameter;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.pattern.PatternThatSetsCurrent;
import net.sf.saxon.pattern.StreamingFunctionArgumentPattern;
import net.sf.saxon.trans.FunctionStreamability;
import net.sf.saxon.value.Cardinality;

/**
 * This class provides streaming functionality for an Expression
 */
public class VariableReferenceAdjunct extends CopyOfAdjunct {

    /**
     * The configuration is not consulted; every variable reference maps to the shared
     * StreamingFunctionArgumentPattern instance.
     */
    @Override
    public Pattern toStreamingPattern(Configuration config) {
        return StreamingFunctionArgumentPattern.getInstance();
    }

    @Override
    public PostureAndSweep computeStreamability(ContextItemStaticInfoEE contextInfo, List<String> reasons) {
        // Assumes the adjunct's expression is a VariableReference; any other expression fails on
        // this cast.
        VariableReference var = (VariableReference) getExpression();
        if (var instanceof LocalVariableReference) {
            LocalBinding binding = (LocalBinding) var.getBinding();
            // This branch is taken only when the let's value is exactly a context item expression;
            // other lets fall through to the later checks.
            if (binding instanceof LetExpression && ((LetExpression) binding).getSequence() instanceof ContextItemExpression) {
                ContextItemExpression cie = (ContextItemExpression)((LetExpression) binding).getSequence();
                // The posture of "." must already have been computed and not be grounded; if it is
                // unknown or grounded, the reference is grounded and motionless.
                if (Streamability.getPostureAndSweepIfKnown(cie) != null && Streamability.getPosture(cie) != Posture.GROUNDED) {
                    // if the variable refers to a "." expression then it is always streamable, but the
                    // variable reference takes the posture/sweep of the defining expression - except
                    // that inside a loop (a higher-order function or a predicate), the reference
                    // becomes CLIMBING in order to ensure that the streamed node is always
                    // accessed proleptically.

                    Expression e = var;
                    Expression p;
                    // Climbs from the reference to the let expression itself, re-reading the
                    // parent of the current node on each step. This relies on the reference lying
                    // inside the let, so the chain reaches the binding.
                    for (p = e.getParentExpression(); e != binding; p = e.getParentExpression()) {
                        for (Operand o : p.operands()) {
                            // A repeated operand on the path, such as a predicate or a
                            // higher-order argument, places the reference inside a loop.
                            if (o.getChildExpression() == e && o.isEvaluatedRepeatedly()) {
                                return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                            }
                        }
                        e = p;
                    }
                    // No loop was found between the reference and the let, so the reference takes
                    // the posture and sweep of "." unchanged.
                    return Streamability.getPostureAndSweepIfKnown(cie);
                } else {
                    return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
                }
            } else if (binding instanceof LocalVariableBinding) {
                // This handles a reference to the current() item bound by a pattern
                // that sets current, when the reference is evaluated repeatedly
                Expression e = var;
                boolean isInLoop = false;
                // Climbs to the root. Once a repeated operand is seen, isInLoop stays true, and
                // each later ancestor is only tested for being the pattern that owns this binding.
                // Without such a match the method falls through to the grounded result at the end.
                for (Expression p = e.getParentExpression(); p != null; p = e.getParentExpression()) {
                    if (!isInLoop) {
                        for (Operand o : p.operands()) {
                            if (o.getChildExpression() == e && o.isEvaluatedRepeatedly()) {
                                isInLoop = true;
                            }
                        }
                    }
                    if (isInLoop && p instanceof PatternThatSetsCurrent &&
                            ((PatternThatSetsCurrent) p).getCurrentBinding() == binding) {
                        return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                    }
                    e = p;
                }


            }

            if (binding instanceof UserFunctionParameter) {
                FunctionStreamability f = ((UserFunctionParameter) binding).getFunctionStreamability();
                switch (f) {
                    case ASCENT:
                        // The required type's cardinality decides the result. For example, node()*
                        // allows many and gives roaming and free-ranging, while a single element()
                        // gives climbing and motionless.
                        if (Cardinality.allowsMany(binding.getRequiredType().getCardinality())) {
                            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                        } else {
                            return new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);
                        }
                    case ABSORBING: {
                        if (Cardinality.allowsMany(binding.getRequiredType().getCardinality())) {
                            Expression e = var;
                            // A many-valued absorbing parameter is acceptable only outside
                            // higher-order operands. The first such operand found on the way to
                            // the root records a reason and makes the result roaming.
                            for (Expression p = e.getParentExpression(); p != null; p = e.getParentExpression()) {
                                for (Operand o : p.operands()) {
                                    if (o.getChildExpression() == e && o.isHigherOrder()) {
                                        reasons.add("A reference to the streaming parameter $" + var.getDisplayName() +
                                                " appears in a higher-order context (that is, it needs to be evaluated repeatedly)");
                                        return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                                    }
                                }
                                e = p;
                            }
                            // No higher-order ancestor was found, so the parameter is consumed
                            // once as a striding stream.
                            return new PostureAndSweep(Posture.STRIDING, Sweep.CONSUMING);
                        } else {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                        }
                    }
                    // FILTER, INSPECTION, SHALLOW_DESCENT and DEEP_DESCENT all share one rule:
                    // many items give roaming and free-ranging, and at most one item gives
                    // striding and motionless.
                    case FILTER:
                        if (Cardinality.allowsMany(binding.getRequiredType().getCardinality())) {
                            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                        } else {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                        }
                    case INSPECTION:
                        if (Cardinality.allowsMany(binding.getRequiredType().getCardinality())) {
                            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                        } else {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                        }
                    case SHALLOW_DESCENT:
                        if (Cardinality.allowsMany(binding.getRequiredType().getCardinality())) {
                            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                        } else {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                        }
                    case DEEP_DESCENT:
                        if (Cardinality.allowsMany(binding.getRequiredType().getCardinality())) {
                            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
                        } else {
                            return new PostureAndSweep(Posture.STRIDING, Sweep.MOTIONLESS);
                        }
                    default:
                        // Any other function streamability makes the parameter reference grounded.
                        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                }

            }
        }
        // Reached by non-local references and by local bindings that match none of the cases
        // above.
        return PostureAndSweep.GROUNDED_AND_MOTIONLESS;
    }
}
