package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;

/**
 * The ValidationStack is the stage of the validation pipeline that holds one
 * {@link ContentValidator} for each open element. Element events are handed to the validator
 * of the parent element, which chooses the validator for the child; character events go to the
 * validator of the current element; and an end tag goes to the validator of the element that
 * ends. At the outermost level a validator for the whole document (or the element being
 * validated) decides how the top-level element is validated: against a supplied initial
 * validator, a required type, or a global element declaration.
 */

public class ValidationStack extends ValidatingFilter {

    private final int validationMode;
    private final SchemaType schemaType;
    /**
     * There is one validator per open element, above a TopLevelValidator that is created lazily.
     * The TopLevelValidator is never popped by endElement, so it stays at the bottom between
     * top-level elements.
     */
    private final Stack<ContentValidator> validatorStack = new Stack<>();
    private ContentValidator initialValidator;
    private NodeName topLevelElement;
    private boolean isNilled = false;
    private List<ValidationFailure> xsiValidationErrors = null;

    /**
     * Create a ValidationStack
     *
     * @param destination    the receiver of the validated events
     * @param validationMode the validation mode for the top-level element, for example
     *                       {@link Validation#STRICT} or {@link Validation#LAX}
     * @param schemaType     the type required for the top-level element, or null
     */

    public ValidationStack(Receiver destination, int validationMode, SchemaType schemaType) {
        super(destination);
        this.validationMode = validationMode;
        this.schemaType = schemaType;
    }

    /**
     * Supply the validator to be used for the top-level element. This is used when validating
     * an element rather than a document.
     *
     * @param validator the validator for the top-level element
     */

    public void setInitialValidator(ContentValidator validator) {
        this.initialValidator = validator;
    }

    /**
     * Require the top-level element to have a given name
     *
     * @param name the required name
     */

    public void setTopLevelElement(NodeName name) {
        this.topLevelElement = name;
    }

    /**
     * Say whether the element about to be started has xsi:nil="true". This is called by the
     * preceding {@link XSIAttributeHandler} before each start tag.
     *
     * @param nilled true if the element is nilled
     */

    public void setIsNilled(boolean nilled) {
        this.isNilled = nilled;
    }

    /**
     * Supply the errors found in the xsi: attributes of the element about to be started; they are
     * reported when the start tag arrives
     *
     * @param errors the errors (the list is reused by the caller for the next element)
     */

    public void setXsiValidationErrors(List<ValidationFailure> errors) {
        this.xsiValidationErrors = errors;
    }

    /**
     * The first event arrives with an empty stack, so the outermost validator is created at that
     * point. It shares this stage's validation context.
     */
    private ContentValidator currentValidator() {
        if (validatorStack.isEmpty()) {
            ContentValidator top = new TopLevelValidator(nextReceiver);
            top.setValidationContext(getValidationContext());
            validatorStack.push(top);
        }
        return validatorStack.peek();
    }

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        // Errors in the xsi: attributes are reported at the location of the start tag, before the
        // element is dispatched. The list is cleared because the caller reuses it for the next
        // element.
        if (xsiValidationErrors != null && !xsiValidationErrors.isEmpty()) {
            for (ValidationFailure err : xsiValidationErrors) {
                reportValidationError(err, true, location);
            }
            xsiValidationErrors.clear();
        }
        ContentValidator parent = currentValidator();
        // This is cleared so that a choice left over from an earlier sibling is not taken as the
        // validator for this element. If it is still null after the call, the element is skipped.
        parent.childValidator = null;
        parent.startElement(elemName, type, attributes, namespaces, location, properties);
        ContentValidator child = parent.childValidator;
        if (child == null) {
            child = new SkipValidator(nextReceiver);
        }
        // Only settings the chosen validator lacks are filled in. A validator that was given its
        // own context, resolver or containing element keeps them.
        if (child.getValidationContext() == null) {
            child.setValidationContext(getValidationContext());
        }
        if (child.getNamespaceResolver() == null) {
            child.setNamespaceResolver(namespaces);
        }
        if (child.getContainingElement() == null) {
            child.setContainingElement(elemName.getStructuredQName(), location);
        }
        // xsi:nil is passed on only to validators that do not ignore nillability. The flag is
        // reset on every start tag so it cannot carry over to the next element.
        if (isNilled && child.getNillability() != ContentValidator.Nillability.IGNORED) {
            child.setNilled(true);
        }
        isNilled = false;
        validatorStack.push(child);
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Character data outside any element goes to the TopLevelValidator.
        currentValidator().characters(chars, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        // This pop matches the push in startElement, so the validator of the element that ends
        // receives the end tag.
        ContentValidator validator = validatorStack.pop();
        validator.endElement();
    }

    /**
     * The validator at the outermost level: it chooses the validator for the top-level element
     */

    private class TopLevelValidator extends ContentValidator {

        /**
         * This becomes true after the first top-level element. The name check and the initial
         * validator apply only to that element.
         */
        private boolean started = false;

        TopLevelValidator(Receiver next) {
            super(next);
        }

        @Override
        public SchemaType getSchemaType() {
            return null;
        }

        @Override
        protected ContentValidator getChildValidator() {
            return childValidator;
        }

        @Override
        public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                                 NamespaceMap namespaces, Location location, int properties)
                throws XPathException {
            // A wrong name is reported as an error, but validation goes on with that element
            // unless the error limit is reached.
            if (topLevelElement != null && !started &&
                    !elemName.getStructuredQName().equals(topLevelElement.getStructuredQName())) {
                ValidationFailure ve = new ValidationFailure(
                        "The top-level element must be " + Err.wrap(topLevelElement.getDisplayName(), Err.ELEMENT)
                                + ", but the document element is " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT));
                ve.setConstraintReference(1, "cvc-assess-elt", "1");
                reportValidationError(ve, true, location);
            }
            // The supplied initial validator is used only once. Any later top-level element is
            // validated by type or declaration.
            if (initialValidator != null && !started) {
                childValidator = initialValidator;
            } else {
                ElementDecl decl = null;
                // A global element declaration is looked up only when no type is required. With a
                // required type, the mode becomes BY_TYPE.
                if (schemaType == null) {
                    decl = (ElementDecl) getConfiguration().getElementDeclaration(elemName.obtainFingerprint(getNamePool()));
                }
                List<ValidationFailure> failures = new ArrayList<>(1);
                int mode = schemaType != null ? Validation.BY_TYPE : validationMode;
                childValidator = makeValidator(decl, elemName.getStructuredQName(), location, getValidationContext(),
                        schemaType, mode, getPipelineConfiguration(), nextReceiver, failures);
                // Failures found while choosing the validator are reported here, at the location
                // of the start tag.
                for (ValidationFailure failure : failures) {
                    reportValidationError(failure, true, location);
                }
                // When no validator could be made, the element is validated as xs:anyType.
                if (childValidator == null) {
                    childValidator = new AnyTypeValidator(nextReceiver);
                    childValidator.setValidationContext(getValidationContext());
                    childValidator.setContainingElement(elemName.getStructuredQName(), location);
                }
            }
            started = true;
            // The event carries the annotation of the chosen validator instead of the incoming
            // type.
            super.startElement(elemName, childValidator.getAnnotation(), attributes, namespaces, location, properties);
        }
    }
}
