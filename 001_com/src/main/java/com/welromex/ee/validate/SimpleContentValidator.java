/*
 * Validates an element whose content is a simple type. Character events are passed on and also
 * collected into a buffer. endElement then checks the collected text against the simple type or
 * the element's fixed value, or supplies the default when nothing was received. Child elements are
 * reported and then passed on with the AnyType annotation to an AnyTypeValidator. Nilled elements
 * are checked instead for having no text and no fixed value. Every path through endElement ends by
 * calling the superclass's endElement, so the end event is passed on even after an error.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;

/**
 * This class performs validation of an element having simple content.
 * Child elements are reported as validation errors.
 */

public class SimpleContentValidator extends AttributeValidator {
    /**
     * The type annotation of the outer element
     */
    private SchemaType schemaType;
    /**
     * The type the text is checked against: the element's type itself when it is simple, otherwise
     * the simple content type of its complex type.
     */
    private SimpleType simpleType;
    private ValueConstraint fixedValue = null;
    /**
     * Lexical form of fixedValue, kept so endElement can validate it, insert it and quote it in
     * messages.
     */
    private UnicodeString fixedValueLexicalForm = null;
    private ValueConstraint defaultValue = null;
    /**
     * When true, a default or fixed value is validated against simpleType before it is inserted.
     * After construction it is true only when a declaration exists and the type in use is a
     * different object from the declared type. A later setSchemaType call sets it back to true.
     */
    private boolean needToValidateConstraint = false;

    // Buffer used to accumulate the node's content
    private final UnicodeBuilder buffer = new UnicodeBuilder();


    /**
     * SimpleContentValidator: validate an element whose content is of simple type
     *
     * @param declaration the element declaration, if there is one, otherwise null
     * @param type        the type annotation of the (outer) element
     * @param next        the Receiver to which events are passed
     * @throws MissingComponentException - if a Schema component required during validation is missing
     */

