// Stand-in for the engine's comparison of an expression with a string constant (codepoint collation).
package net.sf.saxon.expr;

import net.sf.saxon.str.UnicodeString;

public class CompareToStringConstant extends CompareToConstant {

    private final UnicodeString comparand;

    public CompareToStringConstant(Expression operand, int operator, UnicodeString comparand) {
        super(operand);
        this.operator = operator;
        this.comparand = comparand;
    }

    public UnicodeString getComparand() {
        return comparand;
    }

    @Override
    public Expression getRhsExpression() {
        return Literal.makeLiteral(new net.sf.saxon.value.StringValue(comparand));
    }
}
