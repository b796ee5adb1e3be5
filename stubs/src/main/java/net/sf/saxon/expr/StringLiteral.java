// Stand-in for the engine's string literal expression.
package net.sf.saxon.expr;

import net.sf.saxon.value.StringValue;

public class StringLiteral extends Literal {
    public StringLiteral(String value) {
        super(new StringValue(value));
    }

    public net.sf.saxon.str.UnicodeString getString() {
        return ((StringValue) getGroundedValue()).getUnicodeStringValue();
    }

    public String stringify() {
        return ((StringValue) getGroundedValue()).getStringValue();
    }
}
