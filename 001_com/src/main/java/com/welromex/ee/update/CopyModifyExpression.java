package com.welromex.ee.update;

import java.util.HashSet;
import java.util.Set;

import net.sf.saxon.event.Outputter;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.ItemEvaluator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.PushElaborator;
import net.sf.saxon.expr.elab.PushEvaluator;
import net.sf.saxon.expr.instruct.TailCall;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * An expression of the form "copy $x in X modify U return R", with optional validation
 * of the modified copy.
 */
public class CopyModifyExpression extends Expression {

    /*@NotNull*/ private final Operand updateOp;
    /*@NotNull*/ private final Operand returnOp;
    /*@NotNull*/  private final Operand copyBindingsOp;
    /**
     * Passed to the pending update list when the updates are applied, and shown in export output.
     */
    private final int validationMode;

    public CopyModifyExpression(/*@NotNull*/ Expression updateExp, /*@NotNull*/ Expression returnExp, int validationMode) {
        updateOp = new Operand(this, updateExp, OperandRole.SINGLE_ATOMIC);
        returnOp = new Operand(this, returnExp, OperandRole.SAME_FOCUS_ACTION);
        copyBindingsOp = new Operand(this, returnExp, OperandRole.SINGLE_ATOMIC);
        this.validationMode = validationMode;
    }

    /*@NotNull*/
    @Override
    public Iterable<Operand> operands() {
        return operandList(updateOp, returnOp, copyBindingsOp);
    }

    /*@NotNull*/
    public Expression getUpdateExp() {
        return updateOp.getChildExpression();
    }

    public void setUpdateExp(/*@NotNull*/ Expression updateExp) {
        updateOp.setChildExpression(updateExp);
    }

    /*@NotNull*/
    public Expression getReturnExp() {
        return returnOp.getChildExpression();
    }

    public void setReturnExp(Expression returnExp) {
        returnOp.setChildExpression(returnExp);
    }
    
    /*@NotNull*/ 
    public Expression getCopyBindings() {
        return copyBindingsOp.getChildExpression(); 
    }

    public void setCopyBindings(Expression copyBindings) {
        copyBindingsOp.setChildExpression(copyBindings);
    }

    /**
     * Get the static cardinality of this expression
     */

    @Override
    protected int computeCardinality() {
        // Cardinality and item type come from the return clause alone; the copy and modify clauses
        // contribute no items to the result.
        return getReturnExp().getCardinality();
    }

    /**
     * Get the static item type of this expression
     *
     * @return the static item type
     */

    /*@NotNull*/
    @Override
    public ItemType getItemType() {
        return getReturnExp().getItemType();
    }

    /**
     * It's not updating...
     */

    @Override
    public boolean isUpdatingExpression() {
        // This reports false even though the modify clause is updating, because the updates are
        // applied to the copies within this expression. That lets it appear where updating
        // expressions are not allowed.
        return false;
    }

    /**
     * Get a name identifying the kind of expression, in terms meaningful to a user.
     *
     * @return a name identifying the kind of expression, in terms meaningful to a user.
     *         The name will always be in the form of a lexical XML QName, and should match the name used
     *         in explain output displaying the expression.
     */

    /*@NotNull*/
    @Override
    public String getExpressionName() {
        return "copy-modify";
    }

    @Override
    public void checkForUpdatingSubexpressions() throws XPathException {
        // The modify clause is checked before the return clause, so an invalid modify clause is
        // reported first.
        if (ExpressionTool.isNotAllowedInUpdatingContext(getUpdateExp())) {
            throw new XPathException("Expression in modify clause must be an updating expression (or () or error())",
                    "XUST0002");
        }
        if (getReturnExp().isUpdatingExpression()) {
            throw new XPathException("Expression in return clause must not be an updating expression",
                    "XUST0001");
        }
    }

    /*@NotNull*/
    @Override
    public Expression copy(/*@NotNull*/ RebindingMap rebindings) {
        // The constructor does not take the copy bindings, so they are copied and set separately
        // below.
        CopyModifyExpression exp = new CopyModifyExpression(
                getUpdateExp().copy(rebindings),
                getReturnExp().copy(rebindings), validationMode);
        ExpressionTool.copyLocationInfo(this, exp);
        // The same rebinding map is used as for the update and return clauses, so variable
        // references in all three stay consistent.
        exp.setCopyBindings(getCopyBindings().copy(rebindings));
        return exp;
    }

