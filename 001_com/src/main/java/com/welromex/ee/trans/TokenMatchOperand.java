package com.welromex.ee.trans;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.sort.CodepointCollator;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntSet;

/**
 * A characteristic expressing an interest in the tokens in an element's string value; typically related to
 * an XPath expression such as `contains-token($N/descendant-or-self::node(), 'xyz')`
 */

public class TokenMatchOperand extends Characteristic {
    Expression exp;

    public TokenMatchOperand(Expression exp) {
        this.exp = exp;
    }

    /**
     * Evaluate the operands for the purpose of index key calculation. Each item in the value of the
     * expression is split into whitespace-separated tokens, and the codepoint collation key of each
     * token is hashed.
     * @param context XPath evaluation context
     * @return set of hashcodes of string values to be indexed, based on the "tokens" that are obtained by evaluating
     * the expression
     * @throws XPathException if a dynamic error occurs
     */
    @Override
    public IntSet evaluate(XPathContext context) throws XPathException {
        SequenceIterator iter = exp.iterate(context);
        // These are hash codes of collation keys, so distinct tokens can share a key and repeated
        // tokens collapse into one entry. An empty sequence or an all-whitespace value yields an
        // empty set.
        IntHashSet keys = new IntHashSet();
        // The codepoint collation makes tokens compare by exact code points, with no case or
        // accent folding.
        StringCollator collator = CodepointCollator.getInstance();
        SequenceTool.supply(iter, item -> {
            Whitespace.Tokenizer seq = new Whitespace.Tokenizer(item.getUnicodeStringValue());
            Item token;
            while ((token = seq.next()) != null) {
                keys.add(collator.getCollationKey(token.getUnicodeStringValue()).hashCode());
            }
        });
        return keys;
    }

    @Override
    public int hashCode() {
        return exp.hashCode();
    }


    @Override
    public boolean equals(Object obj) {
        // Operands are equal when their expressions compare equal with isEqual, not when they are
        // the same object.
        return obj instanceof TokenMatchOperand && exp.isEqual(((TokenMatchOperand)obj).exp);
    }

    @Override
    public String toString() {
        return exp.toString();
    }
}
