package com.welromex.ee.optim;

import com.welromex.ee.stream.PostureAndSweep;
import com.welromex.ee.stream.StreamInstr;
import com.welromex.ee.stream.Streamability;
import com.welromex.xsltextn.instruct.DoInstr;

import java.util.IdentityHashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GlobalVariableReference;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.TryCatch;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.instruct.SlotManager;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;

/**
 * Locates expressions that are costly but do not depend on the run-time context, and extracts
 * them to generated global variables
 */
public class GlobalExtractor {

    /**
     * Root of the tree being rewritten; processTree may return a reference in its place if the
     * whole root is promoted.
     */
    private final Expression root;
    private final GlobalVariableManager globalVariableManager;
    private final ExpressionVisitor visitor;
    /**
     * Keyed on identity because distinct but structurally equal subtrees must be labelled
     * separately. "this" means the node stays but its operands are visited; "all" means the node
     * and everything below it stay; no entry means the node is extracted.
     */
    private final IdentityHashMap<Expression, String> ineligibles = new IdentityHashMap<>();
    private final boolean tracing;

    /**
     * A subtree whose most expensive node costs less than this is left in place, as a global would
     * cost more than evaluating it inline.
     */
    public static final int COST_THRESHOLD = 3;

    public GlobalExtractor(Expression root, GlobalVariableManager globalVariableManager, ExpressionVisitor visitor) {
        this.root = root;
        this.globalVariableManager = globalVariableManager;
        this.visitor = visitor;
        tracing = visitor.getConfiguration().getBooleanProperty(Feature.TRACE_OPTIMIZER_DECISIONS);
    }

    public Expression extractGlobals() throws XPathException {
        // All labels must be settled before processTree starts, because processTree replaces
        // operands as it goes.
        markIneligibleExpressions(root, visitor.isOptimizeForStreaming());
        return processTree(root);
    }

    /**
     * Mark expressions that are not eligible to be extracted.
     *
     * @param expr the expression to be examined
     * @param forStreaming true if the code is to be used for streaming
     * @return the estimated cost of the expression
     */
    private double markIneligibleExpressions(Expression expr, boolean forStreaming) {
        // Returns 100 without visiting operands, so the whole subtree stays in place and the high
        // cost keeps the enclosing expression from being labelled "all" by the cost test.
        if (expr instanceof LetExpression && ((LetExpression) expr).isNeedsLazyEvaluation()) {
            markSubtreeIneligible(expr);
            return 100;
        } else if (expr instanceof DoInstr) {
            // Don't promote any subexpressions of an instruction with side effects
            markSubtreeIneligible(expr);
        } else if (expr.isLiftable(forStreaming) && !(expr instanceof StreamInstr)) {
            // See if this expression is constant enough to be worth extracting
            // (0x400: dependency on the run-time environment is permitted)
            if ((expr.getDependencies() & ~0x400) != 0) {
                // We can't extract expressions if they depend on things that will change at run-time
                ineligibles.put(expr, "this");
            } else if (expr instanceof TryCatch) {
                // Don't extract code from try-catch expressions
                markSubtreeIneligible(expr);
                // Operands are not visited; 100 keeps the caller from being labelled "all" on cost
                // grounds.
                return 100;
            }
        } else {
            // we can't extract anything from this expression because it's not liftable (maybe 1/x), or it's
            // streamable (and we want it to *stay* streamable = e.g. copy-of($doc))
            markAncestorsIneligible(expr);
        }

        // Cost is the maximum over the subtree, not the sum. For example, a node costing 1 with an
        // operand costing 5 yields 5 and passes the threshold; a node costing 1 with operands
        // costing 1 and 2 yields 2 and is labelled "all".
        double cost = expr.getCost();
        for (Operand o : expr.operands()) {
            double subcost = markIneligibleExpressions(o.getChildExpression(), forStreaming);
            if (subcost > cost) {
                cost = subcost;
            }
        }
        // Overwrites any "this" label; a cheap subtree is never entered by processTree.
        if (cost < COST_THRESHOLD) {
            markSubtreeIneligible(expr);
        }
        return cost;
    }

