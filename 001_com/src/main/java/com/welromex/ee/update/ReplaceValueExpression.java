/*
 * Implements the XQuery Update "replace value of node" expression. Type checking rewrites the
 * replacement into a text-node constructor over its stringified value, and requires the target to
 * be exactly one node. At run time the replacement string is evaluated first and then checked
 * against the target's node kind. The string is then wrapped in a ReplaceValueAction that is added
 * to the pending update list. Processing instructions and comments have content rules, and
 * namespace and document targets are refused.
 */
package com.welromex.ee.update;

import java.util.function.Supplier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.instruct.ValueOf;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.expr.parser.TypeChecker;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

public class ReplaceValueExpression extends BasicUpdatingExpression {

    private final Operand targetOp;
    private final Operand replacementOp;

    /**
     * Create a replace value expression (XQuery Update)
     *
     * @param target      the node whose value is to be replaced
     * @param replacement the replacement value
     */

    public ReplaceValueExpression(Expression target, Expression replacement) {
        // The replacement role says single atomic, while the type check still turns the
        // replacement into one text node.
        targetOp = new Operand(this, target, OperandRole.INSPECT);
        replacementOp = new Operand(this, replacement, OperandRole.SINGLE_ATOMIC);
    }

    /**
     * Get the target expression (the node whose value is to be replaced)
     * @return the target expression
     */

    public Expression getTargetExp() {
        return targetOp.getChildExpression();
    }

    /**
     * Set the target expression (the node whose value is to be replaced)
     * @param targetExpression the target expression
     */

    public void setTargetExp(Expression targetExpression) {
        targetOp.setChildExpression(targetExpression);
    }

    /**
     * Get the replacement expression (the new value)
     * @return the replacement expression
     */

    public Expression getReplacementExp() {
        return replacementOp.getChildExpression();
    }

    /**
     * Set the replacement expression (the new value)
     * @param replacement the replacement expression
     */

    public void setReplacementExp(Expression replacement) {
        replacementOp.setChildExpression(replacement);
    }

    /**
     * Iterate over the operands
     */
    @Override
    public Iterable<Operand> operands() {
        return operandList(targetOp, replacementOp);
    }

    /**
     * Type-check the expression
     */

    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // Children are checked before the replacement is rewritten, so stringify sees their
        // refined types.
        typeCheckChildren(visitor, contextInfo);

        Expression original = getReplacementExp();
        // Whatever the replacement yields is turned into a string expression, so later code only
        // ever handles a string value.
        setReplacementExp(XQueryParser.stringify(original, true, visitor.getStaticContext()));
        // Turn the stringified replacement into a text node
        Expression stringified = getReplacementExp();
        // The string expression is wrapped in a text-node constructor, whose string value the
        // evaluator reads back.
        setReplacementExp(new ValueOf(stringified, false, true));

        TypeChecker tc = visitor.getConfiguration().getTypeChecker(false);

        final Supplier<RoleDiagnostic> targetNonEmptyRole = () -> {
            RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
            role.setErrorCode("XUDY0027");
            return role;
        };
        // Non-emptiness is checked before the single-node check because OPTIONAL_NODE would let an
        // empty target through: empty gives XUDY0027, and several nodes or a non-node give
        // XUTY0008.
        setTargetExp(tc.staticTypeCheck(getTargetExp(),
                SequenceType.NON_EMPTY_SEQUENCE,
                targetNonEmptyRole, visitor));

