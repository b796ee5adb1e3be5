// Stand-in for the engine's single xsl:key definition.
package net.sf.saxon.trans;

import net.sf.saxon.expr.Expression;

public class KeyDefinition {
    private final Expression use;

    public KeyDefinition(Expression use) {
        this.use = use;
    }

    public Expression getUse() {
        return use;
    }
}