    /**
     * For an expression that is not liftable, mark it and its ancestor expressions
     * as not eligible to be lifted.
     *
     * @param expr if this expression is not to be lifted, its ancestors are also marked as not liftable
     */
    private void markAncestorsIneligible(Expression expr) {
        // Walks up to the root. Existing labels are kept, so an ancestor already labelled "all" is
        // not downgraded to "this".
        Expression parent = expr;
        while (parent != null) {
            if (ineligibles.get(parent) == null) {
                ineligibles.put(parent, "this");
            }
            parent = parent.getParentExpression();
        }
    }

    /**
     * Mark a subtree as ineligible.
     *
     * @param expr the root of the subtree that is not to be extracted, nor its descendants
     */
    private void markSubtreeIneligible(Expression expr) {
        ineligibles.put(expr, "all");
    }

    /**
     * Process a subtree, extracting the parts that are eligible for extraction.
     *
     * @param expr the expression to be processed
     * @return the expression to be used in its place
     * @throws XPathException if a static error occurs
     */
    private Expression processTree(Expression expr) throws XPathException {
        // Only "this" and "all" are ever stored, so the exception branch is unreachable while that
        // holds.
        String label = ineligibles.get(expr);
        if (label == null) {
            // extract this expression to a new global variable
            return promoteToGlobal(expr);
        } else if (label.equals("all")) {
            return expr;
        } else if (label.equals("this")) {
            for (Operand o : expr.operands()) {
                // Operands are replaced in place, so a promoted child becomes a variable reference
                // inside the retained parent.
                o.setChildExpression(processTree(o.getChildExpression()));
            }
            return expr;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Promote an expression to a global variable, replacing it by a reference to that variable
     *
     * @param expr the expression to be promoted to a global variable
     * @return a reference to the global variable that will now return the value of the expression
     * @throws XPathException
     */
    private Expression promoteToGlobal(Expression expr) throws XPathException {
        // An equivalent expression already promoted elsewhere shares that variable instead of
        // creating a duplicate.
        GlobalVariable v = globalVariableManager.getEquivalentVariable(expr);
        if (v != null) {
            GlobalVariableReference varRef = new GlobalVariableReference(v);
            SequenceType type = SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality());
            // 0x800000: no nodes newly created
            varRef.setStaticType(type, null, expr.getSpecialProperties() | 0x800000);
            varRef.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
            return varRef;
        }
        RetainedStaticContext rsc = expr.getRetainedStaticContext();
        GlobalVariable gvd = new GlobalVariable();
        gvd.setPackageData(rsc.getPackageData());
        gvd.setSystemId(expr.getLocation().getSystemId());
        gvd.setLineNumber(expr.getLocation().getLineNumber());
        gvd.setColumnNumber(expr.getLocation().getColumnNumber());
        gvd.setRequiredType(SequenceType.makeSequenceType(expr.getItemType(), expr.getCardinality()));
        gvd.setBody(expr);
        expr.setRetainedStaticContext(rsc);
        // make up a name for the variable
        StructuredQName varName = new StructuredQName("vv", NamespaceUri.SAXON_GENERATED_VARIABLE, "gg" + gvd.hashCode());
        gvd.setVariableQName(varName);
        globalVariableManager.addGlobalVariable(gvd);
        GlobalVariableReference ref = new GlobalVariableReference(gvd);
        // The value is computed once outside any stream, so the reference neither consumes nor
        // moves over streamed input.
        Streamability.setPostureAndSweep(ref, PostureAndSweep.GROUNDED_AND_MOTIONLESS);
        ref.setRetainedStaticContext(visitor.getStaticContext().makeRetainedStaticContext());
        gvd.registerReference(ref);

        // Type checking comes before slot allocation so that slots are assigned to the checked
        // body.
        gvd.typeCheck(visitor);
        SlotManager localSlotManager = visitor.getConfiguration().makeSlotManager();
        // The body now runs outside its original stack frame, so its local variables get slots
        // numbered from 0 in a fresh slot manager. The manager is attached only if at least one
        // slot was used.
        int slots = ExpressionTool.allocateSlots(expr, 0, localSlotManager);
        if (slots > 0) {
            gvd.setContainsLocals(localSlotManager);
        }
        gvd.init(expr, varName);

        if (tracing) {
            Logger err = visitor.getConfiguration().getLogger();
            err.info("OPT : At line " + expr.getLocation().getLineNumber() +
                             " of " + expr.getLocation().getSystemId());
            err.info("OPT : Extracted global variable " + varName.getDisplayName() +
                             " := " + expr.toString());
        }
        return ref;
    }

}
