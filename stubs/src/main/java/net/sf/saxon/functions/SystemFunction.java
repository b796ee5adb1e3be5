// Stand-in for the engine's built-in function: a function item made from a function set entry.
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.parser.RetainedStaticContext;
import net.sf.saxon.expr.SystemFunctionCall;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.registry.BuiltInFunctionSet;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.IntegerValue;

public abstract class SystemFunction implements FunctionItem {

    private int arity;
    private BuiltInFunctionSet.Entry details;

    @Override
    public abstract Sequence call(XPathContext context, Sequence[] arguments) throws XPathException;

    public static Sequence dynamicCall(FunctionItem f, XPathContext context, Sequence... args) throws XPathException {
        return f.call(context, args);
    }

    public static SystemFunction makeFunction(String name, RetainedStaticContext rsc, int arity) {
        // Throws, as do makeFunction40 and makeCall, whereas Saxon builds the named built-in
        // function.
        throw new UnsupportedOperationException("SystemFunction.makeFunction");
    }

    public static SystemFunction makeFunction40(String name, RetainedStaticContext rsc, int arity) {
        throw new UnsupportedOperationException("SystemFunction.makeFunction40");
    }

    @Override
    public int getArity() {
        return arity;
    }

    public void setArity(int arity) {
        this.arity = arity;
    }

    public BuiltInFunctionSet.Entry getDetails() {
        return details;
    }

    public void setDetails(BuiltInFunctionSet.Entry details) {
        this.details = details;
    }

    @Override
    public StructuredQName getFunctionName() {
        return details == null ? null : details.name;
    }

    private RetainedStaticContext retainedStaticContext;

    public RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(RetainedStaticContext rsc) {
        this.retainedStaticContext = rsc;
    }

    public String getStaticBaseUriString() {
        // Null even when a retained static context is set, whereas Saxon reads the base URI from
        // that context.
        return null;
    }

    public int getSpecialProperties(Expression[] arguments) {
        return 0;
    }

    public IntegerValue[] getIntegerBounds() {
        return null;
    }

    public Expression makeFunctionCall(Expression... arguments) {
        return new SystemFunctionCall(this, arguments);
    }

    public String getStreamerName() {
        return null;
    }

    public Expression makeOptimizedFunctionCall(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                                                net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo,
                                                Expression... arguments) throws XPathException {
        return null;
    }

    public static Expression makeCall(String name, RetainedStaticContext rsc, Expression... arguments) {
        throw new UnsupportedOperationException("SystemFunction.makeCall");
    }
}
