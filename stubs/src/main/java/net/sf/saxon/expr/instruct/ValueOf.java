// Stand-in for the engine's instruction that writes a text node (optionally with escaping disabled).
package net.sf.saxon.expr.instruct;

import net.sf.saxon.expr.Expression;

public class ValueOf extends Expression {
    private final Expression select;
    private final boolean disableEscaping;
    private final boolean noNodeIfEmpty;

    public ValueOf(Expression select, boolean disableEscaping, boolean noNodeIfEmpty) {
        this.select = select;
        this.disableEscaping = disableEscaping;
        this.noNodeIfEmpty = noNodeIfEmpty;
    }

    private boolean disableOutputEscaping;

    /**
     * Ignores the constructor's disableEscaping flag, so this is always false, unlike Saxon.
     */
    public boolean isDisableOutputEscaping() {
        return disableOutputEscaping;
    }
}
