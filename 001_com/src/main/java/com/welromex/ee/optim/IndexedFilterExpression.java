/*
 * Represents a filter of the form base[use = search] that is evaluated by looking up the search
 * values in an index built over the base sequence. It is built from a comparison predicate,
 * type-checked with each base item as the focus of the use expression, and stays in indexed form
 * only while the base is a variable reference; any other base is rewritten back into an ordinary
 * filter during optimization. At run time the elaborator turns the base into a SearchableValue,
 * stores it back into the variable where it can, and hands the use expression, the search values
 * and a context-bound comparer to findItems.
 */
package com.welromex.ee.optim;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.LocalBinding;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.OperandRole;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.elab.Elaborator;
import net.sf.saxon.expr.elab.PullElaborator;
import net.sf.saxon.expr.elab.PullEvaluator;
import net.sf.saxon.expr.instruct.GlobalVariable;
import net.sf.saxon.expr.parser.ContextItemStaticInfo;
import net.sf.saxon.expr.parser.ExpressionTool;
import net.sf.saxon.expr.parser.ExpressionVisitor;
import net.sf.saxon.expr.parser.PathMap;
import net.sf.saxon.expr.parser.RebindingMap;
import net.sf.saxon.expr.sort.AtomicComparer;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.Sequence;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.iter.EmptyIterator;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.EmptySequence;

/**
 * Filter that searches an indexed sequence for items matching a given value
 */
public final class IndexedFilterExpression extends Expression {

    /**
     * Supplies the sequence being searched; its item type becomes the item type of the whole
     * expression.
     */
    private final Operand baseOp;
    /**
     * Evaluated with each base item as the focus, giving the keys that the search values are
     * matched against.
     */
    private final Operand useOp;
    /**
     * Evaluated in the outer focus; yields the atomic values being looked for.
     */
    private final Operand searchOp;
    private final AtomicComparer comparer;
    private final boolean convertUntypedToOther;

