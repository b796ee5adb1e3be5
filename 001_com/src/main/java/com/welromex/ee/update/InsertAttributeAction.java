package com.welromex.ee.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;

/**
 * A pending update action to insert an attribute node into an element.
 * <p>This {@code UpdateAction} throws a {@link net.sf.saxon.trans.XPathException}
 * with error code XUDY0021 if the action is carried out and the target element already has
 * an attribute with the same name.</p>
 */

public class InsertAttributeAction extends PendingUpdateAction {

    private final MutableNodeInfo element;
    private final NodeName name;
    private final SimpleType typeCode;
    private final String value;
    private final int properties;
    private final boolean inherit;

    /**
     * Insert a new attribute acting as a child of a given element node. If an attribute with the
     * same name is already present, an error is raised with error code XUDY0021
     *
     * @param element  the parent element
     * @param name     the name of the new attribute
     * @param typeCode the type annotation of the new attribute
     * @param value    the string value of the new attribute
     * @param properties bit fields representing properties of the new attribute, for example is-id, is-idref
     * @param inherit  the inherit-namespaces setting to use when adding the attribute
     */

    InsertAttributeAction(/*@Nullable*/ MutableNodeInfo element, /*@Nullable*/ NodeName name,
                                 /*@Nullable*/ SimpleType typeCode, /*@Nullable*/ String value, int properties,
                                 boolean inherit) {
        this.element = element;
        // The name goes through fixNodeName so that a name taken from an existing attribute no
        // longer depends on that node once the action is queued.
        this.name = fixNodeName(name);
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
        this.inherit = inherit;
    }

    /**
     * Get inheritNamespaces property value
     *
     * @return true if we need to inherit namespaces
     */
    public boolean isInheritNamespaces() {
        return inherit;
    }

    /**
     * Both checks run before anything changes, so a failing check leaves the element and
     * affectedRootSet untouched.
     */
    @Override
    public void apply(/*@NotNull*/ XPathContext context, Set<MutableNodeInfo> affectedRootSet)
            throws XPathException {

        if (!element.getTreeInfo().isMutable()) {
            throw new XPathException("Attempting to update a non-updatable element", "SXUP0081");
        }

        // The check looks at the element as it stands when the action is applied. An attribute of
        // the same name added by an action applied earlier therefore also raises XUDY0021.
        if (element.getAttributeValue(name.getNamespaceUri(),
                name.getLocalPart()) != null) {
            throw new XPathException(
                    "Attempt to insert an attribute " + name.getDisplayName() +
                            " that is already present on the target element", "XUDY0021");
        }

        // The root is recorded before addAttribute runs, so it stays in the set even if that call
        // throws.
        affectedRootSet.add((MutableNodeInfo)element.getRoot());
        element.addAttribute(name, typeCode, value, properties, inherit);
        // Any type annotation on the element was assigned without the new attribute, so it is
        // dropped once the attribute is added.
        element.removeTypeAnnotation();
    }

    /**
     * Get the node that is the target of this pending update action
     *
     * @return the target node
     */
    /*@Nullable*/
    @Override
    public NodeInfo getTargetNode() {
        return element;
    }

    /**
     * Get the name of the attribute being inserted
     *
     * @return the name of the new attribute
     */

    /*@NotNull*/
    public NodeName getAttributeName() {
        return name;
    }

    /**
     * Get the type code of the attribute being inserted
     *
     * @return the type-code of the new attribute.
     */

    /*@NotNull*/
    public SimpleType getNewTypeCode() {
        return typeCode;
    }

    /**
     * Get the string value of the attribute being inserted
     *
     * @return the string value of the new attribute.
     */

    /*@NotNull*/
    public String getNewStringValue() {
        return value;
    }

    /**
     * Get the application phase for this action. This is an integer that is used to sequence
     * the application of different kinds of update operation.
     *
     * @return an integer indicating the application phase
     */

    @Override
    public int getApplyPhase() {
        // Every attribute insertion shares phase 2. Changing the number changes where these
        // actions run relative to other kinds of action.
        return 2;
    }

}
