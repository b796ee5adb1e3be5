// Stand-in for the engine's compiled expression: a node of the expression tree with its operands.
package net.sf.saxon.expr;

import java.util.Collections;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.IntegerValue;

public abstract class Expression {

    public static final IntegerValue MAX_SEQUENCE_LENGTH = new Int64Value(Integer.MAX_VALUE);

    public int getSpecialProperties() {
        return computeSpecialProperties() | staticProperties;
    }

    public Iterable<Operand> operands() {
        return Collections.emptyList();
    }

    public void checkPermittedContents(net.sf.saxon.type.SchemaType parentType, boolean whole)
            throws net.sf.saxon.trans.XPathException {
    }

    public ItemType getItemType() {
        throw new UnsupportedOperationException("Expression.getItemType");
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Expression.evaluateItem");
    }

    public net.sf.saxon.om.SequenceIterator iterate(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? net.sf.saxon.tree.iter.EmptyIterator.getInstance() : item.iterate();
    }

    /**
     * Materialises the whole sequence before testing it, whereas Saxon computes the effective
     * boolean value from at most the first items of the iterator.
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return net.sf.saxon.value.SequenceExtent.from(iterate(context)).effectiveBooleanValue();
    }

    private net.sf.saxon.s9api.Location location = net.sf.saxon.expr.parser.Loc.NONE;

    public net.sf.saxon.s9api.Location getLocation() {
        return location;
    }

    public void setLocation(net.sf.saxon.s9api.Location location) {
        this.location = location;
    }

    public net.sf.saxon.Configuration getConfiguration() {
        throw new UnsupportedOperationException("Expression.getConfiguration");
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int getCardinality() {
        return computeCardinality();
    }

    /**
     * Returns this without visiting the operands; Saxon's default type-checks the children first,
     * and its optimize and simplify likewise process the children.
     */
    public Expression typeCheck(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                                net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo) throws XPathException {
        return this;
    }

    public Expression copy(net.sf.saxon.expr.parser.RebindingMap rebindings) {
        throw new UnsupportedOperationException("Expression.copy");
    }

    public net.sf.saxon.expr.elab.Elaborator makeElaborator() {
        net.sf.saxon.expr.elab.Elaborator elaborator = getElaborator();
        elaborator.setExpression(this);
        return elaborator;
    }

    public net.sf.saxon.expr.elab.Elaborator getElaborator() {
        throw new UnsupportedOperationException("Expression.getElaborator");
    }

    public static final int EVALUATE_METHOD = 1;
    public static final int ITERATE_METHOD = 2;
    public static final int PROCESS_METHOD = 4;
    public static final int ITEM_FEED_METHOD = 16;

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    public Expression optimize(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                               net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo) throws XPathException {
        return this;
    }

    public Expression simplify() throws XPathException {
        return this;
    }

    private Expression parentExpression;

    public Expression getParentExpression() {
        return parentExpression;
    }

    public void setParentExpression(Expression parent) {
        this.parentExpression = parent;
    }

    public int getDependencies() {
        return computeDependencies();
    }

    /**
     * ORs in every operand's dependencies unfiltered; Saxon adds the node's intrinsic dependencies
     * and drops focus dependencies coming from operands that get a new focus.
     */
    public int computeDependencies() {
        int d = 0;
        for (Operand o : operands()) {
            d |= o.getChildExpression().getDependencies();
        }
        return d;
    }

    protected int computeSpecialProperties() {
        return 0;
    }

    private int staticProperties;

    public boolean hasSpecialProperty(int property) {
        return (getSpecialProperties() & property) != 0;
    }

    public void setStaticProperty(int prop) {
        staticProperties |= prop;
    }

    protected int computeHashCode() {
        return super.hashCode();
    }

    public double getCost() {
        double cost = 1;
        for (Operand o : operands()) {
            cost += o.getChildExpression().getCost();
        }
        return cost;
    }

    public boolean isLiftable(boolean forStreaming) {
        return true;
    }

    public boolean allowExtractingCommonSubexpressions() {
        return true;
    }

