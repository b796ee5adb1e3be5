// Stand-in for the engine's source document.
package net.sf.saxon.expr.instruct;

import java.util.Set;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.accum.Accumulator;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.om.SpaceStrippingRule;
import net.sf.saxon.trans.XPathException;

public class SourceDocument extends Instruction {

    protected Operand hrefOp;
    protected Operand bodyOp;
    protected ParseOptions parseOptions;
    protected Set<? extends Accumulator> accumulators;

    public SourceDocument(Expression hrefExp, Expression body, ParseOptions options) {
        this.hrefOp = new Operand(this, hrefExp, OperandRole.SINGLE_ATOMIC);
        this.bodyOp = new Operand(this, body, OperandRole.SAME_FOCUS_ACTION);
        this.parseOptions = options;
    }

    public Expression getHref() {
        return hrefOp.getChildExpression();
    }

    public Expression getBody() {
        return bodyOp.getChildExpression();
    }

    public void setSpaceStrippingRule(SpaceStrippingRule rule) {
        parseOptions = parseOptions.withSpaceStrippingRule(rule);
    }

    public void setUsedAccumulators(Set<? extends Accumulator> accumulators) {
        this.accumulators = accumulators;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(hrefOp, bodyOp);
    }

    public boolean mayCreateNewNodes() {
        return true;
    }

    public String getExportTag() {
        return "sourceDoc";
    }

    public void push(Outputter output, XPathContext context) throws XPathException {
        // Always throws in this stub, whereas Saxon loads the document named by the href and
        // evaluates the body against it.
        throw new UnsupportedOperationException("SourceDocument.push");
    }
}
