package com.welromex.ee.validate;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;

/**
 * A SkipValidator performs no validation: it passes on every event, removing all type
 * annotations, so that elements are annotated xs:untyped and attributes xs:untypedAtomic.
 * It is used for content matched by a wildcard with processContents="skip", and on its own as
 * the receiver that strips type annotations (validation="strip").
 */

public class SkipValidator extends ContentValidator {

    /**
     * Create a SkipValidator
     *
     * @param next the receiver to which the events are passed
     */

    public SkipValidator(Receiver next) {
        // The same SkipValidator also serves as the validator for every descendant, so it has no
        // state to set up for each level.
        super(next);
    }

    /**
     * No type governs skipped content
     *
     * @return null
     */

    @Override
    public SchemaType getSchemaType() {
        return null;
    }

    /**
     * Children of skipped content are skipped in the same way. A SkipValidator holds no state
     * of its own, so the same one serves for every level.
     *
     * @return this validator
     */

    @Override
    protected ContentValidator getChildValidator() {
        return this;
    }

    /**
     * Attributes of skipped content lose their type annotations
     *
     * @param in                   the attributes
     * @param additionalNamespaces not used: no attributes are added
     * @return the attributes, annotated as xs:untypedAtomic
     */

    @Override
    public AttributeMap validateAttributes(AttributeMap in, List<NamespaceBinding> additionalNamespaces) {
        // An empty map is returned as it stands, because it has no annotations to remove.
        if (in.size() == 0) {
            return in;
        }
        // Each attribute keeps its name, value, location and properties; only its type becomes
        // xs:untypedAtomic.
        List<AttributeInfo> list = new ArrayList<>(in.size());
        for (AttributeInfo att : in) {
            list.add(new AttributeInfo(att.getNodeName(), BuiltInAtomicType.UNTYPED_ATOMIC,
                    att.getValue(), att.getLocation(), att.getProperties()));
        }
        return SequenceTool.attributeMapFromList(list);
    }

    /**
     * The supplied type is ignored, and the element is always annotated xs:untyped.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        // ValidationStack clears childValidator before this call and makes a new SkipValidator if
        // it is still null. Setting it to this reuses one instance for the whole skipped subtree.
        childValidator = this;
        nextReceiver.startElement(elemName, Untyped.getInstance(), validateAttributes(attributes, null),
                namespaces, location, properties);
    }

    /**
     * The events carry no type annotations once they have passed through this filter
     *
     * @return false
     */

    @Override
    public boolean usesTypeAnnotations() {
        return false;
    }
}
