// Stand-in for the engine's literal expression holding a constant value.
package net.sf.saxon.expr;

import net.sf.saxon.om.GroundedValue;

public class Literal extends Expression {

    private final GroundedValue value;

    protected Literal(GroundedValue value) {
        this.value = value;
    }

    public static Literal makeLiteral(GroundedValue value) {
        return new Literal(value);
    }

    public GroundedValue getGroundedValue() {
        return value;
    }
}
