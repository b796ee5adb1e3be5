// Stand-in for the engine's optimizer: the rewrites applied to an expression tree during static analysis.
package net.sf.saxon.expr.parser;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.ForExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OrExpression;
import net.sf.saxon.expr.QuantifiedExpression;
import net.sf.saxon.expr.SlashExpression;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.expr.ValueComparison;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.instruct.Choose;
import net.sf.saxon.expr.instruct.NumberInstruction;
import net.sf.saxon.expr.instruct.TemplateRule;
import net.sf.saxon.expr.instruct.UserFunction;
import net.sf.saxon.expr.sort.DocumentSorter;
import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.pattern.NodeSetPattern;
import net.sf.saxon.style.XSLFunction;
import net.sf.saxon.style.XSLTemplate;
import net.sf.saxon.trans.GlobalVariableManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.TypeHierarchy;

public class Optimizer {

    protected Configuration config;
    private OptimizerOptions optimizerOptions = new OptimizerOptions(0);
    protected boolean tracing;

    public Optimizer(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setOptimizerOptions(OptimizerOptions options) {
        this.optimizerOptions = options;
    }

    public OptimizerOptions getOptimizerOptions() {
        return optimizerOptions;
    }

    public boolean isOptionSet(int option) {
        return optimizerOptions.isSet(option);
    }

    /**
     * Both trace methods do nothing here, whatever the tracing flag holds; Saxon's optimizer
     * writes the message to its logger when tracing is switched on.
     */
    public void trace(String message, Expression exp) {
    }

    public void trace(String message) {
    }

    public Expression optimizeValueComparison(ValueComparison vc, ExpressionVisitor visitor,
                                              ContextItemStaticInfo contextInfo) throws XPathException {
        return vc;
    }

    public Expression optimizeGeneralComparison(ExpressionVisitor visitor, GeneralComparison gc,
                                                boolean backwardsCompatible, ContextItemStaticInfo contextItemType) {
        return gc;
    }

    public Expression optimizeSaxonStreamFunction(ExpressionVisitor visitor, ContextItemStaticInfo cisi,
                                                  Expression select) throws XPathException {
        return null;
    }

    public void makeCopyOperationsExplicit(Expression parent, Operand childOp) {
    }

    public void checkStreamability(XSLTemplate sourceTemplate, TemplateRule compiledTemplate) throws XPathException {
    }

    public Expression optimizeForExpressionForStreaming(ForExpression expr) throws XPathException {
        return expr;
    }

    public Expression optimizeQuantifiedExpressionForStreaming(QuantifiedExpression expr) throws XPathException {
        return expr;
    }

    public Expression convertPathExpressionToKey(SlashExpression pathExp, ExpressionVisitor visitor) throws XPathException {
        return null;
    }

    public Expression tryIndexedFilter(FilterExpression f, ExpressionVisitor visitor, boolean indexFirstOperand,
                                       boolean contextIsDoc) {
        return f;
    }

    public FilterExpression reorderPredicates(FilterExpression f, ExpressionVisitor visitor,
                                              ContextItemStaticInfo cisi) throws XPathException {
        return f;
    }

    public FilterExpression convertToFilterExpression(SlashExpression pathExp, TypeHierarchy th) throws XPathException {
        return null;
    }

    public int isIndexableFilter(Expression filter) {
        return 0;
    }

    public GroundedValue makeIndexedValue(SequenceIterator iter) throws XPathException {
        throw new UnsupportedOperationException("Optimizer.makeIndexedValue");
    }

    public void optimizeNodeSetPattern(NodeSetPattern pattern) throws XPathException {
    }

    public void prepareForStreaming(Expression exp) throws XPathException {
    }

    public Sequence evaluateStreamingArgument(Expression expr, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Optimizer.evaluateStreamingArgument");
    }

    public Expression makeConditionalDocumentSorter(DocumentSorter sorter, SlashExpression path) throws XPathException {
        return sorter;
    }

    /**
     * The call always comes back unchanged here; Saxon's optimizer can replace a call to a
     * suitable user function with an inline copy of its body when function inlining is enabled.
     */
    public Expression tryInlineFunctionCall(UserFunctionCall functionCall, ExpressionVisitor visitor,
                                            ContextItemStaticInfo contextItemType) {
        return functionCall;
    }

    public Expression trySwitch(Choose choose, ExpressionVisitor visitor) {
        return choose;
    }

    public Expression tryGeneralComparison(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType,
                                           OrExpression orExpr) throws XPathException {
        return orExpr;
    }

    public Expression promoteExpressionsToGlobal(Expression expr, GlobalVariableManager globalVariableManager,
                                                 ExpressionVisitor visitor) throws XPathException {
        return null;
    }

    public Expression eliminateCommonSubexpressions(Expression in) {
        return in;
    }

    public Expression generateMultithreadedInstruction(Expression instruction) {
        return instruction;
    }

    public Expression optimizeNumberInstruction(NumberInstruction ni, ContextItemStaticInfo contextInfo) {
        return null;
    }

    public void assessFunctionStreamability(XSLFunction sourceFunction, UserFunction compiledFunction) {
    }
}
