package com.welromex.ee.validate;

import com.welromex.ee.schema.EnumerationFacetSet;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.stream.om.FleetingNode;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.ReceiverOption;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;

/**
 * A FieldChecker evaluates a field selection for a constraint or key. It is used as a filter on the stream
 * of startElement() and characters() events for an element. The object maintains state to determine whether
 * the node currently being processed is selected or not, and to accumulate all contained character data.
 */

public class FieldChecker extends AbstractReceiver {

    private final SelectorWatch parentWatch;
    private NamespaceResolver namespaceResolver;
    private final AtomicSequence[] currentRow;
    private final int column;
    private final boolean matchElements;
    private boolean active = false;
    private boolean nillableElement = false;
    private NodeName elementName;
    private SchemaType elementType;
    private final UnicodeBuilder buffer = new UnicodeBuilder();
    private Location textLocationId = null;

    int depth = 0;

    /**
     * Create a FieldChecker
     *
     * @param parentWatch  the table-writing watch
     * @param selection    the pattern identifying nodes that are to be recorded
     * @param currentRow   the array in which the row of key values is being built
     * @param column       the position in the row where this key value is to go
     */

    public FieldChecker(SelectorWatch parentWatch, Pattern selection, AtomicSequence[] currentRow, int column) {
        this.parentWatch = parentWatch;
        this.currentRow = currentRow;
        this.column = column;
        // A field that can select only attributes never buffers element text; its values arrive
        // through notifySelectedAttribute.
        matchElements = selection.getUType().overlaps(UType.ELEMENT);
    }

    /**
     * Set the namespace context in which the expression occurs, for prefix resolution.
     *
     * @param resolver a namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Notify the start of an element
     */

    @Override
    public void startElement(NodeName nameCode, SchemaType typeCode, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        nillableElement = false;
        if (matchElements) {
            // depth is the count of elements open within the selected element, so a start tag at
            // depth 1 or more is a child, which a field element may not have.
            if (depth > 0) {
                final ValidationFailure ve = new ValidationFailure(
                        "An element participating as a field in a constraint cannot have child elements");
                ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                throw ve.makeException();
            }

            elementType = typeCode;
            elementName = nameCode;
            active = true;
            buffer.clear();
        }
        depth++;
    }

    /**
     * Notification of a selected attribute node.
     */

    public void notifySelectedAttribute(FleetingNode attribute, Location locationId) throws XPathException {
        Configuration config = getConfiguration();
        ConversionRules rules = config.getConversionRules();
        AtomicSequence val;
        SimpleType type = (SimpleType) attribute.getSchemaType();
        UnicodeString value = attribute.getUnicodeStringValue();
        // untyped attribute values are not recorded
        if (type.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            return;
        }
        try {
            if (type.isNamespaceSensitive()) {
                try {
                    val = type.getTypedValue(value, namespaceResolver, rules);
                } catch (ValidationException err) {
                    // can happen if the value contains a prefix that cannot be resolved
                    val = null;
                }
            } else if (type.isAtomicType()) {
                // The string is converted using the primitive type, so facets of the derived type
                // are not applied here.
                AtomicType prim = ((AtomicType)type).getPrimitiveItemType();
                StringConverter converter = prim.getStringConverter(getConfiguration().getConversionRules());
                ConversionResult result = converter.convertString(value);
                if (result instanceof ValidationFailure) {
                    val = null;
                } else {
                    val = result.asAtomic();
                }
                if (type instanceof UserAtomicType) {
                    EnumerationFacetSet en = (EnumerationFacetSet)((UserAtomicType)type).getFacet(EnumerationFacetSet.class);
                    if (en != null) {
                        // The value is swapped for the instance shared by the enumeration facet,
                        // if any, presumably so that equal enumeration values compare as one.
                        val = en.getSharedInstance(val);
                    }
                }
            } else {
                try {
                    val = type.getTypedValue(value, namespaceResolver, rules);
                } catch (ValidationException err) {
                    val = null;
                }
            }
        } catch (XPathException err) {
            // Errors other than the caught ValidationExceptions are rethrown as
            // ValidationException.
            throw new ValidationException(err);
        }
        if (val != null) {
            parentWatch.addFieldValue(currentRow, column, val, false, locationId);
        }
    }

