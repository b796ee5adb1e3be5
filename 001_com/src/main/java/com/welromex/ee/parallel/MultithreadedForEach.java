package com.welromex.ee.parallel;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMinor;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullElaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.elab.StringEvaluator;
import net.sf.saxon.expr.elab.UpdateEvaluator;
import net.sf.saxon.expr.instruct.ForEach;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.om.FocusIterator;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * A for-each instruction in which the action is evaluated for the selected items
 * using multiple threads, the number of threads being given by the "threads" expression.
 */

public class MultithreadedForEach extends ForEach {

    /**
     * Create a for-each instruction which supports multithreaded evaluation.
     *
     * @param select the expression selecting the items to be processed
     * @param action the action to be performed for each selected item
     * @param containsTailCall ignored: tail calls are not supported in multithreaded evaluation
     * @param threads expression supplying the "threads" property
     */

    public MultithreadedForEach(Expression select, Expression action, boolean containsTailCall, Expression threads) {
        // The tail-call flag is always passed as false; the threads expression goes to the
        // superclass.
        super(select, action, false, threads);
    }

    /**
     * Test whether the instruction requires multithreading.
     *
     * @return always true
     */
    @Override
    public boolean isMultiThreaded(Configuration config) {
        return true;
    }

    /**
     * Optimize the instruction. This implementation extends the superclass by marking
     * any enclosing let variables that are used in the action as needing eager evaluation.
     */

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        // If the superclass returned a replacement, that replacement is returned without any let
        // variables being marked.
        Expression e2 = super.optimize(visitor, contextInfo);
        if (e2 != this) {
            return e2;
        }

        Expression parent = getParentExpression();
        // Every enclosing let whose variable the action references is marked, not just the
        // nearest. This way their values are computed eagerly rather than on first reference
        // inside the action, which runs on worker threads.
        while (parent != null) {
            if (parent instanceof LetExpression &&
                    ExpressionTool.dependsOnVariable(getAction(), new Binding[]{(LetExpression)parent})) {
                ((LetExpression) parent).setNeedsEagerEvaluation(true);
            }
            parent = parent.getParentExpression();
        }
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @param rebindings a mutable list of (old binding, new binding) pairs
     *                   that is used to update the bindings held in any
     *                   local variable references that are copied.
     * @return the copy of the original expression
     */

    @Override
    public Expression copy(RebindingMap rebindings) {
        MultithreadedForEach n = new MultithreadedForEach(getSelect().copy(rebindings),
                getAction().copy(rebindings), containsTailCall, getThreads());
        // The copy keeps the instruction flag of the original.
        n.setInstruction(isInstruction());
        return n;
    }

    /**
     * Determine the preferred evaluation mode for this expression
     */

    @Override
    public int getImplementationMethod() {
        return 4;
    }

    /**
     * Calculate the number of threads to be used.
     * @param context the XPath evaluation context
     * @return the number of threads calculated from the expression in the <code>threads</code> attribute.
     * @throws XPathException if the calculation fails or the result is not an integer.
     */

    private int evaluateThreads(XPathContext context) throws XPathException {
        // With no threads expression the count is 1. The value must parse as a Java int: "4" gives
        // 4, while "4.0" or " 4" raise an XPathException.
        if (threadsOp == null) {
            return 1;
        } else {
            String threadsValue = getThreads().evaluateAsString(context).toString();
            int threads = 0;
            try {
                threads = Integer.parseInt(threadsValue);
            } catch (NumberFormatException ex) {
                throw new XPathException("Value of 'threads' is not an integer (" + threadsValue + ")")
                        .withLocation(getLocation())
                        .withXPathContext(context);
            }
            return threads;
        }
    }

    /**
     * Return an iterator over the results of the instruction
     *
     * @param context The dynamic context of the transformation, giving access to the current node,
     *                the current variables, etc.
     */

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Interpreted evaluation goes through the same pull elaborator.
        return makeElaborator().elaborateForPull().iterate(context);
    }

    @Override
    public String getExpressionName() {
        return "multithreadedForEach";
    }

    @Override
    protected void explainThreads(ExpressionPresenter out) throws XPathException {
        out.setChildRole("threads");
        getThreads().export(out);
    }

    @Override
    public Elaborator getElaborator() {
        return new MultithreadedForEachElaborator();
    }

    /**
     * Elaborator for saxon:for-each-thread
     */

    public static class MultithreadedForEachElaborator extends PullElaborator {

        private StringEvaluator makeThreadsEvaluator(MultithreadedForEach forEach) {
            if (forEach.threadsOp == null) {
                // A constant evaluator is used, so the absent case costs no expression evaluation.
                return context -> "1";
            } else {
                return forEach.getThreads().makeElaborator().elaborateForString(true);
            }
        }

        /**
         * This follows the same parsing rules as MultithreadedForEach.evaluateThreads.
         */
        private int evaluateThreads(MultithreadedForEach forEach, StringEvaluator threadsEvaluator, XPathContext context) throws XPathException {
            if (forEach.threadsOp == null) {
                return 1;
            } else {
                String threadsValue = threadsEvaluator.eval(context);
                int threads = 0;
                try {
                    threads = Integer.parseInt(threadsValue);
                } catch (NumberFormatException ex) {
                    throw new XPathException("Value of 'threads' is not an integer (" + threadsValue + ")")
                            .withLocation(forEach.getLocation())
                            .withXPathContext(context);
                }
                return threads;
            }
        }

        /**
         * Return an evaluator delivering the results of the saxon:for-each-thread instruction,
         * with the action evaluated for the selected items in multiple threads.
         *
         * @return the pull evaluator
         */

         @Override
        public PullEvaluator elaborateForPull() {
            final MultithreadedForEach forEach = (MultithreadedForEach) getExpression();
            final PullEvaluator select = forEach.getSelectExpression().makeElaborator().elaborateForPull();
            final PullEvaluator action = forEach.getActionExpression().makeElaborator().elaborateForPull();
             final StringEvaluator threadsEvaluator = makeThreadsEvaluator(forEach);
            return context -> {
                // The thread count is evaluated once per evaluation, before the select expression.
                int threads = evaluateThreads(forEach, threadsEvaluator, context);

                // A new minor context is used, so replacing its current iterator leaves the
                // caller's focus untouched.
                final XPathContextMinor mc = context.newMinorContext();
                final SequenceIterator iter = select.iterate(context);
                final FocusIterator fit =
                                            mc.getController().makeFocusTracker(iter, true);
                // The mapping iterator takes its base from the context's current iterator, so this
                // must be set before it is constructed.
                mc.setCurrentIterator(fit);

                // Construction already submits the first batch of tasks.
                return new MultithreadedContextMappingIterator(action, mc, threads);
            };
        }

        @Override
         public UpdateEvaluator elaborateForUpdate() {
            // Any attempt to elaborate this instruction for update always fails.
            throw new UnsupportedOperationException("Multi-threading is not supported for updating expressions");
         }

    }


}
