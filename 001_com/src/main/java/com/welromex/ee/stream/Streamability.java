package com.welromex.ee.stream;

import com.welromex.ee.stream.adjunct.StreamingAdjunct;
import com.welromex.ee.trans.ContextItemStaticInfoEE;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandUsage;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.instruct.SourceDocument;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.sort.SortKeyDefinition;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.UType;

/**
 * Static methods for computing and caching the streamability of expressions, expressed as a combination
 * of posture and sweep. An expression is not streamable if its posture is ROAMING or its sweep is FREE_RANGING.
 */
public class Streamability {

    /**
     * Find the operand of an expression that is consuming, or potentially consuming
     *
     * @param exp the expression whose operands are to be examined
     * @return the first operand that is consuming, or that transmits or absorbs streamed nodes;
     * or null if there is none, or if the streamability of an operand has not yet been computed
     */
    public static Operand getConsumingOperand(Expression exp) {
        // Operands are scanned in order and the first match wins; a later consuming operand is
        // never reported if an earlier one qualifies.
        for (Operand o : exp.operands()) {
            Expression e = o.getChildExpression();
            PostureAndSweep ps = getPostureAndSweepIfKnown(e);
            // One operand without a cached posture and sweep makes the whole answer unknown, so
            // null is returned rather than a possibly wrong operand.
            if (ps == null) {
                return null;
            }
            if (ps.getSweep() == Sweep.CONSUMING) {
                return o;
            }
            // A transmission operand passes its nodes up to the parent, so any non-grounded
            // posture makes it potentially consuming even when its own sweep is motionless.
            if (o.getUsage() == OperandUsage.TRANSMISSION && ps.getPosture() != Posture.GROUNDED) {
                return o;
            }
            // Absorbing a striding or crawling node reads its whole subtree, which consumes the
            // stream.
            if (o.getUsage() == OperandUsage.ABSORPTION && isIncrementalPosture(ps.getPosture())) {
                return o;
            }
        }
        return null;
    }

    /**
     * Rewrite an expression of the form SOME $x IN SEQ SATISFIES COND($x) as
     * EXISTS(SEQ[BOOLEAN(COND(.))]) <br/>
     * or EVERY $x IN SEQ SATISFIES COND($x) as
     * EMPTY(SEQ[NOT(COND(.))])
     *
     * @param quant An expression of the form SOME/EVERY $x IN SEQ SATISFIES COND
     * @return the rewritten expression, or null if the expression cannot be rewritten
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */

