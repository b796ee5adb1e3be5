// Stand-in for the engine's expression utilities.
package net.sf.saxon.expr.parser;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Several utilities here, namely setDeepRetainedStaticContext, allocateSlots, isLoopingReference,
 * optimizeComponentBody, gatherCalledFunctions, changesXsltContext and make, always throw
 * UnsupportedOperationException in this stub. Saxon implements each of them; for example, make
 * parses the expression text into an expression tree, and allocateSlots assigns stack-frame slots
 * to local variables.
 */
public class ExpressionTool {
    public static boolean isNotAllowedInUpdatingContext(Expression exp) {
        return !exp.isUpdatingExpression() && !exp.isVacuousExpression();
    }

    public static void copyLocationInfo(Expression from, Expression to) {
        to.setLocation(from.getLocation());
    }

    /**
     * Reads the whole sequence into memory before testing it, whereas Saxon reads only as many
     * items as it needs to decide.
     */
    public static boolean effectiveBooleanValue(SequenceIterator iterator) throws XPathException {
        return SequenceExtent.from(iterator).effectiveBooleanValue();
    }

    public static void setDeepRetainedStaticContext(Expression exp, RetainedStaticContext rsc) {
        throw new UnsupportedOperationException("ExpressionTool.setDeepRetainedStaticContext");
    }

    public static int allocateSlots(Expression exp, int nextFree, net.sf.saxon.expr.instruct.SlotManager frame) {
        throw new UnsupportedOperationException("ExpressionTool.allocateSlots");
    }

    public static boolean dependsOnFocus(Expression exp) {
        return (exp.getDependencies() & net.sf.saxon.expr.StaticProperty.DEPENDS_ON_FOCUS) != 0;
    }

    public static boolean dependsOnVariable(Expression e, net.sf.saxon.expr.Binding[] bindingList) {
        if (bindingList == null || bindingList.length == 0) {
            return false;
        }
        if (e instanceof net.sf.saxon.expr.VariableReference) {
            for (net.sf.saxon.expr.Binding binding : bindingList) {
                if (((net.sf.saxon.expr.VariableReference) e).getBinding() == binding) {
                    return true;
                }
            }
            return false;
        }
        for (net.sf.saxon.expr.Operand o : e.operands()) {
            if (dependsOnVariable(o.getChildExpression(), bindingList)) {
                return true;
            }
        }
        return false;
    }

    public static net.sf.saxon.om.GroundedValue eagerEvaluate(Expression exp, net.sf.saxon.expr.XPathContext context)
            throws XPathException {
        return SequenceExtent.from(exp.iterate(context));
    }

    public static boolean isLoopingReference(net.sf.saxon.expr.VariableReference reference, net.sf.saxon.expr.Binding binding) {
        throw new UnsupportedOperationException("ExpressionTool.isLoopingReference");
    }

    public static Expression makePathExpression(Expression start, Expression step) {
        return new net.sf.saxon.expr.SlashExpression(start, step);
    }

    public static Expression optimizeComponentBody(Expression body, net.sf.saxon.style.Compilation compilation,
                                                   ExpressionVisitor visitor, ContextItemStaticInfo cisi,
                                                   boolean extractGlobals) throws XPathException {
        throw new UnsupportedOperationException("ExpressionTool.optimizeComponentBody");
    }

    public static boolean processExpressionTree(Expression root, Object result, ExpressionAction action)
            throws XPathException {
        boolean done = action.process(root, result);
        if (!done) {
            for (net.sf.saxon.expr.Operand o : root.operands()) {
                done = processExpressionTree(o.getChildExpression(), result, action);
                if (done) {
                    return true;
                }
            }
        }
        return done;
    }

    public static void rebindVariableReferences(Expression exp, net.sf.saxon.expr.Binding oldBinding,
                                                net.sf.saxon.expr.Binding newBinding) {
        if (exp instanceof net.sf.saxon.expr.VariableReference) {
            if (((net.sf.saxon.expr.VariableReference) exp).getBinding() == oldBinding) {
                ((net.sf.saxon.expr.VariableReference) exp).fixup(newBinding);
            }
        } else {
            for (net.sf.saxon.expr.Operand o : exp.operands()) {
                rebindVariableReferences(o.getChildExpression(), oldBinding, newBinding);
            }
        }
    }

    /**
     * Only walks the subtree in this stub and changes nothing, whereas Saxon resets the computed
     * static properties of each node.
     */
    public static void resetPropertiesWithinSubtree(Expression exp) {
        for (net.sf.saxon.expr.Operand o : exp.operands()) {
            resetPropertiesWithinSubtree(o.getChildExpression());
        }
    }

    public static void gatherCalledFunctions(Expression e, java.util.List<net.sf.saxon.expr.instruct.UserFunction> list) {
        throw new UnsupportedOperationException("ExpressionTool.gatherCalledFunctions");
    }

    public static boolean changesXsltContext(Expression exp) {
        throw new UnsupportedOperationException("ExpressionTool.changesXsltContext");
    }

    public static int expressionSize(Expression e) {
        int size = 1;
        for (net.sf.saxon.expr.Operand o : e.operands()) {
            size += expressionSize(o.getChildExpression());
        }
        return size;
    }

    public static Expression make(String expression, net.sf.saxon.expr.StaticContext env, int start, int terminator,
                                  CodeInjector codeInjector) throws XPathException {
        throw new UnsupportedOperationException("ExpressionTool.make");
    }

    public static Expression getFocusSettingContainer(Expression exp) {
        Expression child = exp;
        Expression parent = child.getParentExpression();
        while (parent != null) {
            for (net.sf.saxon.expr.Operand o : parent.operands()) {
                if (o.getChildExpression() == child && o.setsNewFocus()) {
                    return parent;
                }
            }
            child = parent;
            parent = child.getParentExpression();
        }
        return null;
    }

    public static void ebvError(String reason, net.sf.saxon.expr.Expression cause) throws net.sf.saxon.trans.XPathException {
        throw new net.sf.saxon.trans.XPathException("Effective boolean value is not defined for " + reason, "FORG0006");
    }

    public static boolean containsLocalVariableReference(net.sf.saxon.expr.Expression exp) {
        if (exp instanceof net.sf.saxon.expr.LocalVariableReference) {
            return true;
        }
        for (net.sf.saxon.expr.Operand o : exp.operands()) {
            if (containsLocalVariableReference(o.getChildExpression())) {
                return true;
            }
        }
        return false;
    }

    public static boolean effectiveBooleanValue(net.sf.saxon.om.Item item) throws XPathException {
        return item != null && SequenceExtent.from(item.iterate()).effectiveBooleanValue();
    }

    public static void clearStreamabilityData(Expression exp) {
        exp.setExtraProperty("P+S", null);
        for (net.sf.saxon.expr.Operand o : exp.operands()) {
            clearStreamabilityData(o.getChildExpression());
        }
    }
}