    /**
     * Handle text content of an element. Accumulate the string value if the element is
     * known to be active
     */

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties)
            throws XPathException {
        // Only text directly inside the selected element is gathered; at depth 1 the selected
        // element itself is the innermost open element.
        if (active && matchElements && depth == 1) {
            buffer.accept(chars);
        }
        // 512: the nilled-element property bit
        nillableElement = ReceiverOption.contains(properties, 512);
        textLocationId = locationId;
    }

    /**
     * Handle end of element. If this is the active element, compute the typed value of its
     * contents and add an entry to the relevant node-table.
     * If the element has a complex type that does not have simple content, signal this as a
     * validation error.
     */

    @Override
    public void endElement() throws XPathException {
        if (active && matchElements && depth == 1) {
            AtomicSequence val;
            SchemaType eltype = elementType;
            UnicodeString fieldVal = buffer.toUnicodeString();
            // With no type or an anySimpleType annotation, the value is recorded as untypedAtomic.
            if (eltype == null || eltype instanceof AnySimpleType) {
                val = StringValue.makeUntypedAtomic(fieldVal);
            } else {
                SchemaType contentType = eltype;
                if (eltype instanceof ComplexType) {
                    if (((ComplexType) eltype).isSimpleContent()) {
                        contentType = ((ComplexType) eltype).getSimpleContentType();
                    } else {
                        final ValidationFailure err = new ValidationFailure(
                                "The value of a field participating in an identity constraint must have a simple " +
                                        "type, or a complex type with simple content. Element " + elementName.getDisplayName() + " has type " +
                                        eltype.getDescription());
                        err.setConstraintReference(1, "cvc-identity-constraint", "3");
                        throw err.makeException();
                    }
                }
                assert (contentType != null);
                // 513: fingerprint of the built-in type xs:string
                if (contentType.getFingerprint() == 513) {
                    // For xs:string the buffer is taken as is, without any conversion.
                    val = StringValue.makeStringValue(buffer.toString());
                } else if (((SimpleType) contentType).isNamespaceSensitive()) {
                    try {
                        val = ((SimpleType) contentType).getTypedValue(
                                fieldVal, namespaceResolver, getConfiguration().getConversionRules());
                    } catch (ValidationException err) {
                        // A value that cannot be typed is dropped, so the row gets no entry for
                        // this column.
                        val = null;
                    }
                } else if (contentType.isAtomicType()) {
                    AtomicType prim = ((AtomicType)contentType).getPrimitiveItemType();
                    StringConverter converter = prim.getStringConverter(getConfiguration().getConversionRules());
                    ConversionResult result = converter.convertString(fieldVal);
                    if (result instanceof ValidationFailure) {
                        val = null;
                    } else {
                        val = result.asAtomic();
                    }
                    if (contentType instanceof UserAtomicType) {
                        EnumerationFacetSet en = (EnumerationFacetSet)((UserAtomicType)contentType).getFacet(EnumerationFacetSet.class);
                        if (en != null) {
                            val = en.getSharedInstance(val);
                        }
                    }
                } else {
                    try {
                        val = ((SimpleType) contentType).getTypedValue(
                                fieldVal, namespaceResolver, getConfiguration().getConversionRules());
                    } catch (ValidationException err) {
                        val = null;
                    }
                }
            }

            if (val != null) {
                parentWatch.addFieldValue(currentRow, column, val, nillableElement, textLocationId);
            }
        }
        // depth is decremented for every end tag, selected or not, to stay paired with the
        // increment in startElement.
        depth--;
    }

    /**
     * Close the stream
     */

    @Override
    public void close() {
        // After close, characters and endElement ignore any further events.
        active = false;
    }

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }
}