    @Override
    public int getImplementationMethod() {
        return 7;
    }

    /**
     * Export this expression to an ExpressionPresenter.
     */

    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("copyModify", this);
        out.emitAttribute("val", Validation.describe(validationMode));
        out.setChildRole("bindings");
        getCopyBindings().export(out);
        out.setChildRole("modify");
        getUpdateExp().export(out);
        out.setChildRole("return");
        getReturnExp().export(out);
        out.endElement();
    }


    /**
     * Get a SequenceIterator that iterates over the values of the result.
     *
     * @param c The context for the evaluation
     * @return a SequenceIterator that can be used to iterate over the result
     *         of the expression
     * @throws net.sf.saxon.trans.XPathException if a dynamic error occurs
     */

    /*@NotNull*/
    @Override
    public SequenceIterator iterate(/*@NotNull*/ XPathContext c) throws XPathException {
        // Every evaluation path builds a fresh elaborator, and every evaluator it yields applies
        // the updates before evaluating the return clause.
        return makeElaborator().elaborateForPull().iterate(c);
    }

    /**
     * Determine the item that results from evaluating the expression
     * @param c the XPath dynamic evaluation context
     * @return the item that results: in the case of this expression, the item produced
     * by evaluating the return expression
     */
    @Override
    public Item evaluateItem(XPathContext c) throws XPathException {
        return makeElaborator().elaborateForItem().eval(c);
    }

    /**
     * Process the expression to produce a sequence of events written to the current Outputter,
     * without actually building a tree
     *
     * @param output the Outputter to which events should be written
     * @param context The evaluation context
     */

    @Override
    public void process(Outputter output, XPathContext context) throws XPathException {
        TailCall tc = makeElaborator().elaborateForPush().processLeavingTail(output, context);
        dispatchTailCall(tc);
    }

    private void doUpdates(XPathContext c) throws XPathException {
        // A fresh pending update list is created on each evaluation, so updates from one
        // evaluation never carry over into another.
        PendingUpdateList pul = c.getConfiguration().newPendingUpdateList();
        getUpdateExp().makeElaborator().elaborateForUpdate().registerUpdates(c, pul);
        // The updates are applied before the check below. If the check fails, the copied trees
        // have already been changed.
        pul.apply(c, validationMode);
        // Check that the updates were allowed by the semantics of copy/modify
        Set<NodeInfo> copiedNodes = new HashSet<NodeInfo>();
        SequenceTool.supply(getCopyBindings().iterate(c), node -> copiedNodes.add((NodeInfo) node));
        // Every tree affected by the updates must be among the copied nodes, compared through
        // HashSet equality. An empty update list always passes.
        if (!copiedNodes.containsAll(pul.getAffectedTrees())) {
            throw new XPathException("A node that was not created during the copy phase has been updated during the modify phase")
                    .withErrorCode("XUDY0014").withLocation(getLocation()).withXPathContext(c);
        }
    }

    /**
     * Get an Elaborator for this kind of expression.
     *
     * @return an appropriate Elaborator
     */
    @Override
    public Elaborator getElaborator() {
        return new CopyModifyExpressionElaborator();
    }

    private static class CopyModifyExpressionElaborator extends PushElaborator {

        @Override
        public PushEvaluator elaborateForPush() {
            final CopyModifyExpression expr = (CopyModifyExpression)getExpression();
            final PushEvaluator returnEval = expr.getReturnExp().makeElaborator().elaborateForPush();

            // doUpdates runs before the return evaluator, so the return clause sees the modified
            // copies.
            return (output, context) -> {
                expr.doUpdates(context);
                return returnEval.processLeavingTail(output, context);
            };
        }

        @Override
        public ItemEvaluator elaborateForItem() {
            final CopyModifyExpression expr = (CopyModifyExpression) getExpression();
            final ItemEvaluator returnEval = expr.getReturnExp().makeElaborator().elaborateForItem();
            return context -> {
                expr.doUpdates(context);
                return returnEval.eval(context);
            };
        }

        @Override
        public PullEvaluator elaborateForPull() {
            final CopyModifyExpression expr = (CopyModifyExpression) getExpression();
            final PullEvaluator returnEval = expr.getReturnExp().makeElaborator().elaborateForPull();
            // In pull mode the updates run when iterate() is called, not when items are later read
            // from the iterator.
            return context -> {
                expr.doUpdates(context);
                return returnEval.iterate(context);
            };
        }
    }

}
