// Stand-in for the engine's fold.
package net.sf.saxon.functions;

public interface Fold {

    void processItem(net.sf.saxon.om.Item item) throws net.sf.saxon.trans.XPathException;

    boolean isFinished();

    net.sf.saxon.om.Sequence result() throws net.sf.saxon.trans.XPathException;
}
