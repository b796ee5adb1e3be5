// Stand-in for the engine's simple node constructor.
package net.sf.saxon.expr.instruct;

public abstract class SimpleNodeConstructor extends Instruction {

    public net.sf.saxon.om.NodeName evaluateNodeName(net.sf.saxon.expr.XPathContext context) throws net.sf.saxon.trans.XPathException {
        // Throws in this stub, whereas Saxon evaluates the node name.
        throw new UnsupportedOperationException("SimpleNodeConstructor.evaluateNodeName");
    }
}
