// Stand-in for the engine's action.
package net.sf.saxon.om;

@FunctionalInterface
public interface Action {

    void doAction() throws net.sf.saxon.trans.XPathException;
}

