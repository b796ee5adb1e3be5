package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.ValueConstraint;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * Validator that validates content in lax mode
 */

public class LaxValidator extends ContentValidator {

    /**
     * Create a LaxValidator
     *
     * @param next The next receiver in the pipeline
     */

    public LaxValidator(Receiver next) {
        // Lax validation has no fixed governing type at this level, so getSchemaType() always
        // returns null.
        super(next);
    }

    @Override
    public SchemaType getSchemaType() {
        return null;
    }

    /**
     * Notify the start of an element
     *
     * @param elemName   the name of the element
     * @param type       the type annotation of the element
     * @param attributes the attribute map holding the attributes of this element
     * @param namespaces the in-scope namespaces of this element: generally this is all the in-scope
     *                   namespaces, without relying on inheriting namespaces from parent elements
     * @param location   the location of the element node
     * @param properties bit-significant properties of the element node
     * @throws net.sf.saxon.trans.XPathException if validation fails
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {

        // The fingerprint is obtained from the configuration's name pool, so the global
        // declaration can be looked up by number; decl is null when no global element of this name
        // is declared.
        int fp = elemName.obtainFingerprint(getNamePool());
        ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fp);


        // The child validator must exist before the attributes are processed, because its
        // annotation replaces the supplied type just before the event is passed on.
        makeChildValidator(decl, elemName.getStructuredQName(), location, Validation.LAX);

        // A new child element counts as content of the current element, which is not allowed if
        // that element was nilled.
        checkNoChildrenWhenNil(location);

        // Attributes are rebuilt one by one in their original order, each replaced by its
        // validated form.
        List<AttributeInfo> attList = new ArrayList<AttributeInfo>(attributes.size());
        for (AttributeInfo att : attributes) {
            attList.add(processAttribute(att));
        }

        AttributeMap validatedAtts = SequenceTool.attributeMapFromList(attList);
        // The type supplied by the caller is discarded; the element is passed on with whatever
        // annotation the child validator assigned.
        type = childValidator.getAnnotation();


        super.startElement(elemName, type, validatedAtts, namespaces, location, properties);

    }

    /**
     * Underlying method to manage access to the child validator, so that it can be supplied by
     * a subclass
     * @return the child validator
     */

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Do lax validation of an attribute. Note that this also takes care of checking the constraint
     * on a fixed value.
     *
     * @param att the attribute to be processed
     * @return an AttributeInfo representing the attribute, after validation.
     * @throws XPathException if validation fails
     */

    protected AttributeInfo processAttribute(AttributeInfo att) throws XPathException {
        // The raw value is kept for the output attribute and the fixed-value check, while the
        // schema check uses a tidied view of it.
        String value = att.getValue();
        // Untyped atomic stays the annotation when there is no global declaration or when the
        // value fails validation, so the attribute still passes through.
        SimpleType annotation = BuiltInAtomicType.UNTYPED_ATOMIC;

        AttributeDecl decl = (AttributeDecl) getConfiguration().getAttributeDeclaration(
                att.getNodeName().getStructuredQName());
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            // A null result means the value is valid for the declared simple type.
            ValidationFailure err = type.validateContent(StringView.of(att.getValue()).tidy(), getNamespaceResolver(), getConfiguration().getConversionRules());
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                err.setSchemaType(type);
                // The false flag is passed through to reportValidationError; afterwards the
                // attribute keeps its original value and untyped annotation.
                reportValidationError(err, false, att.getLocation());
            } else {
                if (type instanceof UserAtomicType) {
                    value = ((UserAtomicType) type).getSharedInstance(value);
                }
                annotation = type;
                ValueConstraint constraint = decl.getFixedValueConstraint();
                // The fixed value is checked only once the value is known to be valid for its
                // type.
                if (constraint != null && !constraint.testFixedValue(getConfiguration(), StringView.of(value).tidy(), type, getNamespaceResolver())) {
                    AtomicSequence fixed = decl.getFixedValue();
                    final String message = "The actual value " + Err.wrap(value, 4) + " of attribute " +
                            Err.wrap(att.getNodeName().getDisplayName(), 2) + " does not match the required fixed value "
                            + (fixed instanceof AtomicValue ? Err.wrap(fixed.getUnicodeStringValue(), 4) : "");
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    ve.setSchemaType(type);
                    reportValidationError(ve, false, att.getLocation());
                }
            }
        }


        return new AttributeInfo(
                att.getNodeName(), annotation, value,
                att.getLocation(), att.getProperties());
    }


    /**
     * Handle a text node.
     *
     * @param chars      the characters
     * @param locationId the location of the node in the source, or of the instruction that created it
     * @param properties Bit fields holding the character properties
     * @throws net.sf.saxon.trans.XPathException
     *          if validation fails
     */
    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Text inside a nilled element is a content error, so it is checked before the characters
        // are passed on.
        checkNoCharactersWhenNil(locationId);
        super.characters(chars, locationId, properties);
    }

}
