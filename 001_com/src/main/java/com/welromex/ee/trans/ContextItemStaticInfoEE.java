package com.welromex.ee.trans;

import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.Streamability;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.instruct.Actor;
import net.sf.saxon.expr.instruct.AttributeSet;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.functions.AccumulatorFn;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ErrorType;
import net.sf.saxon.type.ItemType;

/**
 * Holds information about the context item in an XPath expression,
 * specifically its static type and its streamability (posture)
 */

public class ContextItemStaticInfoEE extends ContextItemStaticInfo {

    /**
     * UNKNOWN means no posture was given; getContextItemPosture then derives one each time it is
     * asked.
     */
    private Posture explicitPosture = Posture.UNKNOWN;
    private boolean strictStreamabilityRules;
    private Actor container;
    private AccumulatorFn.Phase accumulatorPhase = AccumulatorFn.Phase.UNSPECIFIED;

    /**
     * Create a ContextItemStaticInfoEE, containing information about the context item
     *
     * @param type         the statically-determined type of the context item
     * @param absentFocus  true if the context item may not be present, for example if the expression is
     *                     being evaluated in the context of stand-alone variable
     */

    public ContextItemStaticInfoEE(ItemType type, boolean absentFocus) {
        // Leaves the posture UNKNOWN so that it is derived on demand.
        super(type, absentFocus);
    }

    /**
     * Create a ContextItemStaticInfoEE, containing information about the context item
     *
     * @param type         the statically-determined type of the context item
     * @param absentFocus  true if the context item may not be present, for example if the expression is
     *                     being evaluated in the context of stand-alone variable
     * @param posture      the context item posture
     */

    public ContextItemStaticInfoEE(ItemType type, boolean absentFocus, Posture posture) {
        super(type, absentFocus);
        // Passing Posture.UNKNOWN here behaves like the two-argument constructor.
        explicitPosture = posture;
    }

    /**
     * Indicate that the context item will be striding (that is, it will successively take the values of each node in
     * a document, without skipping any nodes). This has no effect on the implementation of the expression: it merely
     * adjusts the analysis of streamability.
     */

    @Override
    public void setContextPostureStriding() {
        // Overwrites any earlier explicit posture; the last setter called wins.
        explicitPosture = Posture.STRIDING;
    }

    /**
     * Indicate that the context item will be grounded (that is, it will be the context node on which the expression
     * is evaluated, or an ancestor of that context node).
     * This has no effect on the implementation of the expression: it merely adjusts the analysis of streamability.
     */

    @Override
    public void setContextPostureGrounded() {
        explicitPosture = Posture.GROUNDED;
    }

    /**
     * Get the container instruction for this expression (if any). Typically this is an instruction such as the
     * {@code xsl:template} instruction in which the expression appears, and it is used to obtain information about the
     * context, for example the declared streamability.
     *
     * @return the instruction for which this expression supplies the body, or null if none.
     */

    public Actor getContainer() {
        return container;
    }

    /**
     * Set the container instruction for this expression (if any). Typically this is an instruction such as the
     * {@code xsl:template} instruction in which the expression appears, and it is used to obtain information about the
     * context, for example the declared streamability.
     *
     * @param container the instruction for which this expression supplies the body, or null if none.
     */

    public void setContainer(Actor container) {
        this.container = container;
    }

    /**
     * Get the context item posture. This returns information about the use made by the expression of the
     * context item, for example whether it is grounded, motionless, or striding.
     *
     * @return the context item posture
     */

    public Posture getContextItemPosture() {
        // Precedence: an explicit posture wins, then the posture of the context-setting
        // expression. After that, the declared streamability of an enclosing attribute set is
        // used, and anything else is roaming.
        if (explicitPosture == Posture.UNKNOWN) {
            Expression contextSetter = getContextSettingExpression();
            if (contextSetter != null) {
                return Streamability.getPosture(contextSetter);
            } else {
                Actor actor = getContainer();
                if (actor instanceof AttributeSet) {
                    // A declared-streamable attribute set is analysed as striding, a
                    // non-streamable one as roaming.
                    return ((AttributeSet) actor).isDeclaredStreamable() ? Posture.STRIDING : Posture.ROAMING;
                } else {
                    // Roaming is the fallback when nothing more is known about the context.
                    return Posture.ROAMING;
                }
            }
        } else {
            return explicitPosture;
        }
    }

    /**
     * Ask whether strict streaming rules apply.
     *
     * @return true if strict rules apply.
     */

    @Override
    public boolean isStrictStreamabilityRules() {
        return strictStreamabilityRules;
    }

    /**
     * Say whether strict streaming rules apply.
     *
     * @param strict set to true if strict rules apply.
     *
     */

    public void setStrictStreamabilityRules(boolean strict) {
        strictStreamabilityRules = strict;
    }

    /**
     * Indicate that the expression is evaluated in a particular phase
     * of streaming when it is part of the initial or final template rule
     * of a streamed accumulator.
     * @param phase the phase: before or after, or unspecified
     */

    public void setAccumulatorPhase(AccumulatorFn.Phase phase) {
        accumulatorPhase = phase;
    }

    /**
     * Ask what phase of streaming the expression is evaluated in if it
     * is part of the initial or final template rule
     * of a streamed accumulator.
     * (Applies only when streaming)
     * @return the phase: before or after, or unspecified
     */

    public AccumulatorFn.Phase getAccumulatorPhase() {
        return accumulatorPhase;
    }

    /**
     * Any item type, focus possibly absent, striding posture. This is a shared instance, so
     * calling a setter on it changes it for every holder.
     */
    public static final ContextItemStaticInfoEE DEFAULT = new ContextItemStaticInfoEE(AnyItemType.getInstance(), true, Posture.STRIDING);

    /**
     * Like DEFAULT, but typed with ErrorType, which no item matches, to express an absent context
     * item. Also shared, so the same caution about setters applies.
     */
    public static final ContextItemStaticInfoEE ABSENT = new ContextItemStaticInfoEE(ErrorType.getInstance(), true, Posture.STRIDING);

}
