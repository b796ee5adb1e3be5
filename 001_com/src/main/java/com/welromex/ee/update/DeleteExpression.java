/*
 * Represents an updating delete expression over a sequence of target nodes. Type checking first
 * checks the children and then requires the target to be a sequence of nodes, using XUTY0007 as
 * the error code. At run time the elaborator pulls the targets and, for each node, queues a
 * DeleteAction on the pending update list. A node in an immutable tree raises SXUP0081, and a node
 * with no parent is skipped. The nodes are removed only later, when the list is applied.
 */
package com.welromex.ee.update;

import java.util.function.Supplier;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.UpdateElaborator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.parser.RoleDiagnostic;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * This class implements an expression to delete a set of subtrees
 */
public class DeleteExpression extends BasicUpdatingExpression {

    private final Operand operand;

    public DeleteExpression(Expression target) {
        operand = new Operand(this, target, OperandRole.INSPECT);
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(operand);
    }

    public Expression getTargetExp() {
        return operand.getChildExpression();
    }

    public void setTargetExp(Expression targetExp) {
        operand.setChildExpression(targetExp);
    }



    @Override
    public Expression typeCheck(/*@NotNull*/ExpressionVisitor visitor, ContextItemStaticInfo contextInfo)
            throws XPathException {

        // The children are checked first, so the static type check below works on the
        // already-checked target.
        typeCheckChildren(visitor, contextInfo);

        Supplier<RoleDiagnostic> roleSupplier = () -> {
            // role kind 10: updating expression
            RoleDiagnostic role =
                    new RoleDiagnostic(10, "delete", 0);
            role.setErrorCode("XUTY0007");
            return role;
        };

        // The result of the static check replaces the target, so any conversion the type checker
        // adds stays in the tree.
        setTargetExp(visitor.getConfiguration().getTypeChecker(false).staticTypeCheck(
                getTargetExp(), SequenceType.NODE_SEQUENCE, roleSupplier, visitor));
        return this;
    }
    

    /*@NotNull*/
    @Override
    public Expression copy(/*@NotNull*/ RebindingMap rebindings) {
        // The copy gets its own operand around the copied target and keeps this expression's
        // location.
        DeleteExpression d2 = new DeleteExpression(getTargetExp().copy(rebindings));
        ExpressionTool.copyLocationInfo(this, d2);
        return d2;
    }

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("delete", this);
        getTargetExp().export(out);
        out.endElement();
    }

    /*@NotNull*/
    @Override
    public String getExpressionName() {
        return "delete";
    }

    @Override
    public Elaborator getElaborator() {
        return new DeleteExpressionElaborator();
    }

    private static class DeleteExpressionElaborator extends UpdateElaborator {

        @Override
        public UpdateEvaluator elaborateForUpdate() {
            final DeleteExpression expr = (DeleteExpression) getExpression();
            // The target's pull evaluator is built once when elaborating and is then reused by
            // each call of the returned evaluator.
            final PullEvaluator targetPull = expr.getTargetExp().makeElaborator().elaborateForPull();

            return (context, pul) -> {

                try {
                    SequenceIterator iter = targetPull.iterate(context);
                    NodeInfo node;
                    while ((node = (NodeInfo) iter.next()) != null) {
                        // The check is made node by node as actions are queued, so if the second
                        // target is immutable, the first target's DeleteAction is already on the
                        // list when SXUP0081 is thrown.
                        if (!node.getTreeInfo().isMutable()) {
                            throw new XPathException("Node to be deleted is not an updatable node", "SXUP0081")
                                    .withLocation(expr.getLocation());
                        }
                        // A document node or a detached node has no parent; such targets are
                        // passed over without an error and without a queued action.
                        if (node.getParent() == null) {
                            // it's a parentless node, we can't delete it
                            continue;
                        }
                        try {
                            // The list must be a PendingUpdateListImpl for the cast below to
                            // succeed. An XPathException raised while queuing is rethrown through
                            // maybeWithLocation and maybeWithContext with this expression's
                            // location and the dynamic context.
                            DeleteAction action = new DeleteAction(node);
                            action.setOriginator(expr);
                            ((PendingUpdateListImpl) pul).add(action);
                        } catch (XPathException e) {
                            throw e.maybeWithLocation(expr.getLocation()).maybeWithContext(context);
                        }
                    }
                } catch (UncheckedXPathException e) {
                    // An UncheckedXPathException raised while iterating the targets is unwrapped,
                    // and its checked XPathException is thrown in its place.
                    throw e.getXPathException();
                }
            };
        }
    }
}
