// Stand-in for the engine's template rule.
package net.sf.saxon.expr.instruct;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.trans.Mode;
import net.sf.saxon.trans.XPathException;

public class TemplateRule implements net.sf.saxon.trans.rules.RuleTarget, net.sf.saxon.s9api.Location {
    protected Expression body;
    protected Pattern matchPattern;
    private Mode mode;
    private SlotManager stackFrameMap;
    private boolean declaredStreamable;

    public TemplateRule() {
    }

    public void setMatchPattern(Pattern pattern) {
        this.matchPattern = pattern;
    }

    public void setBody(Expression body) {
        this.body = body;
    }

    public Expression getBody() {
        return body;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setStackFrameMap(SlotManager map) {
        this.stackFrameMap = map;
    }

    public SlotManager getStackFrameMap() {
        return stackFrameMap;
    }

    public void setDeclaredStreamable(boolean streamable) {
        this.declaredStreamable = streamable;
    }

    public boolean isDeclaredStreamable() {
        return declaredStreamable;
    }

    public void prepareInitializer(Compilation compilation, ComponentDeclaration decl) {
    }

    public void initialize() throws XPathException {
    }

    public void apply(Outputter output, XPathContext context) throws XPathException {
        // Throws in this stub, whereas Saxon evaluates the body with the matched item as context.
        throw new UnsupportedOperationException("TemplateRule.apply");
    }

    /**
     * The three location getters return fixed null and -1 in this stub, whereas Saxon reports
     * where the rule was declared.
     */
    @Override
    public String getSystemId() {
        return null;
    }

    @Override
    public int getLineNumber() {
        return -1;
    }

    @Override
    public int getColumnNumber() {
        return -1;
    }
}
