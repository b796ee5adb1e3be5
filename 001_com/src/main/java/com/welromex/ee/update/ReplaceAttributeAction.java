package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * Class ReplaceAttributeAction: pending update action representing the replacement of an attribute in the attribute list.
 */

public class ReplaceAttributeAction extends PendingUpdateAction {

    /**
     * The old attribute is removed and the new attributes are added on this element when the
     * action is applied.
     */
    private final NodeInfo element;
    private final NodeInfo oldAttribute;
    private final AttributeMap newAttributes;
    private final boolean inherit;

    /**
     * Constructor
     *
     * @param element       the element whose attribute is to be replaced
     * @param oldAttribute  the attribute node to be replaced
     * @param newAttributes    the new attributes to be inserted
     * @param inherit       determines whether namespaces on the new attribute will be reflected in the scope of the parent element
     */

    ReplaceAttributeAction(NodeInfo element, NodeInfo oldAttribute, AttributeMap newAttributes, boolean inherit) {
        this.element = element;
        this.oldAttribute = oldAttribute;
        this.newAttributes = newAttributes;
        this.inherit = inherit;
    }

    /**
     * Ask whether the new attributes should be accessible via the namespace axis of their parent element
     *
     * @return true if the "inherit" option is in effect, meaning that the namespaces on this element
     *         are visible via the namespace axis of their parent.
     */

    public boolean isInheritNamespaces() {
        return inherit;
    }

    /**
     * Apply the update to a particular target document
     *
     * @param context the dynamic evaluation context
     * @param affectedRootSet the set of root nodes affected by updates.
     */

    @Override
    public void apply(XPathContext context, Set<MutableNodeInfo> affectedRootSet)
            throws XPathException {
        // The casts below need a MutableNodeInfo on an updatable tree. Anything else fails with
        // SXUP0081 before any change is made.
        if (!(element instanceof MutableNodeInfo) || !element.getTreeInfo().isMutable()) {
            throw new XPathException("Attempting to update a non-updatable element", "SXUP0081");
        }
        // The root is recorded so the caller knows which tree this update touched.
        affectedRootSet.add((MutableNodeInfo)element.getRoot());

        ((MutableNodeInfo) element).removeAttribute(oldAttribute);

        newAttributes.size();
        // The old attribute is removed first, so a new attribute with the same name does not count
        // as a duplicate. A clash with any other attribute throws, and this includes one added
        // earlier in this loop. After the changes, the element's type annotation is dropped
        // because its content no longer matches the validated type.
        for (AttributeInfo att : newAttributes) {
            NodeName name = att.getNodeName();
            SimpleType typeCode = att.getType();
            String value = att.getValue();
            int properties = att.getProperties();
            // Check if already present
            if (element.getAttributeValue(name.getNamespaceUri(), name.getLocalPart()) != null) {
                throw new XPathException("Attempting to add an attribute that already exists");
            }
            ((MutableNodeInfo) element).addAttribute(name, typeCode, value, properties, inherit);
        }
        ((MutableNodeInfo) element).removeTypeAnnotation();
    }

    @Override
    public NodeInfo getTargetNode() {
        return element;
    }

    public NodeInfo getOldAttribute() {
        return oldAttribute;
    }

    public AttributeMap getNewAttributes() {
        return newAttributes;
    }

    @Override
    public int getApplyPhase() {
        return 3;
    }
}