    /**
     * indexFirstOperand chooses which side of the comparison is indexed: when true the left-hand
     * side becomes the use expression and the right-hand side the search expression, otherwise the
     * reverse. The comparer and the untyped-conversion flag are copied from the comparison, so the
     * lookup keeps its semantics.
     */
    public IndexedFilterExpression(VariableReference start, ComparisonExpression filter, boolean indexFirstOperand) {
        baseOp = new Operand(this, start, OperandRole.FOCUS_CONTROLLING_SELECT);
        if (indexFirstOperand) {
            useOp = new Operand(this, filter.getLhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getRhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        } else {
            useOp = new Operand(this, filter.getRhsExpression(), FilterExpression.FILTER_PREDICATE);
            searchOp = new Operand(this, filter.getLhsExpression(), OperandRole.ATOMIC_SEQUENCE);
        }
        comparer = filter.getAtomicComparer();
        convertUntypedToOther = filter.convertsUntypedToOther();
        // if the base is a global variable not yet marked as indexed, mark it as indexed
        if (start.getBinding() instanceof GlobalVariable &&
                !((GlobalVariable) start.getBinding()).isIndexedVariable()) {
            ((GlobalVariable) start.getBinding()).setIndexedVariable();
        }
    }

    /**
     * Builds from the three parts directly and, unlike the other constructor, leaves the flags of
     * any global variable untouched.
     */
    public IndexedFilterExpression(Expression base, Expression use, Expression search, AtomicComparer comparer,
                                   boolean convertUntypedToOther) {
        baseOp = new Operand(this, base, OperandRole.FOCUS_CONTROLLING_SELECT);
        useOp = new Operand(this, use, FilterExpression.FILTER_PREDICATE);
        searchOp = new Operand(this, search, OperandRole.ATOMIC_SEQUENCE);
        this.comparer = comparer;
        this.convertUntypedToOther = convertUntypedToOther;
    }

    @Override
    public Iterable<Operand> operands() {
        return operandList(baseOp, useOp, searchOp);
    }

    @Override
    public ItemType getItemType() {
        return getBaseExpression().getItemType();
    }

    public Expression getBaseExpression() {
        return baseOp.getChildExpression();
    }

    public Expression getUseExpression() {
        return useOp.getChildExpression();
    }

    public Expression getSearchExpression() {
        return searchOp.getChildExpression();
    }

    public boolean isConvertUntypedToOther() {
        return convertUntypedToOther;
    }

    public AtomicComparer getComparer() {
        return comparer;
    }

    /**
     * The base is checked first because its item type is needed as the context item type for the
     * use expression; the search expression keeps the outer context because it is not evaluated
     * per base item.
     */
    @Override
    public Expression typeCheck(ExpressionVisitor visitor, ContextItemStaticInfo contextInfo) throws XPathException {
        baseOp.typeCheck(visitor, contextInfo);
        ItemType type = getBaseExpression().getItemType();
        ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
        useOp.typeCheck(visitor, cisi);
        searchOp.typeCheck(visitor, contextInfo);
        return this;
    }

    @Override
    public Expression optimize(ExpressionVisitor visitor, ContextItemStaticInfo contextItemType) throws XPathException {
        // Only a variable-reference base is kept indexed, since only then can the built index be
        // saved in the variable and reused.
        if (!(getBaseExpression() instanceof VariableReference)) {
            // 6: the general comparison operator "="
            if (ExpressionTool.dependsOnFocus(getSearchExpression())) {
                // Inside a filter predicate the focus becomes each base item, so a focus-dependent
                // search expression is first bound to a let variable in the outer focus and the
                // predicate refers to that variable instead.
                LetExpression let = new LetExpression();
                // The generated variable name is derived from this expression's hash code, using
                // the same generated-variable namespace as other compiler-made names.
                let.setVariableQName(new StructuredQName("vv", NamespaceUri.SAXON_GENERATED_VARIABLE, "vv" + computeHashCode()));
                let.setSequence(getSearchExpression());
                let.setRequiredType(getSearchExpression().getStaticType());
                Expression filter = new GeneralEqualityEE(getUseExpression(), 6, new LocalVariableReference(let));
                filter = filter.typeCheck(visitor, contextItemType);
                let.setAction(new FilterExpression(getBaseExpression(), filter));
                ExpressionTool.copyLocationInfo(this, let);
                return let.optimize(visitor, contextItemType);
            } else {
                // otherwise, turn this into a filter expression with a general comparison
                Expression filter = new GeneralEqualityEE(getUseExpression(), 6, getSearchExpression());
                ItemType type = getBaseExpression().getItemType();
                ContextItemStaticInfo cisi = visitor.getConfiguration().makeContextItemStaticInfo(type, false);
                // The predicate is type-checked with the base item type as its context item,
                // matching the focus it will have inside the filter.
                filter = filter.typeCheck(visitor, cisi);

                Expression e2 = new FilterExpression(getBaseExpression(), filter);
                return e2.optimize(visitor, contextItemType);
            }
        } else {
            // Returned unchanged; the operands are not optimized here.
            return this;
        }
    }

    /**
     * Get the implementation method.
     *
     * @return Expression.ITERATE_METHOD always
     */
    @Override
    public int getImplementationMethod() {
        return Expression.ITERATE_METHOD;
    }

    @Override
    public Expression copy(RebindingMap rebindings) {
        // The comparer and the flag are reused as they are while the three operands are copied
        // with the rebinding map.
        IndexedFilterExpression ife = new IndexedFilterExpression(getBaseExpression().copy(rebindings),
                                                                  getUseExpression().copy(rebindings),
                                                                  getSearchExpression().copy(rebindings),
                                                                  comparer, convertUntypedToOther);
        ExpressionTool.copyLocationInfo(this, ife);
        return ife;
    }

    /**
     * Compute the static cardinality of this expression: always ZERO_OR_MORE.
     *
     * @return the computed cardinality
     */
    @Override
    protected int computeCardinality() {
        // The number of matches is not known statically, so any count including none is allowed.
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    /**
     * Get the static properties of this expression (other than cardinality). The result is
     * bit-significant. The properties of the base expression are returned.
     */
    @Override
    protected int computeSpecialProperties() {
        // The base's properties pass through unchanged.
        return getBaseExpression().getSpecialProperties();
    }

    @Override
    public PathMap.PathMapNodeSet addToPathMap(PathMap pathMap, PathMap.PathMapNodeSet pathMapNodeSet) {
        // The use and search expressions are both recorded relative to the nodes reached by the
        // base, and that node set is returned as the result.
        PathMap.PathMapNodeSet target = getBaseExpression().addToPathMap(pathMap, pathMapNodeSet);
        getUseExpression().addToPathMap(pathMap, target);
        getSearchExpression().addToPathMap(pathMap, target);
        return target;
    }

    /**
     * Determine whether two expressions are equivalent. This is enhanced to include comparison of the comparer
     * and the boolean conversion option
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof IndexedFilterExpression) {
            IndexedFilterExpression f = (IndexedFilterExpression) other;
            // Beyond the three operands, the comparer and untyped-conversion flag must also match,
            // so filters that compare differently are never treated as equal.
            return getBaseExpression().isEqual(f.getBaseExpression()) &&
                    getUseExpression().isEqual(f.getUseExpression()) &&
                    getSearchExpression().isEqual(f.getSearchExpression()) &&
                    comparer.equals(f.comparer) &&
                    convertUntypedToOther == f.convertUntypedToOther;
        }
        return false;
    }

    @Override
    protected int computeHashCode() {
        // Because + binds tighter than ^, this computes (name hash + base hash) ^ use hash ^
        // search hash; the comparer and flag are left out, which is consistent with equals because
        // equal expressions still give equal hashes.
        return "IndexedFilterExpression".hashCode() +
                getBaseExpression().hashCode() ^ getUseExpression().hashCode() ^ getSearchExpression().hashCode();
    }

    @Override
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return makeElaborator().elaborateForPull().iterate(context);
    }

    /**
     * Get the dependencies of the expression
     */
    @Override
    public int computeDependencies() {
        // Dependencies of the base and search expressions count in full, while the use
        // expression's are masked as described below.
        int b = getBaseExpression().getDependencies() | getSearchExpression().getDependencies();
        int f = getUseExpression().getDependencies();
        // focus dependencies of the use expression are satisfied by the base expression
        return b | (f & 0x3e1);
    }

    /**
     * Get a name identifying the kind of expression, in terms meaningful to a user.
     *
     * @return a name identifying the kind of expression, in terms meaningful to a user.
     */
    @Override
    public String getExpressionName() {
        return "indexedFilter";
    }

    /**
     * Export the expression structure.
     */
    @Override
    public void export(ExpressionPresenter out) throws XPathException {
        out.startElement("indexedFilter2", this);
        // The comparer is saved as an attribute, and the flag attribute "u" is written only when
        // untyped values are converted, so its absence means false.
        out.emitAttribute("comp", comparer.save());
        if (convertUntypedToOther) {
            out.emitAttribute("flags", "u");
        }
        out.setChildRole("base");
        getBaseExpression().export(out);
        out.setChildRole("use");
        getUseExpression().export(out);
        out.setChildRole("search");
        getSearchExpression().export(out);
        out.endElement();
    }

    /**
     * Return a short string representing the expression.
     *
     * @return a representation of the expression as a string
     */
    @Override
    public String toShortString() {
        // For example a base $v, use @id and search $k print as $v[(:indexed:)@id=$k].
        return getBaseExpression().toShortString() + "[(:indexed:)" +
                getUseExpression().toShortString() + '=' +
                getSearchExpression().toShortString() + ']';
    }

    @Override
    public Elaborator getElaborator() {
        return new IndexedFilterExpressionElaborator();
    }

    /**
     * Elaborator for indexed expressions
     */

    private static class IndexedFilterExpressionElaborator extends PullElaborator {

        @Override
        public PullEvaluator elaborateForPull() {
            IndexedFilterExpression expr = (IndexedFilterExpression) getExpression();
            Expression baseExp = expr.getBaseExpression();
            // Both pull evaluators are built once at elaboration time and reused by every
            // evaluation of the returned lambda.
            PullEvaluator basePullEvaluator = baseExp.makeElaborator().elaborateForPull();
            PullEvaluator searchPullEvaluator = expr.getSearchExpression().makeElaborator().elaborateForPull();
            return context -> {
                SearchableValue indexedValue;
                if (baseExp instanceof VariableReference) {
                    // In this case we wish to reuse a previously-computed IndexedValue if possible
                    Sequence base = ((VariableReference) baseExp).evaluateVariable(context);
                    // An empty base returns at once, so the search expression is not evaluated in
                    // that case.
                    if (base instanceof EmptySequence) {
                        return EmptyIterator.getInstance();
                    }
                    // A value already stored back by an earlier evaluation is reused, together
                    // with any indexes it has built.
                    if (base instanceof SearchableValue) {
                        indexedValue = (SearchableValue)base;
                    } else {
                        // When the value is an IndexedValue, its indexes are kept per use
                        // expression, so writing it back into the variable's slot lets later
                        // evaluations skip rebuilding them; bindings that are neither local nor
                        // global variables are not written back.
                        indexedValue = SearchableValue.makeSearchableValue(base.iterate());
                        // Reset the IndexedValue in the variable slot, so it can be re-used later
                        Binding binding = ((VariableReference)baseExp).getBinding();
                        if (binding instanceof LocalBinding) {
                            context.setLocalVariable(((LocalBinding) binding).getLocalSlotNumber(), indexedValue);
                        } else if (binding instanceof GlobalVariable) {
                            context.getController().getBindery(((GlobalVariable)binding).getPackageData())
                                .setGlobalVariable((GlobalVariable) binding, indexedValue);
                        }
                    }
                } else {
                    // A base that is not a variable reference is converted afresh on each
                    // evaluation, so nothing is reused between calls.
                    indexedValue = SearchableValue.makeSearchableValue(basePullEvaluator.iterate(context));
                }
                // A base whose searchable form has length zero likewise yields an empty result
                // without evaluating the search values.
                if (indexedValue.getLength() == 0) {
                    return EmptyIterator.getInstance();
                }
                // The stored comparer is bound to the dynamic context before the lookup, so
                // collation and other context-dependent settings are resolved per evaluation.
                AtomicComparer comparer = expr.comparer.provideContext(context);
                SequenceIterator values = searchPullEvaluator.iterate(context);
                return indexedValue.findItems(expr.getUseExpression(), values,
                        expr.convertUntypedToOther, comparer, context);
            };
        }
    }


}
