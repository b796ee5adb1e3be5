/*
 * Computes, for a context, the set of hash codes of the collation keys of the values an expression
 * yields. A precondition can then test whether a literal's key hash is in that set. Expressions
 * whose static cardinality allows only one item skip building a hash set.
 */
package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.z.IntEmptySet;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;
import net.sf.saxon.z.IntSingletonSet;

/**
 * A GeneralComparisonOperand represents one of the operands of a general comparison such as
 * {@code @foo = "bar"}. A number of different general comparisons might use the same thing as
 * an operand, for example {@code @foo gt "baz"}
 */

public class GeneralComparisonOperand extends Characteristic {

    Expression exp;
    /**
     * This is fixed in the constructor from the static cardinality and chooses the evaluation
     * path.
     */
    boolean multiValued;
    StringCollator collator;

    public GeneralComparisonOperand(StringCollator collator, Expression exp) {
        this.collator = collator;
        this.exp = exp;
        multiValued = Cardinality.allowsMany(exp.getCardinality());
    }

    @Override
    public IntSet evaluate(XPathContext context) throws XPathException {
        if (multiValued) {
            // Each item is turned into a string, then a collation key, then a hash code;
            // duplicates collapse, so values "a", "b", "a" give a two-element set.
            SequenceIterator iter = exp.iterate(context);
            IntHashSet keys = new IntHashSet();
            SequenceTool.supply(iter, item ->
                    keys.add(collator.getCollationKey(item.getUnicodeStringValue()).hashCode()));
            return keys;
        } else {
            Item item = exp.evaluateItem(context);
            // An empty result gives the empty set, so no key can be found in it.
            if (item == null) {
                return IntEmptySet.getInstance();
            } else {
                // Only hash codes are kept, and distinct keys can share one, so finding a value in
                // the set alone does not prove the strings are equal.
                return new IntSingletonSet(collator.getCollationKey(item.getUnicodeStringValue()).hashCode());
            }
        }
    }

    @Override
    public int hashCode() {
        // The hash uses only the expression; operands that differ only by collator share a hash
        // but are still told apart by equals.
        return exp.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof GeneralComparisonOperand &&
                exp.isEqual(((GeneralComparisonOperand)obj).exp) &&
                collator.equals(((GeneralComparisonOperand) obj).collator);
    }

    @Override
    public String toString() {
        return exp.toString();
    }
}
