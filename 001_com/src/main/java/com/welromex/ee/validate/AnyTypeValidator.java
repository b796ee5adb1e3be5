/*
 * Checks the direct content of an element whose type is xs:anyType against the fixed or default
 * value taken from its declaration. Deeper content is passed on to the LaxValidator superclass
 * unchecked. startElement reports child elements when a fixed value applies, and it records that
 * children were seen. characters buffers text only when a fixed or default value exists.
 * endElement then compares the buffered text with the fixed value, or inserts the fixed or default
 * text before passing the end event on.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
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
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * This class handles the validation of elements whose content is xs:anyType.
 * It is not concerned with what goes on below elements at depth of 2 or more;
 * the only purpose of the class is to detect and report violations of fixed
 * values, and to supply fixed or default values, at depth 1.
 */

public class AnyTypeValidator extends LaxValidator {

    UnicodeString fixedValue = null;
    UnicodeString defaultValue = null;

    /**
     * Once set, this stops a default value being added to an element that has element children,
     * even when it has no text.
     */
    boolean foundChildren = false;
    /**
     * Created on the first text event, so it stays null when there is no text or when neither
     * value is declared.
     */
    UnicodeBuilder buffer;

    public AnyTypeValidator(Receiver next) {
        super(next);
    }

    public AnyTypeValidator(ElementDecl elementDecl, Receiver next) {
        super(next);
        if (elementDecl != null) {
            AtomicSequence fixed = elementDecl.getFixedValue();
            if (fixed != null) {
                // The fixed value is held as its string form, so the later check compares
                // characters rather than typed values.
                fixedValue = ((AtomicValue) fixed).getUnicodeStringValue();
            }
            defaultValue = elementDecl.getDefaultValueLexicalForm();

        }
    }

    /**
     * Handle an element-start event
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type,
                             AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // Once the element is locally invalid, its children go to a SkipValidator and are passed
        // on as xs:anyType, with no fixed-value check.
        if (locallyInvalid) {
            childValidator = new SkipValidator(nextReceiver);
            nextReceiver.startElement(elemName, AnyType.getInstance(),
                                      attributes, namespaces, location, properties);
            return;
        }

        if (fixedValue != null) {
            String message = "Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                    " cannot appear here, because the containing " +
                    getContainingElementName() + " element has fixed content";

            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
        }
        foundChildren = true;
        super.startElement(elemName, type, attributes, namespaces, location, properties);

    }

    /**
     * Handle a text-node event
     */

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        if (fixedValue != null || defaultValue != null) {
            if (buffer == null) {
                buffer = new UnicodeBuilder();
            }
            // Text is gathered across calls: "ab" followed by "c" gives "abc".
            buffer.accept(chars);
        }
        super.characters(chars, locationId, properties);
    }

    /**
     * Handle an end-element event
     */
    @Override
    public void endElement() throws XPathException {
        if (fixedValue != null) {
            if (buffer == null || buffer.isEmpty()) {
                // Calling characters here also puts the fixed value into the buffer as well as
                // sending it downstream.
                characters(fixedValue, Loc.NONE, 0);
            } else {
                // Equality is exact, so " 5" does not match a fixed value of "5", since no
                // whitespace is trimmed.
                if (!buffer.toUnicodeString().equals(fixedValue)) {
                    String message = "The content of " +
                            getContainingElementName() +
                            " differs from the fixed value defined in the schema. Fixed value is " +
                            Err.wrap(fixedValue, Err.VALUE) + ", actual value is " +
                            Err.wrap(buffer.toString(), Err.VALUE);

                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    ve.setSchemaType(getSchemaType());
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }

        if (defaultValue != null && !isNilled()) {
            // If a fixed value was just inserted, the buffer is no longer empty, so the default is
            // not added on top of it.
            if (!foundChildren && (buffer == null || buffer.isEmpty())) {
                characters(defaultValue, Loc.NONE, 0);
            }
        }
        // The superclass end event comes last, so any inserted text lands inside the element.
        super.endElement();
    }
}