    public static Expression rewriteQuantifiedExpressionAsFilterExpression(QuantifiedExpression quant) throws XPathException {
        Expression select = quant.getSequence();
        // The action is copied before rewriting because replaceVariableReferenceByDot mutates the
        // tree in place; on failure the original quantified expression is left untouched.
        Expression test = quant.getAction().copy(new RebindingMap());
        RetainedStaticContext rsc = quant.getRetainedStaticContext();
        test = replaceVariableReferenceByDot(test, quant);
        if (test != null) {
            // we found references to the range variable, and replaced them by references to the context item
            if (quant.getOperator() == 32) {
                // "some"
                Expression fn = SystemFunction.makeCall("boolean", rsc, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("exists", rsc, fe);
            } else {
                // EVERY holds exactly when no item fails the condition, hence
                // empty(SEQ[not(COND(.))]).
                Expression fn = SystemFunction.makeCall("not", rsc, test);
                FilterExpression fe = new FilterExpression(select, fn);
                return SystemFunction.makeCall("empty", rsc, fe);
            }
        } else {
            // if the replacement fails, test contains references to the range variable
            return null;
        }
    }


    /**
     * Rewrite an expression of the form FOR $x IN SEQ RETURN ACT($x) as
     * a mapping expression SEQ ! ACT(.)
     *
     * @param forEx An expression of the form FOR $x IN SEQ RETURN ACT($x)
     * @return the rewritten expression, or null if the expression cannot be rewritten
     */

    public static Expression rewriteForExpressionAsMappingExpression(ForExpression forEx) {
        Expression select = forEx.getSequence();
        // The copy matters because a failed replacement may already have changed some operands
        // before null is returned.
        Expression step = forEx.getAction().copy(new RebindingMap());
        step = replaceVariableReferenceByDot(step, forEx);
        if (step != null) {
            return new ForEach(select, step);
        } else {
            return null;
        }
    }


    /**
     * Search an expression for references to the range variable (represented by a LocalVariableReference).
     * If they are encountered under suitable conditions, replace them with references to the context item.
     *
     * @param test    The expression to be searched.
     * @param binding the range variable binding to be searched for
     * @return If a reference to the range variable that cannot or should not be converted is found, returns null.
     * <p>If all references to the range variable are converted, then return the mutated expression tree.
     */

    private static Expression replaceVariableReferenceByDot(Expression test, Binding binding) {
        for (Operand info : test.operands()) {
            // Below an operand that changes the focus, "." would denote a different item, so any
            // use of the variable there cannot become a context item reference.
            if (!info.hasSameFocus() && ExpressionTool.dependsOnVariable(info.getChildExpression(), new Binding[]{binding})) {
                // a binding dependency is acceptable only if the focus is the same
                return null;
            } else if (info.getChildExpression() instanceof LocalVariableReference && ((LocalVariableReference) info.getChildExpression()).getBinding() == binding) {
                // we have found a reference that we can replace
                info.setChildExpression(new ContextItemExpression());
            } else {
                // Recursion returns the same subtree on success; its only use is to detect failure
                // in a descendant.
                Expression e2 = replaceVariableReferenceByDot(info.getChildExpression(), binding);
                if (e2 == null) {
                    return null;        // failure
                }
            }
        }
        return test;
    }


    /**
     * Apply the general streamability rules to an expression, based on the posture, sweep and usage
     * of its operands
     *
     * @param target         the expression whose streamability is required
     * @param operands       its operands
     * @param contextInfo    information about the evaluation context
     * @param reasons        if not null, this is used to provide diagnostic information; non null should be supplied
     *                       if the caller is an expression that must be turned into non-streamable code
     * @return a PostureAndSweep indicating posture and sweep of the target expression
     */
    /*@NotNull*/
    public static PostureAndSweep generalStreamabilityRules(/*@NotNull*/ Expression target,
                                                            Iterable<Operand> operands,
                                                            /*@NotNull*/ ContextItemStaticInfoEE contextInfo,
                                                            /*@Nullable*/ List<String> reasons) {
        // Backwards-compatible (version 1.0) code is treated as never streamable, whatever its
        // operands are.
        if (target.getRetainedStaticContext().isBackwardsCompatibility()) {
            if (reasons != null) {
                reasons.add("Instructions with effective version='1.0' are not streamable");
            }
            return PostureAndSweep.ROAMING_AND_FREE_RANGING;
        }
        Operand potentiallyConsumingOperand = null;      // the single consuming operand, if there is one
        PostureAndSweep postureAndSweepOfPotentiallyConsumingOperand = null; // its posture and sweep
        Sweep widestInChoiceGroup = Sweep.MOTIONLESS;              // the widest sweep found in any choice-group
        Set<Posture> choiceGroupPostures = new HashSet<>();      // the set of postures found in a choice group
        ContextItemStaticInfoEE newFocus = null;

        // Look for a focus-setting operand at the first pass, because it affects the other operands

        for (Operand o : operands) {
            if (o.setsNewFocus()) {
                // The focus-setting operand is analysed under the outer context first, so its
                // result is cached before its item type is used to build the new focus.
                getStreamability(o.getChildExpression(), contextInfo, reasons);
                newFocus = (ContextItemStaticInfoEE) target.getConfiguration().makeContextItemStaticInfo(getItemType(o.getChildExpression(), contextInfo), false);
                newFocus.setContextSettingExpression(o.getChildExpression());
            }
        }

        boolean foundOperand = false;

        for (Operand o : operands) {
            Expression child = o.getChildExpression();
            foundOperand = true;

            OperandUsage usage = o.getUsage();
            ContextItemStaticInfoEE info2;
            if (o.hasSameFocus()) {
                info2 = contextInfo;
            } else if (o.hasSpecialFocusRules()) {
                info2 = getCustomStaticInfo(o);
            } else {
                // Reaching this branch requires a focus-setting operand among the operands;
                // otherwise newFocus is still null.
                assert newFocus != null;
                info2 = newFocus;
            }
            PostureAndSweep ps = getStreamability(child, info2, reasons);
            Posture p = ps.getPosture();
            Sweep s = ps.getSweep();
            // A roaming posture is turned into a free-ranging sweep, so either condition rejects
            // the whole target below.
            if (s == Sweep.FREE_RANGING || p == Posture.ROAMING) {
                s = Sweep.FREE_RANGING;
            } else if (p != Posture.GROUNDED) {
                // absorbing items that cannot be documents or elements is treated as inspection
                ItemType t = getItemType(child, info2);
                // Absorbing atomic values, attributes or text nodes never reads a subtree, so it
                // is treated like inspection and does not consume.
                if (usage == OperandUsage.ABSORPTION && !t.getUType().overlaps(UType.DOCUMENT.union(UType.ELEMENT))) {
                    usage = OperandUsage.INSPECTION;
                }
                if (usage == OperandUsage.NAVIGATION) {
                    // applies to expressions that navigate in an unrestricted fashion over the streamed document
                    if (reasons != null) {
                        reasons.add(describeOperand(target, o) + " selects streamed nodes in a context that allows arbitrary navigation" +
                            " (line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                    }
                    s = Sweep.FREE_RANGING;
                } else if (usage == OperandUsage.ABSORPTION) {
                    if (p == Posture.CLIMBING) {
                        if (reasons != null) {
                            reasons.add(describeOperand(target, o) + " reads the string value or typed value of a node in climbing posture" +
                                " (line " + o.getChildExpression().getLocation().getLineNumber() + ")");
                        }
                        s = Sweep.FREE_RANGING;
                    } else if (p == Posture.CRAWLING) {
                        s = Sweep.CONSUMING;
                    } else if (p == Posture.STRIDING) {
                        s = Sweep.CONSUMING;
                    }
                }
            }
            if (s == Sweep.FREE_RANGING) {
                return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
            } else if (s == Sweep.CONSUMING || (usage == OperandUsage.TRANSMISSION && p != Posture.GROUNDED)) {
                // If the operand is a consuming operand, or if the operand is a transmission operand with
                // non-grounded posture, then this target expression is consuming
                if (potentiallyConsumingOperand == null) {
                    // Operands in the same choice group are alternative branches and only one of
                    // them runs, so several consuming branches are allowed and their sweeps and
                    // postures are merged.
                    if (o.isInChoiceGroup()) {
                        widestInChoiceGroup = wider(widestInChoiceGroup, s);
                        choiceGroupPostures.add(p);
                    } else if (!choiceGroupPostures.isEmpty()) {
                        // There is a consuming operand in a test condition, and another in a previous conditional branch
                        if (reasons != null) {
                            reasons.add("There is a consuming operand in a test condition (line " + o.getChildExpression().getLocation().getLineNumber() + "), and another in a previous conditional branch");
                        }
                        return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                    } else {
                        potentiallyConsumingOperand = o;
                        postureAndSweepOfPotentiallyConsumingOperand = ps;
                    }
                } else {
                    if (reasons != null) {
                        Expression e0 = potentiallyConsumingOperand.getChildExpression();
                        Expression e1 = o.getChildExpression();
                        int line0 = e0.getLocation().getLineNumber();
                        int line1 = e1.getLocation().getLineNumber();
                        String suffix;
                        if (line0 == line1) {
                            suffix = "{" + e0.toShortString() + "} and {" + e1.toShortString() + "}, both on line " + line0;
                        } else {
                            suffix = "{" + e0.toShortString() + "} on line " + line0 + ", and {" + e1.toShortString() + "} on line " + line1;
                        }
                        // The wording tells apart two operands that truly consume from cases where
                        // at least one only transmits non-grounded nodes.
                        if (s == Sweep.CONSUMING && getSweep(potentiallyConsumingOperand.getChildExpression()) == Sweep.CONSUMING) {
                            reasons.add("There is more than one consuming operand: " + suffix);
                        } else {
                            reasons.add("There is more than one potentially consuming operand: " + suffix);
                        }
                    }
                    return new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
                }
            }
        }

        // With no operands the loop body never ran, so a leaf such as a literal is grounded and
        // motionless.
        if (!foundOperand) {
            // No operands: the expression is grounded and motionless
            return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
        }

        // If there is a choice-group, this governs the outcome
        if (!choiceGroupPostures.isEmpty()) {
            return new PostureAndSweep(combinedPosture(choiceGroupPostures), widestInChoiceGroup);
        }

        if (potentiallyConsumingOperand != null) {
            // Re-evaluating a consuming operand would mean reading the stream more than once.
            if (potentiallyConsumingOperand.isEvaluatedRepeatedly()) {
                // A consuming operand that is evaluated repeatedly is not allowed
                if (reasons != null) {
                    reasons.add("A consuming operand is evaluated repeatedly");
                }
                return PostureAndSweep.ROAMING_AND_FREE_RANGING;
            }
            OperandUsage u = potentiallyConsumingOperand.getUsage();
            // Absorbing or inspecting operands turn nodes into values, so the parent is grounded
            // even though it consumes. Transmission keeps the operand's own posture.
            if (u == OperandUsage.ABSORPTION || u == OperandUsage.INSPECTION) {
                return new PostureAndSweep(Posture.GROUNDED, Sweep.CONSUMING);
            }
            return postureAndSweepOfPotentiallyConsumingOperand;
        }

        return new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
    }

    private static ItemType getItemType(Expression exp, ContextItemStaticInfo info) {
        // Under strict rules the type is inferred from the context item's UType, not from the
        // looser general static type.
        if (info.isStrictStreamabilityRules()) {
            return exp.getStaticUType(info.getItemType().getUType()).toItemType();
        } else {
            return exp.getItemType();
        }
    }

    /*@NotNull*/
    private static ContextItemStaticInfoEE getCustomStaticInfo(Operand o) {
        // Only sort keys and source documents have special focus rules here. Any other parent
        // fails the assertion and gets null.
        Expression exp = o.getParentExpression();
        if (exp instanceof SortKeyDefinition) {
            ContextItemStaticInfoEE ciso = new ContextItemStaticInfoEE(((SortKeyDefinition) exp).getItemType(), false);
            ciso.setContextPostureGrounded();
            return ciso;
        } else if (exp instanceof SourceDocument) {
            ContextItemStaticInfoEE ciso = new ContextItemStaticInfoEE(NodeKindTest.DOCUMENT, false);
            ciso.setContextPostureGrounded();
            return ciso;
        } else {
            assert (false);
        }
        return null;
    }

    /*@NotNull*/
    private static String describeOperand(/*@NotNull*/ Expression target, /*@NotNull*/ Operand o) {
        // This relies on a let variable whose local name starts with "current" and is bound to
        // ".", so the diagnostic can name the current() function.
        if (o.getChildExpression() instanceof ContextItemExpression
            && target instanceof LetExpression
            && ((LetExpression) target).getVariableQName().getLocalPart().startsWith("current")) {
            return "The current() function";
        } else {
            return "Operand {" + o.getChildExpression().toShortString() + "} of {" + target.toShortString() + "}";
        }
    }

    public static boolean isChildlessNodeKind(ItemType type) {
        // PARENT_NODE_KINDS are the node kinds that can have children. Non-node types are never
        // reported as childless.
        return type instanceof NodeTest && !type.getUType().overlaps(UType.PARENT_NODE_KINDS);
    }


    /**
     * Create a Pattern that is capable of matching a part of a stream.
     * @param expr the expression to be converted to a streamable pattern.
     * @param config the Saxon configuration
     * @return the corresponding pattern, or null if the expression cannot be converted.
     */
    /*@Nullable*/
    public static Pattern toStreamingPattern(/*@NotNull*/ Expression expr, Configuration config) {
        // Instructions are never converted into patterns.
        if (expr instanceof Instruction) {
            return null;
        }
        StreamingAdjunct adj = StreamingAdjunct.makeStreamingAdjunct(config, expr);
        Pattern pat = adj.toStreamingPattern(config);
        if (pat != null) {
            // A streaming pattern is marked non-recoverable, so errors raised while matching it
            // are not silently treated as non-matches.
            pat.setRecoverable(false);
        }
        return pat;
    }


    /**
     * Get the posture and sweep of an expression, computing it and saving it with the expression
     * if it has not already been computed
     *
     * @param exp         the expression for which the streamability is required
     * @param contextInfo information about the form of the context item
     * @param reasons     if not null, this is used to provide diagnostic information; non null should be supplied
     *                    if the caller is an expression that must be turned into non-streamable code
     * @return a PostureAndSweep describing the posture and sweep of the expression
     */
    public static PostureAndSweep getStreamability(/*@NotNull*/ Expression exp, ContextItemStaticInfoEE contextInfo, /*@Nullable*/ List<String> reasons) {
        // The cached value is returned whatever contextInfo is passed, so the first analysis of an
        // expression fixes its result. Reasons are only collected on that first computation.
        PostureAndSweep postureAndSweep = (PostureAndSweep) exp.getExtraProperty("P+S");
        if (postureAndSweep == null) {
            if (exp instanceof Pattern) {
                // A grounded context item means nothing is streamed, so even a pattern that moves
                // is acceptable.
                if (contextInfo.getContextItemPosture() == Posture.GROUNDED || ((Pattern) exp).isMotionless()) {
                    postureAndSweep = PostureAndSweep.GROUNDED_AND_MOTIONLESS;
                } else {
                    if (reasons != null) {
                        reasons.add("The pattern " + exp.toShortString() + " is not motionless");
                    }
                    postureAndSweep = PostureAndSweep.ROAMING_AND_FREE_RANGING;
                }
            } else if (exp.isCallOn(AccumulatorFn.AccumulatorAfter.class)) {
                Sweep sweep = Streamability.computeAccumulatorAfterSweep((SystemFunctionCall) exp, contextInfo, reasons);
                postureAndSweep = new PostureAndSweep(Posture.GROUNDED, sweep);
            } else {
                StreamingAdjunct adjunct = StreamingAdjunct.makeStreamingAdjunct(exp.getConfiguration(), exp);
                postureAndSweep = adjunct.computeStreamability(contextInfo, reasons);
            }
            exp.setExtraProperty("P+S", postureAndSweep);
        }
        return postureAndSweep;
    }

    /**
     * Get the posture of an expression, only if it has already been previously computed
     *
     * @param exp the expression whose streamability properties are required
     * @return the posture
     * @throws IllegalStateException if the posture has not yet been computed
     */
    public static Posture getPosture(/*@NotNull*/ Expression exp) {
        PostureAndSweep postureAndSweep = getPostureAndSweepIfKnown(exp);
        if (postureAndSweep != null) {
            return postureAndSweep.getPosture();
        } else {
            throw new IllegalStateException("getPosture() called when streamability has not yet been computed");
        }
    }

    /**
     * Get the sweep of an expression, only if it has already been previously computed
     *
     * @param exp the expression whose streamability properties are required
     * @return the sweep
     * @throws IllegalStateException if the sweep has not yet been computed
     */
    public static Sweep getSweep(/*@NotNull*/ Expression exp) {
        PostureAndSweep postureAndSweep = getPostureAndSweepIfKnown(exp);
        if (postureAndSweep != null) {
            return postureAndSweep.getSweep();
        } else {
            throw new IllegalStateException(exp.getClass().getName() + ".getSweep() called when streamability has not yet been computed");
        }
    }

    /**
     * Get the posture and sweep of an expression, only if it has already been previously computed
     *
     * @param exp the expression whose streamability properties are required
     * @return the posture and sweep if they have been computed, or null otherwise
     */
    /*@Nullable*/
    public static PostureAndSweep getPostureAndSweepIfKnown(/*@NotNull*/ Expression exp) {
        return (PostureAndSweep) exp.getExtraProperty("P+S");
    }

    /**
     * Save the posture and sweep of an expression as an expression property.
     *
     * @param exp the expression
     * @param ps  POSTURE and sweep combination to be set
     */
    public static void setPostureAndSweep(Expression exp, PostureAndSweep ps) {
        exp.setExtraProperty("P+S", ps);
    }

    /**
     * Examine an "accumulator-after()" call to establish its streamability
     *
     * @param call        the function call
     * @param contextInfo the streamability of the context item
     * @param reasons     if not null, this is used to provide diagnostic information; non null should be supplied
     *                    if the caller is an expression that must be turned into non-streamable code
     * @return the calculated sweep
     */
    /*@NotNull*/
    public static Sweep computeAccumulatorAfterSweep( SystemFunctionCall call, ContextItemStaticInfoEE contextInfo, /*@Nullable*/ List<String> reasons) {
        boolean strict = contextInfo.isStrictStreamabilityRules();
        Sweep firstArgSweep = getStreamability(call.getArg(0), contextInfo, reasons).getSweep();
        // The accumulator name argument must not read the stream at all.
        if (firstArgSweep != Sweep.MOTIONLESS) {
            if (reasons != null) {
                reasons.add("First argument of accumulator-after() is " + firstArgSweep);
            }
            return Sweep.FREE_RANGING;
        }
        if (contextInfo.getContextItemPosture() == Posture.GROUNDED) {
            return Sweep.MOTIONLESS;
        }
        // If the context item cannot have children, its "after" state is already known when the
        // node is reached.
        if (contextInfo.getItemType().getUType().intersection(UType.PARENT_NODE_KINDS).equals(UType.VOID)) {
            // the context item cannot have children
            return Sweep.MOTIONLESS;
        }
        AccumulatorFn.Phase phase = contextInfo.getAccumulatorPhase();
        // An explicit BEFORE phase is free-ranging, an AFTER phase is motionless. Without a phase,
        // the position of the call decides.
        if (phase == AccumulatorFn.Phase.BEFORE) {
            return Sweep.FREE_RANGING;
        } else if (phase == AccumulatorFn.Phase.AFTER) {
            return Sweep.MOTIONLESS;
        }

        Expression focusSettingContainer = ExpressionTool.getFocusSettingContainer(call);
        if (focusSettingContainer != null) {
            // the call must have the same focus as its innermost containing instruction
            Expression parent = call.getParentExpression();
            // This walks up to the nearest enclosing instruction. A call with no instruction
            // ancestor skips the focus check.
            while (parent!= null && !(parent instanceof Instruction)) {
                parent = parent.getParentExpression();
            }
            if (parent != null && focusSettingContainer != ExpressionTool.getFocusSettingContainer(parent)) {
                if (reasons != null) {
                    reasons.add("Call on accumulator-after() has different focus from containing instruction");
                }
                return Sweep.FREE_RANGING;
            }
        }

        // look for a consuming sibling preceding the call or one of its ancestors
        boolean foundPrecedingConsumingExpression = false;
        Expression parent1 = call;
        while (parent1 != null) {
            Expression grandparent = parent1.getParentExpression();
            // Under strict rules only instruction levels are checked for preceding siblings;
            // otherwise every ancestor level is checked.
            if (parent1.isInstruction() || !strict) {
                LOOP:
                {
                    if (grandparent != null) {
                        // Only siblings before parent1 count. The loop stops at parent1 itself, so
                        // later siblings are never examined.
                        for (Operand sib : grandparent.operands()) {
                            if (sib.getChildExpression() == parent1) {
                                break LOOP;
                            }
                            PostureAndSweep pas = getStreamability(sib.getChildExpression(), contextInfo, reasons);
                            if (pas.getSweep() == Sweep.CONSUMING) {
                                foundPrecedingConsumingExpression = true;
                                break LOOP;
                            }
                        }
                    }
                }
                if (foundPrecedingConsumingExpression) {
                    break;
                }
            }
            parent1 = grandparent;
        }
        if (!foundPrecedingConsumingExpression) {
            if (reasons != null) {
                reasons.add("A call to accumulator-after() is consuming when there are no preceding consuming instructions");
            }
            // If no earlier sibling consumes the subtree, the call itself must read to the end of
            // the context node to reach its after state.
            return Sweep.CONSUMING;
        }
        return Sweep.MOTIONLESS;

    }


    /**
     * Return the wider of two sweeps
     *
     * @param a one sweep
     * @param b the other sweep
     * @return the wider of the two sweeps
     */
    public static Sweep wider(Sweep a, Sweep b) {
        switch (a) {
            case FREE_RANGING:
                return a;
            case CONSUMING:
                // Sweeps are ordered MOTIONLESS < CONSUMING < FREE_RANGING. For example,
                // wider(CONSUMING, MOTIONLESS) gives CONSUMING.
                return b == Sweep.FREE_RANGING ? b : a;
            case MOTIONLESS:
                return b;
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * Ask whether a posture is incremental (STRIDING or CRAWLING)
     *
     * @param posture the posture to be tested
     * @return true if the posture is either Striding or Crawling.
     */
    public static boolean isIncrementalPosture(Posture posture) {
        return posture == Posture.STRIDING || posture == Posture.CRAWLING;
    }


    /**
     * Compute The combined posture given a set of individual postures. This is logically equal to the union of the
     * postures, but a few special rules are used
     *
     * @param postures the set of individual postures
     * @return the combined posture
     */
    public static Posture combinedPosture(Set<Posture> postures) {
        if (postures.contains(Posture.ROAMING)) {
            return Posture.ROAMING;
        }
        if (postures.isEmpty()) {
            return Posture.GROUNDED;
        }
        // For example, {GROUNDED, CRAWLING} gives CRAWLING, {CLIMBING, STRIDING} gives ROAMING,
        // and {GROUNDED, CLIMBING} gives CLIMBING.
        if (postures.contains(Posture.GROUNDED) && postures.size() == 1) {
            return Posture.GROUNDED;
        }
        if (postures.contains(Posture.CLIMBING)) {
            if (postures.size() == 1) {
                return Posture.CLIMBING;
            }
            if (postures.size() == 2 && postures.contains(Posture.GROUNDED)) {
                return Posture.CLIMBING;
            }
        }
        if (postures.contains(Posture.STRIDING)) {
            if (postures.size() == 1) {
                return Posture.STRIDING;
            }
            if (postures.size() == 2 && postures.contains(Posture.GROUNDED)) {
                return Posture.STRIDING;
            }
        }
        // Crawling absorbs any mix of grounded, striding and crawling. Only climbing cannot be
        // merged with it.
        if (postures.contains(Posture.CRAWLING) && !postures.contains(Posture.CLIMBING)) {
            return Posture.CRAWLING;
        }

        return Posture.ROAMING;
    }


}
