// Stand-in for the engine's element of the linked tree.
package net.sf.saxon.tree.linked;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.SchemaType;

public class ElementImpl extends NodeImpl implements Location, net.sf.saxon.om.NamespaceResolver {

    private NodeName nodeName;
    private SchemaType type;
    private AttributeMap attributes;
    private NodeInfo parent;
    private int sequence;
    private NamespaceMap namespaceMap;
    private String systemId;
    private int lineNumber = -1;
    private int columnNumber = -1;

    public void initialise(NodeName elemName, SchemaType elementType, AttributeMap atts, NodeInfo parent, int sequenceNumber) {
        this.nodeName = elemName;
        this.type = elementType;
        this.attributes = atts;
        this.parent = parent;
        this.sequence = sequenceNumber;
    }

    @Override
    public NodeImpl getParent() {
        return (NodeImpl) parent;
    }

    @Override
    public int getNodeKind() {
        return net.sf.saxon.type.Type.ELEMENT;
    }

    @Override
    public String getPrefix() {
        return nodeName.getPrefix();
    }

    @Override
    public net.sf.saxon.om.NamespaceUri getNamespaceUri() {
        return nodeName.getNamespaceUri();
    }

    @Override
    public String getLocalPart() {
        return nodeName.getLocalPart();
    }

    @Override
    public int getFingerprint() {
        return nodeName.hasFingerprint() ? nodeName.getFingerprint() : nodeName.obtainFingerprint(getNamePool());
    }

    public NodeName getNodeName() {
        return nodeName;
    }

    @Override
    public String getAttributeValue(net.sf.saxon.om.NamespaceUri uri, String local) {
        return attributes == null ? null : attributes.getValue(uri, local);
    }

    @Override
    public net.sf.saxon.om.NamespaceUri getURIForPrefix(String prefix, boolean useDefaultNamespace) {
        return namespaceMap == null ? null : namespaceMap.getURIForPrefix(prefix, useDefaultNamespace);
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    public AttributeMap attributes() {
        return attributes;
    }

    public void setNamespaceMap(NamespaceMap namespaces) {
        this.namespaceMap = namespaces;
    }

    @Override
    public NamespaceMap getAllNamespaces() {
        return namespaceMap;
    }

    public void setLocation(String systemId, int line, int column) {
        this.systemId = systemId;
        this.lineNumber = line;
        this.columnNumber = column;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }
}
