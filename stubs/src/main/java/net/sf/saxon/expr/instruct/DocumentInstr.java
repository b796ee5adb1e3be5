// Stand-in for the engine's document instr.
package net.sf.saxon.expr.instruct;

public class DocumentInstr extends ParentNodeConstructor {
    private String staticBaseURI;

    public String getStaticBaseURIString() {
        return staticBaseURI;
    }
}
