// Stand-in for the engine's factory of stylesheet element nodes.
package net.sf.saxon.style;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.accum.AccumulatorRegistry;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.NodeImpl;
import net.sf.saxon.type.SchemaType;

/**
 * makeElementNode, makeXSLElement and isElementAvailable throw UnsupportedOperationException,
 * unlike Saxon, which builds stylesheet element nodes and answers element-available queries.
 */
public class StyleNodeFactory implements NodeFactory {

    protected Configuration config;
    private final Compilation compilation;

    public StyleNodeFactory(Configuration config, Compilation compilation) {
        this.config = config;
        this.compilation = compilation;
    }

    public Compilation getCompilation() {
        return compilation;
    }

    @Override
    public ElementImpl makeElementNode(NodeInfo parent, NodeName elemName, SchemaType elemType, boolean isNilled,
                                       AttributeMap attlist, NamespaceMap namespaces, PipelineConfiguration pipe,
                                       Location location, int sequenceNumber) {
        throw new UnsupportedOperationException("StyleNodeFactory.makeElementNode");
    }

    protected StyleElement makeXSLElement(int f, NodeImpl parent) {
        throw new UnsupportedOperationException("StyleNodeFactory.makeXSLElement");
    }

    public boolean isElementAvailable(NamespaceUri uri, String localName, boolean instructionsOnly) {
        throw new UnsupportedOperationException("StyleNodeFactory.isElementAvailable");
    }

    public PrincipalStylesheetModule newPrincipalModule(XSLPackage node) throws net.sf.saxon.trans.XPathException {
        return new PrincipalStylesheetModule(node);
    }

    public AccumulatorRegistry makeAccumulatorManager() {
        return new AccumulatorRegistry();
    }
}