    public static void dispatchTailCall(net.sf.saxon.expr.instruct.TailCall tailCall) throws XPathException {
        while (tailCall != null) {
            tailCall = tailCall.processLeavingTail();
        }
    }

    public void export(net.sf.saxon.trace.ExpressionPresenter out) throws XPathException {
        throw new UnsupportedOperationException("Expression.export");
    }

    private net.sf.saxon.expr.parser.RetainedStaticContext retainedStaticContext;

    public net.sf.saxon.expr.parser.RetainedStaticContext getRetainedStaticContext() {
        return retainedStaticContext;
    }

    public void setRetainedStaticContext(net.sf.saxon.expr.parser.RetainedStaticContext rsc) {
        this.retainedStaticContext = rsc;
    }

    public net.sf.saxon.value.SequenceType getStaticType() {
        throw new UnsupportedOperationException("Expression.getStaticType");
    }

    public boolean isCallOn(Class<? extends net.sf.saxon.functions.SystemFunction> function) {
        return false;
    }

    public boolean isEqual(Expression other) {
        return this == other || equals(other);
    }

    public String toShortString() {
        return getExpressionName();
    }

    public String getExpressionName() {
        return getClass().getSimpleName();
    }

    public Expression unordered(boolean retainAllNodes, boolean forStreaming) throws XPathException {
        return this;
    }

    public net.sf.saxon.expr.parser.PathMap.PathMapNodeSet addToPathMap(
            net.sf.saxon.expr.parser.PathMap pathMap, net.sf.saxon.expr.parser.PathMap.PathMapNodeSet pathMapNodeSet) {
        throw new UnsupportedOperationException("Expression.addToPathMap");
    }

    protected static java.util.List<Operand> operandSparseList(Operand... a) {
        java.util.List<Operand> list = new java.util.ArrayList<>();
        for (Operand o : a) {
            if (o != null) {
                list.add(o);
            }
        }
        return list;
    }

    protected static java.util.List<Operand> operandList(Operand... a) {
        return java.util.Arrays.asList(a);
    }

    public net.sf.saxon.str.UnicodeString evaluateAsString(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? net.sf.saxon.str.StringView.of("") : item.getUnicodeStringValue();
    }

    private java.util.Map<String, Object> extraProperties;

    public Object getExtraProperty(String name) {
        return extraProperties == null ? null : extraProperties.get(name);
    }

    public void setExtraProperty(String name, Object value) {
        if (extraProperties == null) {
            extraProperties = new java.util.HashMap<>();
        }
        if (value == null) {
            extraProperties.remove(name);
        } else {
            extraProperties.put(name, value);
        }
    }

    public boolean isUpdatingExpression() {
        return false;
    }

    public boolean isVacuousExpression() {
        return false;
    }

    public void checkForUpdatingSubexpressions() throws XPathException {
    }

    protected void typeCheckChildren(net.sf.saxon.expr.parser.ExpressionVisitor visitor,
                                     net.sf.saxon.expr.parser.ContextItemStaticInfo contextInfo) throws XPathException {
        for (Operand o : operands()) {
            o.typeCheck(visitor, contextInfo);
        }
    }

    public PackageData getPackageData() {
        net.sf.saxon.expr.parser.RetainedStaticContext rsc = getRetainedStaticContext();
        return rsc == null ? null : rsc.getPackageData();
    }

    public String getStaticBaseURIString() {
        net.sf.saxon.expr.parser.RetainedStaticContext rsc = getRetainedStaticContext();
        return rsc == null ? null : rsc.getStaticBaseUriString();
    }

    public void process(net.sf.saxon.event.Outputter output, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("Expression.process");
    }

    public void prepareForStreaming() throws XPathException {
    }

    public net.sf.saxon.type.UType getStaticUType(net.sf.saxon.type.UType contextItemType) {
        return net.sf.saxon.type.UType.ANY;
    }

    public boolean isInstruction() {
        return false;
    }

    public String getStreamerName() {
        return null;
    }
}
