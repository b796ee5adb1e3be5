// Stand-in for the engine's parentless node (kind, name and string value as set).
package net.sf.saxon.tree.util;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.str.UnicodeString;

public class Orphan implements NodeInfo {
    private final Configuration config;
    private short kind;
    private NodeName nodeName;
    private UnicodeString stringValue;

    public Orphan(Configuration config) {
        this.config = config;
    }

    public void setNodeKind(short kind) {
        this.kind = kind;
    }

    public int getNodeKind() {
        return kind;
    }

    public void setNodeName(NodeName nodeName) {
        this.nodeName = nodeName;
    }

    public void setStringValue(UnicodeString stringValue) {
        this.stringValue = stringValue;
    }

    public UnicodeString getUnicodeStringValue() {
        return stringValue;
    }

    public String getStringValue() {
        return stringValue == null ? "" : stringValue.toString();
    }

    private net.sf.saxon.type.SchemaType typeAnnotation;

    public void setTypeAnnotation(net.sf.saxon.type.SchemaType type) {
        this.typeAnnotation = type;
    }

    /**
     * Returns null when nothing was set; Saxon's Orphan then gives xs:untyped for elements and
     * xs:untypedAtomic for attributes.
     */
    public net.sf.saxon.type.SchemaType getSchemaType() {
        return typeAnnotation;
    }
}
