package com.welromex.ee.trans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.rules.Rule;
import net.sf.saxon.trans.rules.RuleTarget;

/**
 * A RuleEE is an object that associates a pattern with an action. The action is
 * represented by a {@link RuleTarget} object. This object is typically a wrapper around a procedure,
 * for example a wrapper around a {@link net.sf.saxon.expr.instruct.TemplateRule} comprising the executable
 * body of an xsl:template rule.
 *
 * <p>In the EE version, a list of preconditions (another form of patterns) may be attached.
 * These must be satisfied for the rules to fire.</p>
 */

public class RuleEE extends Rule {

    /**
     * The shared immutable empty list avoids an allocation for rules with no preconditions;
     * addPrecondition replaces it before the first add.
     */
    private List<Precondition> preconditions = Collections.emptyList();

    /**
     * Create a Rule object.
     *
     * @param pattern  The pattern for this rule
     * @param action   The action of this rule
     * @param prec     The import precedence for this rule
     * @param min      the minimum import precedence
     * @param priority The priority of this rule
     * @param position Unique number reflecting the rule's position in declaration order
     * @param part     used to distinguish multiple patterns in the same template rule
     */

    public RuleEE(Pattern pattern, RuleTarget action, int prec, int min, double priority, int position, int part) {
        super(pattern, action, prec, min, priority, position, part);
    }


    /**
     * Get the precondition attached to this rule
     * @return the list of preconditions. Should never be null, but may be empty
     */

    public List<Precondition> getPreconditions() {
        return preconditions;
    }

    /**
     * Add a precondition to this rule. If there are no preconditions so far, this precondition becomes
     * the only one; otherwise it is added to the list.
     * @param precondition the precondition to be added
     */

    public void addPrecondition(Precondition precondition) {
        // The empty list must be replaced before adding, because Collections.emptyList is
        // immutable and add would throw.
        if (preconditions.isEmpty()) {
            preconditions = new ArrayList<Precondition>();
        }
        preconditions.add(precondition);
    }


    /**
     * Check the preconditions for this pattern
     * @param state holds state information in the running transformation
     * @return true if all the preconditions are satisfied
     * @throws XPathException if evaluation fails
     */

    public boolean checkPreconditions(PreconditionMatcher state) throws XPathException {
        // Stops at the first failed precondition, so later preconditions are not evaluated or
        // cached for this node.
        for (Precondition p : preconditions) {
            if (!p.isSatisfied(state)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void exportOtherProperties(ExpressionPresenter presenter) throws XPathException {
        // no action: no other properties
    }
}
