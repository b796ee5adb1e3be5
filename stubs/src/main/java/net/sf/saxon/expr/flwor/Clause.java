// Stand-in for the engine's clause.
package net.sf.saxon.expr.flwor;

public class Clause {
    /**
     * Always empty here; Saxon clauses return the variables they bind.
     */
    public LocalVariableBinding[] getRangeVariables() {
        return new LocalVariableBinding[0];
    }
}