    public SimpleContentValidator(ElementDecl declaration, SchemaType type, Receiver next)
            throws MissingComponentException {
        super(next);

        setSchemaType(type);  // calls setAnnotation()

        // Without a declaration there are no default or fixed values, and nillability is not set
        // here.
        if (declaration != null) {
            defaultValue = declaration.getDefaultValueConstraint();
            fixedValue = declaration.getFixedValueConstraint();
            if (fixedValue != null) {
                fixedValueLexicalForm = fixedValue.getLexicalForm();
            }
            setNillability(declaration.isNillable() ? Nillability.ALLOWED : Nillability.DISALLOWED);
            needToValidateConstraint = type != declaration.getType();
        } else {
            needToValidateConstraint = false;
        }
    }

    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }

    /**
     * Any type that is not simple is cast to UserComplexType, so it must be one. Its combined
     * attribute group is then handed to setAttributeGroup.
     */
    public void setSchemaType(SchemaType type) throws MissingComponentException {
        this.schemaType = type;
        if (type.isSimpleType()) {
            this.simpleType = (SimpleType)type;
        } else {
            UserComplexType ctype = (UserComplexType)type;
            simpleType = ctype.getSimpleContentType();
            setAttributeGroup(ctype.getCombinedAttributeGroup());
        }
        setAnnotation(schemaType);
        // Setting a type this way turns constraint validation on. The constructor overrides this
        // from the declaration afterwards.
        needToValidateConstraint = true;
    }

    /**
     * Any child element is invalid here. It is reported and then still passed on with AnyType as
     * its type.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties)
            throws XPathException {
        // Child elements are not allowed

        String message = "Invalid child element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) + ", " + getContainingElementName() +
                " must have simple content";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        ve.setSchemaType(schemaType);
        reportValidationError(ve, true, location);

        // continue anyway, with validation turned off
        super.startElement(elemName, AnyType.getInstance(), attributes, namespaces, location, properties);
    }

    /**
     * Get the validator to be used for validating child elements
     *
     * @return the child validator
     */

    @Override
    protected ContentValidator getChildValidator() {
        // Children of an element with simple content go to an AnyTypeValidator that writes to the
        // same next receiver.
        return new AnyTypeValidator(getNextReceiver());
    }

    /**
     * Handle a sequence of character data events
     *
     * @param chars      the characters
     * @param locationId the location of the event in the source
     * @param properties the properties of the event
     */

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Each chunk is buffered as well as forwarded, because endElement needs the element's
        // complete text.
        checkNoCharactersWhenNil(locationId);
        buffer.accept(chars);
        if (getNillability() == Nillability.ALLOWED) {
            properties |= 0x200;  // mark the content as belonging to a nillable element
        }
        // Forwarded with the properties unchanged apart from the bit added above.
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Handle an end element event
     */

    @Override
    public void endElement() throws XPathException {
        // In the nilled case, each failure is reported and the element is ended at once. So at
        // most one of the two nil errors is reported, and text takes precedence over a fixed
        // value.
        if (isNilled()) {
            // Must have no character content
            if (!buffer.isEmpty()) {
                String message = "The " + getContainingElementName() + " has xsi:nil='true' so it cannot have character content";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(schemaType);
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
            // Element cannot have a fixed value
            if (fixedValue != null) {
                String message = "The " + getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(schemaType);
                reportValidationError(ve, true, getContainingElementLocationId());
                super.endElement();
                return;
            }
        } else {
            // Any characters at all, even whitespace only, make the buffer non-empty, so the
            // default applies only when no characters were received. If an element has both a
            // default and a fixed value, an empty element takes this default branch.
            if (defaultValue != null && buffer.isEmpty()) {
                if (needToValidateConstraint) {
                    ValidationFailure err = simpleType.validateContent(
                            defaultValue.getLexicalForm(),
                            getNamespaceResolver(),
                            getConfiguration().getConversionRules());
                    if (err != null) {
                        String message = "The default value " + Err.wrap(defaultValue.getLexicalForm(), Err.VALUE) + " for " +
                                getContainingElementName() + " does not match the type " +
                                simpleType.getDescription() + ": " + err.getMessage();
                        // The failure returned by the type is reused, with its message rewritten
                        // to name the default value and the element.
                        err.setMessage(message);
                        err.setSchemaType(simpleType);
                        err.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(err, true, getContainingElementLocationId());
                        super.endElement();
                        return;
                    }
                }
                // Going through characters() puts the default into the buffer and sends it on to
                // the next receiver. The inserted text is not checked again after this.
                characters(defaultValue.getLexicalForm(), Loc.NONE, 8);  // flag the content as defaulted
            } else if (fixedValue != null) {
                // An empty element takes the fixed value. Non-empty content must first be valid
                // for the type, and its typed value is then tested with fixedValue.matches rather
                // than compared as a string.
                if (buffer.isEmpty()) {
                    if (needToValidateConstraint) {
                        ValidationFailure err = simpleType.validateContent(
                                fixedValueLexicalForm,
                                getNamespaceResolver(),
                                getConfiguration().getConversionRules());
                        if (err != null) {
                            String message = "The fixed value " + Err.wrap(fixedValueLexicalForm, Err.VALUE) + " for " +
                                    getContainingElementName() + " does not match the type " +
                                    simpleType.getDescription() + ": " + err.getMessage();
                            ValidationFailure ve = new ValidationFailure(message);
                            ve.setSchemaType(simpleType);
                            ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                            reportValidationError(ve, true, getContainingElementLocationId());
                            super.endElement();
                            return;
                        }
                    }
                    // Unlike the default, the fixed value is sent with properties 0.
                    characters(fixedValueLexicalForm, Loc.NONE, 0);
                } else {
                    ValidationFailure err = simpleType.validateContent(
                            buffer.toUnicodeString(), getNamespaceResolver(), getConfiguration().getConversionRules());
                    if (err != null) {
                        String message =
                                "The content " + Err.wrap(buffer.toString(), Err.VALUE) + " of " + getContainingElementName() +
                                        " does not match the required simple type. " + err.getMessage();
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setSchemaType(simpleType);
                        ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                        reportValidationError(ve, true, getContainingElementLocationId());
                        super.endElement();
                        return;
                    }
                    AtomicSequence actual = simpleType.getTypedValue(
                            buffer.toUnicodeString(), getNamespaceResolver(), getConfiguration().getConversionRules());
                    // A mismatch is reported but does not return early; the element still ends
                    // through the final super.endElement.
                    if (!fixedValue.matches(actual)) {
                        String message = "The content " + Err.wrap(buffer.toString(), Err.VALUE) + " of " + getContainingElementName() +
                                " does not match the fixed value " + Err.wrap(fixedValueLexicalForm, Err.VALUE);
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setSchemaType(simpleType);
                        ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                        reportValidationError(ve, true, getContainingElementLocationId());
                    }
                }
            } else {
                // This branch passes the validation context as the conversion rules, whereas the
                // default and fixed branches use the configuration's rules.
                ConversionRules rules = getValidationContext();
                ValidationFailure err = simpleType.validateContent(
                        buffer.toUnicodeString(),
                        getNamespaceResolver(),
                        rules);
                if (err != null) {
                    String message =
                            "The content " + Err.wrap(buffer.toString(), Err.VALUE) + " of " + getContainingElementName() +
                                    " does not match the required simple type. " + err.getMessage();
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setSchemaType(simpleType);
                    ve.setConstraintReference(2, "cvc-datatype-valid", "1");
                    reportValidationError(ve, true, getContainingElementLocationId());
                    super.endElement();
                    return;
                }
            }

        }
        // Reached for a nilled element with no errors, after a default or fixed value is inserted,
        // after a fixed-value mismatch, or when the content is valid.
        super.endElement();
    }

}