        final Supplier<RoleDiagnostic> targetNodeRole = () -> {
            RoleDiagnostic role = new RoleDiagnostic(10, "replace", 0);
            role.setErrorCode("XUTY0008");
            return role;
        };
        setTargetExp(tc.staticTypeCheck(getTargetExp(),
                SequenceType.OPTIONAL_NODE,
                targetNodeRole, visitor));

        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings variables that need to be re-bound in the copy
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The copy takes the replacement as it currently stands, including any stringify and
        // text-node wrapping already applied by typeCheck.
        Expression replacement = getReplacementExp();
        ReplaceValueExpression exp = new ReplaceValueExpression(
                getTargetExp().copy(rebindings),
                replacement.copy(rebindings));
        ExpressionTool.copyLocationInfo(this, exp);
        return exp;
    }

    /**
     * Export this expression to an expression presenter
     *
     * @param out the destination of the export
     */

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("replaceValue", this);
        getTargetExp().export(out);
        Expression replacement = getReplacementExp();
        replacement.export(out);
        out.endElement();
    }

    @Override
    public String getExpressionName() {
        return "replaceValue";
    }

    @Override
    public Elaborator getElaborator() {
        return new ReplaceValueExpressionElaborator();
    }

    private static class ReplaceValueExpressionElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            final ReplaceValueExpression expr = (ReplaceValueExpression) getExpression();
            final ItemEvaluator targetEval = expr.getTargetExp().makeElaborator().elaborateForItem();
            final ItemEvaluator replacementEval = expr.getReplacementExp().makeElaborator().elaborateForItem();

            return (XPathContext context, PendingUpdateList pul) -> {
                // The replacement is evaluated before the target. A null result, for example from
                // an empty sequence, becomes the empty string.
                Item newText = replacementEval.eval(context);
                String newString = newText == null ? "" : newText.getStringValue();

                NodeInfo targetNode = (NodeInfo) targetEval.eval(context);
                // A node of an immutable tree fails with SXUP0081 before its kind is examined.
                if (!targetNode.getTreeInfo().isMutable()) {
                    throw new XPathException("Target of replace value expression is not updatable", "SXUP0081");
                }
                XPathException err = null;
                // Elements, attributes and text nodes match no case and pass with no content
                // check; only the listed kinds can set err.
                switch (targetNode.getNodeKind()) {
                    case Type.PROCESSING_INSTRUCTION:
                        // For example, a replacement of "a?>b" would end the instruction early and
                        // is refused.
                        if (newString.contains("?>")) {
                            err = new XPathException("Replacement processing instruction value cannot contain '?>'", "XQDY0026");
                        }
                        break;
                    case Type.COMMENT:
                        // The value "a--b" fails the first test and "ab-" fails the second; both
                        // report XQDY0072.
                        if (newString.contains("--")) {
                            err = new XPathException("Replacement comment value cannot contain two adjacent hyphens", "XQDY0072");
                        } else if (newString.endsWith("-")) {
                            err = new XPathException("Replacement comment value cannot end with a hyphen", "XQDY0072");
                        }
                        break;
                    case Type.NAMESPACE:
                        err = new XPathException("Cannot replace the value of a namespace node", "XUTY0008");
                        break;
                    case Type.DOCUMENT:
                        err = new XPathException("Cannot replace the value of a document node", "XUTY0008");
                        break;
                }
                // Errors are collected in one place so each gets the expression location and the
                // dynamic context before it is thrown.
                if (err != null) {
                    throw err.withLocation(expr.getLocation()).withXPathContext(context);
                }
                
                // The action needs a MutableNodeInfo; a mutable tree whose node does not implement
                // that interface still fails here.
                if (!(targetNode instanceof MutableNodeInfo)) {
                    throw new XPathException("Target node of replace value expression is not updatable", "SXUP0081")
                            .withLocation(expr.getLocation());
                }

                try {
                    // StringView.tidy converts the Java string into the UnicodeString form the
                    // action stores and later writes into the node.
                    ReplaceValueAction action = new ReplaceValueAction(StringView.tidy(newString), (MutableNodeInfo) targetNode);
                    action.setOriginator(expr);
                    ((PendingUpdateListImpl) pul).add(action);
                } catch (XPathException e) {
                    throw e.maybeWithLocation(expr.getLocation()).maybeWithContext(context);
                }

            };
        }

    }
}
