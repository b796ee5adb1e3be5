// Stand-in for the engine's function that maps the context item to a sequence.
package net.sf.saxon.expr;

@FunctionalInterface
public interface ContextMappingFunction {
    net.sf.saxon.om.SequenceIterator map(XPathContext context) throws net.sf.saxon.trans.XPathException;
}
