// Stand-in for the engine's try catch.
package net.sf.saxon.expr;

public class TryCatch extends Expression {
    public static class CatchClause {
        public int slotNumber = -1;
        public Operand catchOp;
        public net.sf.saxon.pattern.QNameTest nameTest;
    }

    private final java.util.List<CatchClause> catchClauses = new java.util.ArrayList<>();

    public java.util.List<CatchClause> getCatchClauses() {
        return catchClauses;
    }
}
