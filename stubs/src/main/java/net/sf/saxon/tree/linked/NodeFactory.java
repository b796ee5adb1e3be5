// Stand-in for the engine's factory of linked-tree element nodes.
package net.sf.saxon.tree.linked;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.type.SchemaType;

public interface NodeFactory {

    ElementImpl makeElementNode(NodeInfo parent, NodeName elemName, SchemaType elemType, boolean isNilled,
                                AttributeMap attlist, NamespaceMap namespaces, PipelineConfiguration pipe,
                                Location locationId, int sequenceNumber);

    default TextImpl makeTextNode(NodeInfo parent, net.sf.saxon.str.UnicodeString content) {
        return new TextImpl(content);
    }
}
