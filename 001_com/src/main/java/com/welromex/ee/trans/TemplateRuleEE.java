package com.welromex.ee.trans;

import com.welromex.ee.stream.ComponentInversion;
import com.welromex.ee.stream.Posture;
import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.Streamability;

import java.util.List;

import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.UType;

/**
 * SaxonEE extensions of TemplateRule (the compiled form of an xsl:template declaration)
 */
public class TemplateRuleEE extends TemplateRule {

    /**
     * Records only what the stylesheet declared; whether the template actually meets the
     * streamability rules is decided separately by isActuallyStreamable.
     */
    private boolean declaredStreamable;
    /**
     * Non-null until initialize() has run it; cleared afterwards so later calls skip compilation.
     */
    private TemplateRuleInitializer initializer = null;
    /**
     * Built lazily by makeInversion and then cached for the life of this template rule.
     */
    private ComponentInversion inversion;

    /**
     * Create a TemplateRule object
     */

    public TemplateRuleEE() {
    }

    /**
     * Say whether this template is explicitly declared as streamable
     *
     * @param streamable true if the template is to be streamable
     */

    @Override
    public void setDeclaredStreamable(boolean streamable) {
        this.declaredStreamable = streamable;
    }

    /**
     * Say whether this template is explicitly declared as streamable (SaxonEE)
     *
     * @return true if the template was declared as streamable
     */

    @Override
    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    /**
     * Set the template rule initializer
     * @param initializer an object which performs lazy initialization of the template rule
     */

    public void setInitializer(TemplateRuleInitializer initializer) {
        this.initializer = initializer;
    }

    /**
     * Get the template rule initializer
     * @return the object which performs lazy initialization of the template rule
     */

    public TemplateRuleInitializer getInitializer() {
        return initializer;
    }

    @Override
    public void prepareInitializer(Compilation compilation, ComponentDeclaration decl) {
        // Only the first call creates an initializer, so repeated calls keep the first compilation
        // and declaration.
        if (getInitializer() == null) {
            setInitializer(new TemplateRuleInitializer(compilation, decl, this));
        }
    }

    /**
     * Synchronized so that two threads reaching an uninitialized template at the same time cannot
     * both run the initializer.
     */
    @Override
    public synchronized void initialize() throws XPathException {
        // Either the body is already compiled or there is an initializer that will compile it.
        assert(body != null || initializer != null);
        if (initializer != null) {
            initializer.init();
            // Reached only if init() returns normally. If it throws, the initializer is kept; the
            // next call finds its first-time flag cleared, returns without error, and leaves the
            // ErrorExpression body it installed.
            initializer = null;
        }
    }

    /**
     * Determine whether this template rule obeys the streamability rules
     * @param reasons if the template is not streamable, this list is populated with the reasons
     * @return true if the template is actually streamable.
     */

    public boolean isActuallyStreamable(List<String> reasons) {
        // The checks run in order and stop at the first failure, so at most one of these three
        // reasons is added.
        if (matchPattern == null) {
            // The reasons list is optional; makeInversion passes null because it needs only the
            // boolean.
            if (reasons != null) {
                reasons.add("There is no match pattern");
            }
            return false;
        } else if (!matchPattern.isMotionless()) {
            if (reasons != null) {
                reasons.add("The match pattern is not motionless");
            }
            return false;
        } else if (body == null) {
            if (reasons != null) {
                reasons.add("The template has no body");
            }
            return false;
        } else {
            // Create a suitable ContextItemStaticInfo so we can test streamability
            ContextItemStaticInfoEE info = (ContextItemStaticInfoEE)body.getConfiguration().makeContextItemStaticInfo(matchPattern.getItemType(), false);
            // If the pattern can match nodes, the context item is treated as a striding streamed
            // node; a pattern matching only non-node items gives a grounded context.
            if (matchPattern.getItemType().getUType().overlaps(UType.ANY_NODE)) {
                info.setContextPostureStriding();
            } else {
                info.setContextPostureGrounded();
            }
            PostureAndSweep s = Streamability.getStreamability(body, info, reasons);
            // Only a grounded result counts as streamable; any other posture means streamed nodes
            // could escape from the template.
            if (s.getPosture() == Posture.GROUNDED) {
                return true;
            } else {
                if (reasons != null) {
                    reasons.add("The result of the template rule can contain streamed nodes");
                }
                return false;
            }
        }
    }

    /**
     * Create the ComponentInversion for this template rule
     * @throws XPathException if analysis of the streamability of the template is not allowed in this
     * context
     */
    public void makeInversion() throws XPathException {
        if (inversion == null) {
            // The field is assigned only after invert() completes, so a failed inversion leaves it
            // null and the next call retries.
            ComponentInversion inv = new ComponentInversion(getBody());
            inv.setStackFrame(getStackFrameMap());
            // The inversion is told whether the streamability rules hold; no reasons are collected
            // here.
            inv.invert(isActuallyStreamable(null));
            inversion = inv;
        }
    }

    /**
     * Get the ComponentInversion for this template rule, making it if necessary
     * @return  the object describing the streamability analysis for this template rule
     * @throws XPathException if analysis of the streamability of the template is not allowed in this
     * context
     */

    public ComponentInversion getInversion() throws XPathException {
        if (inversion == null) {
            makeInversion();
        }
        return inversion;
    }


}
