package com.welromex.ee.extfn;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.Optimizer;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.trans.XPathException;

/**
 * Implement the XSLT 3.0 saxon:stream(item) extension function. This simply returns its
 * argument, but causes that argument to be optimized to use streaming. For example, a call
 * on saxon:stream(//A/B/C) where the path expression is not otherwise streamable will cause
 * the route path expression to be executed in streaming mode.
 */

public class StreamFn extends SystemFunction {

    public StreamFn() {
    }

    /**
     * Make a function call. This method is called by the compiler when generating an expression tree. Typically
     * this will return an instance of class {@link SystemFunctionCall}. Custom implementations of the method
     * will generated optimized kinds of function call, typically a subclass of SystemFunctionCall that overrides
     * methods such as {@link SystemFunctionCall#optimize(net.sf.saxon.expr.parser.ExpressionVisitor, net.sf.saxon.expr.parser.ContextItemStaticInfo)}.
     * In extreme cases the method
     * may analyze the actual arguments supplied in the call and return a different kind of expression depending
     * on the analysis.
     *
     * @param arguments the arguments to the expression. The object is allowed to take a copy of the array if it needs to
     *                  retain the data for later
     * @return an expression representing the function call
     */
    @Override
    public Expression makeFunctionCall(Expression... arguments) {
        // The call is wrapped so that, when optimised, the argument expression and the rest of its
        // subtree are compiled with streaming enabled on the visitor. The flag is set before
        // super.optimize runs so that the arguments see it.
        return new SystemFunctionCall(this, arguments) {
            @Override
            public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
                boolean wasStreaming = visitor.isOptimizeForStreaming();
                visitor.setOptimizeForStreaming(true);
                try {
                    return super.optimize(visitor, contextInfo);
                } finally {
                    visitor.setOptimizeForStreaming(wasStreaming);
                }
            }
        };
    }

    /**
     * Make an optimized call on this function. This method is called by the optimizer when the function call
     * is known statically. The returned expression will often be a more specialized implementation of the function,
     * for example an implementation that's tuned for use with particular argument types.
     *
     * @param visitor     the expression visitor
     * @param contextInfo information about the static type of the context item
     * @param arguments   The supplied arguments to the function call. Note: modifying the contents
     *                    of this array should not be attempted, it is likely to have no effect.
     * @return either a function call on this function, or an expression that delivers
     * the same result, or null indicating that no optimization has taken
     * place
     * @throws XPathException if an error is detected
     */

    @Override
    public Expression makeOptimizedFunctionCall(
            ExpressionVisitor visitor, ContextItemStaticInfo contextInfo, Expression... arguments)
            throws XPathException {
        // The optimizer chooses a streamed form of the argument, or returns null when the argument
        // cannot be streamed.
        Optimizer opt = visitor.getConfiguration().obtainOptimizer();
        Expression result = opt.optimizeSaxonStreamFunction(visitor, contextInfo, arguments[0]);
        if (result == null) {
            // With STREAMING_FALLBACK enabled, a non-streamable argument is simply evaluated
            // unstreamed, because the function itself returns its argument unchanged. Without the
            // fallback, the failure is reported as static error XTSE3430.
            if (visitor.getConfiguration().getBooleanProperty(Feature.STREAMING_FALLBACK)) {
                return arguments[0];
            } else {
                throw new XPathException("The argument to saxon:stream() has the wrong form for streaming to be possible", "XTSE3430");
            }
        }
        // If the optimizer hands back a call on saxon:stream itself, it is unwrapped to its
        // argument. This stops the wrapper from remaining in the tree, where evaluating it would
        // reach call() and fail.
        if (result.isCallOn(StreamFn.class)) {
            return ((SystemFunctionCall) result).getArg(0);
        } else {
            return result;
        }
    }

    /**
     * Call the function. Must be overridden in a subclass unless makeOptimizedFunctionCall() is overridden
     *
     * @param context   the XPath dynamic evaluation context
     * @param arguments the actual arguments to be supplied
     * @return the result of the function
     * @throws XPathException if a dynamic error occurs within the function
     */

    @Override
    public Sequence call(XPathContext context, Sequence[] arguments) throws XPathException {
        // Every static call is replaced during optimisation, so this can only be reached through a
        // dynamic call, for example via a function reference.
        throw new XPathException("The function saxon:stream() cannot be called dynamically");
    }
}
