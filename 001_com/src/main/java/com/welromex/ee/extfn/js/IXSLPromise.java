/*
 * Turns the ixsl:promise element into an instruction that holds three expressions.
 * prepareAttributes parses select, on-completion and on-failure, requiring only select, and
 * validate checks that the element is empty before type-checking them. compile rejects any target
 * edition other than JS3 and then builds a PromiseInstr. PromiseInstr keeps the expressions as
 * operands, exports them under a schedule element, and copies them along with its location.
 */
package com.welromex.ee.extfn.js;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.instruct.Instruction;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.style.ComponentDeclaration;
import net.sf.saxon.style.StyleElement;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * The ixsl:promise instruction
 */
public class IXSLPromise extends StyleElement {

    /**
     * Set in prepareAttributes; onCompletion and onFailure stay null when their attributes are
     * absent.
     */
    private Expression select;
    private Expression onCompletion;
    private Expression onFailure;

    @Override
    public boolean isInstruction() {
        return true;
    }

    @Override
    protected boolean mayContainSequenceConstructor() {
        return false;
    }

    @Override
    protected void prepareAttributes() {

        AttributeMap atts = attributes();

        // Attributes are matched by display name, so a name carrying a prefix does not match here
        // and goes to checkUnknownAttribute.
        for (AttributeInfo att : atts) {
            NodeName attName = att.getNodeName();
            String displayName = attName.getDisplayName();
            if (displayName.equals("select")) {
                String selectAtt = att.getValue();
                select = makeExpression(selectAtt, att);
            } else if (displayName.equals("on-completion")) {
                String completionAtt = att.getValue();
                onCompletion = makeExpression(completionAtt, att);
            } else if (displayName.equals("on-failure")) {
                String failureAtt = att.getValue();
                onFailure = makeExpression(failureAtt, att);
            } else {
                checkUnknownAttribute(attName);
            }
        }
        // select is the only required attribute; when it is missing, its absence is reported.
        if (select == null) {
            reportAbsence("select");
        }
    }

    @Override
    public void validate(ComponentDeclaration decl) throws XPathException {
        // The element may hold no content, since mayContainSequenceConstructor returns false.
        checkEmpty();
        select = typeCheck("select", select);
        onCompletion = typeCheck("on-completion", onCompletion);
        onFailure = typeCheck("on-failure", onFailure);
    }

    @Override
    public Expression compile(Compilation exec, ComponentDeclaration decl) throws XPathException {
        // The test calls equals on the constant, so a null target edition also leads to the error.
        if (!"JS3".equals(exec.getCompilerInfo().getTargetEdition())) {
            compileError("ixsl:promise is available only if the target edition is JS3");
        }
        return new PromiseInstr(select, onCompletion, onFailure);
    }

    /**
     * Instruction corresponding to an ixsl:promise element.
     */
    private static class PromiseInstr extends Instruction {
        /**
         * selectOp is always created; the other two stay null when the expression was absent, and
         * each getter below checks for that.
         */
        private final Operand selectOp;
        private Operand onCompletionOp;
        private Operand onFailureOp;

        public PromiseInstr(Expression select, Expression onCompletion, Expression onFailure) {
            // Each operand has this instruction as parent and the single atomic role.
            selectOp = new Operand(this, select, OperandRole.SINGLE_ATOMIC);
            if (onCompletion != null) {
                onCompletionOp = new Operand(this, onCompletion, OperandRole.SINGLE_ATOMIC);
            }
            if (onFailure != null) {
                onFailureOp = new Operand(this, onFailure, OperandRole.SINGLE_ATOMIC);
            }
        }

        public Expression getSelect() {
            return selectOp.getChildExpression();
        }

        public Expression getOnCompletion() {
            return onCompletionOp == null ? null :
                    onCompletionOp.getChildExpression();
        }

        public Expression getOnFailure() {
            return onFailureOp == null ? null :
                    onFailureOp.getChildExpression();
        }

        @Override
        public int getImplementationMethod() {
            return Expression.PROCESS_METHOD;
        }

        @Override
        public Iterable<Operand> operands() {
            // The sparse list form is used because the last two operands may be null.
            return operandSparseList(selectOp, onCompletionOp, onFailureOp);
        }

        @Override
        public String getExpressionName() {
            // The expression name and the export element are "schedule", while toString gives
            // "promise".
            return "schedule";
        }

        @Override
        public String toString() {
            return "promise";
        }

        @Override
        public void export(ExpressionPresenter out) throws XPathException {
            // select is written first, then each optional child only when it is present, each
            // preceded by its role.
            out.startElement("schedule", this);
            out.setChildRole("select");
            selectOp.getChildExpression().export(out);
            if (onCompletionOp != null) {
                out.setChildRole("on-completion");
                onCompletionOp.getChildExpression().export(out);
            }
            if (onFailureOp != null) {
                out.setChildRole("on-failure");
                onFailureOp.getChildExpression().export(out);
            }
            out.endElement();
        }

        @Override
        public Expression copy(RebindingMap rm) {
            // Copies each child expression with the same rebinding map, keeping null children
            // null, and gives the copy this instruction's location.
            PromiseInstr p2 = new PromiseInstr(
                    copy(getSelect(), rm),
                    copy(getOnCompletion(), rm),
                    copy(getOnFailure(), rm));
            ExpressionTool.copyLocationInfo(this, p2);
            return p2;
        }

        private Expression copy(Expression exp, RebindingMap rebindings) {
            return exp == null ? null : exp.copy(rebindings);
        }
    }

}
