// Stand-in for the engine's rule.
package net.sf.saxon.trans.rules;

import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

public class Rule {
    private final Pattern pattern;
    private final RuleTarget action;
    private final int precedence;
    private final int minImportPrecedence;
    private final double priority;
    private final int sequence;
    private final int part;
    private Rule next;

    public Rule(Pattern pattern, RuleTarget action, int precedence, int minImportPrecedence, double priority, int sequence, int part) {
        this.pattern = pattern;
        this.action = action;
        this.precedence = precedence;
        this.minImportPrecedence = minImportPrecedence;
        this.priority = priority;
        this.sequence = sequence;
        this.part = part;
    }

    public Pattern getPattern() {
        return pattern;
    }

    public RuleTarget getAction() {
        return action;
    }

    public int getPrecedence() {
        return precedence;
    }

    public Rule getNext() {
        return next;
    }

    public void setNext(Rule next) {
        this.next = next;
    }

    public void exportOtherProperties(ExpressionPresenter presenter) throws XPathException {
    }

    public int getMinImportPrecedence() {
        return minImportPrecedence;
    }
}
