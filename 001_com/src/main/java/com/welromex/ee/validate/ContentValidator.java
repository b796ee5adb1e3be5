package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.UserComplexType;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ContentValidator validates the content of one element against its governing type. There is
 * one ContentValidator for each open element of the instance document: the
 * {@link ValidationStack} holds them. When a child element starts, the validator of the parent
 * decides (in its startElement method) which validator is to be used for the child, records it
 * as its child validator, and passes the start tag on with the type annotation and validated
 * attributes; the stack then makes the child validator the current one until the child ends.
 * <p/>
 * The static factory methods choose the right kind of validator for an element declaration or
 * type: simple content, complex content, an xs:all group, xs:anyType, or lax validation.
 */

public abstract class ContentValidator extends ValidatingFilter {

    /**
     * Whether the element being validated may be nilled: ALLOWED and DISALLOWED follow the
     * nillable property of the element declaration; IGNORED means that xsi:nil has no effect,
     * which is the case when there is no element declaration (for example, in lax validation).
     */
    public enum Nillability {ALLOWED, DISALLOWED, IGNORED}

    /**
     * The validator for the most recently started child element
     */
    protected ContentValidator childValidator;

    /**
     * Set once an error makes the content of this element invalid; further content is then
     * checked only loosely, to avoid a cascade of errors
     */
    protected boolean locallyInvalid = false;

    /**
     * Set when the element has xsi:nil="true" (and may be nilled)
     */
    protected boolean nilled = false;

    /**
     * Messages that are to be written to the output as comments when the element is locally
     * invalid; null when there are none
     */
    protected List<String> pendingMessages = null;

    private SchemaType annotation;
    private StructuredQName containingElement;
    private Location containingElementLocation;
    private Nillability nillability = Nillability.IGNORED;
    private NamespaceResolver namespaceResolver;
    private ElementDecl elementDeclaration;

    /**
     * Create a ContentValidator
     *
     * @param next the receiver to which validated events are passed
     */

    public ContentValidator(Receiver next) {
        super(next);
    }

    /**
     * Get the schema type against which the content of the element is validated
     *
     * @return the governing type, or null if there is none (lax validation)
     */

    public abstract SchemaType getSchemaType();

    /**
     * Get the validator to be used for the child element now being started. This is called from
     * startElement, after the subclass has established the child validator.
     *
     * @return the child validator
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Set the type annotation to be given to the element that this validator validates
     *
     * @param type the type annotation
     */

    public void setAnnotation(SchemaType type) {
        this.annotation = type;
    }

    /**
     * Get the type annotation to be given to the element that this validator validates
     *
     * @return the type annotation; xs:anyType if none has been set
     */

    public SchemaType getAnnotation() {
        // A validator with no annotation set still reports xs:anyType, never null.
        return annotation == null ? AnyType.getInstance() : annotation;
    }

    /**
     * Set the name and location of the element whose content this validator checks
     *
     * @param name     the element name
     * @param location the location of the start tag in the instance document
     */

    public void setContainingElement(StructuredQName name, Location location) {
        this.containingElement = name;
        // A saved copy is stored because the location object supplied with an event may be reused
        // for later events.
        this.containingElementLocation = location == null ? null : location.saveLocation();
    }

    /**
     * Get the name of the element whose content this validator checks
     *
     * @return the element name, or null if not known
     */

    public StructuredQName getContainingElement() {
        return containingElement;
    }

    /**
     * Get a description of the element whose content this validator checks, for use in messages
     *
     * @return for example "element &lt;p:item&gt;"
     */

    public String getContainingElementName() {
        if (containingElement == null) {
            SchemaType type = getSchemaType();
            // When the element name is unknown, the message falls back to the type, or to the bare
            // word "element".
            return type == null ? "element" : "element of type " + type.getDescription();
        }
        return "element " + Err.wrap(containingElement.getDisplayName(), Err.ELEMENT);
    }

    /**
     * Get the location of the start tag of the element whose content this validator checks
     *
     * @return the location, or null if not known
     */

    public Location getContainingElementLocationId() {
        return containingElementLocation;
    }

    /**
     * Set whether the element may be nilled
     *
     * @param nillability the nillability of the element
     */

    public void setNillability(Nillability nillability) {
        this.nillability = nillability;
    }

    /**
     * Ask whether the element may be nilled
     *
     * @return the nillability of the element
     */

    public Nillability getNillability() {
        return nillability;
    }

    /**
     * Mark the element as nilled (or not)
     *
     * @param nilled true if the element has xsi:nil="true"
     */

    public void setNilled(boolean nilled) {
        this.nilled = nilled;
    }

    /**
     * Ask whether the element is nilled
     *
     * @return true if the element has xsi:nil="true"
     */

    public boolean isNilled() {
        return nilled;
    }

    /**
     * Set the in-scope namespaces of the element being validated, used to resolve
     * namespace-sensitive content such as QNames
     *
     * @param resolver the in-scope namespaces
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    /**
     * Get the in-scope namespaces of the element being validated
     *
     * @return the namespace resolver
     */

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Set the element declaration against which the element is validated
     *
     * @param decl the element declaration, or null if there is none
     */

    public void setElementDeclaration(ElementDecl decl) {
        this.elementDeclaration = decl;
    }

    /**
     * Get the element declaration against which the element is validated
     *
     * @return the element declaration, or null if there is none
     */

    public ElementDecl getElementDeclaration() {
        return elementDeclaration;
    }

    /**
     * Get the filter that records inheritable attributes
     *
     * @return the attribute inheritor of the validation context
     */

    public AttributeInheritor getAttributeInheritor() {
        return getValidationContext().getAttributeInheritor();
    }

    /**
     * Validate the attributes of the element. This default implementation accepts them as they
     * are; validators of types that have attributes override it.
     *
     * @param in                   the attributes of the element
     * @param additionalNamespaces receives any namespace bindings needed for added attributes
     * @return the validated attributes
     * @throws XPathException if a validation error is to be fatal
     */

    public AttributeMap validateAttributes(AttributeMap in, List<NamespaceBinding> additionalNamespaces)
            throws XPathException {
        return in;
    }

    /**
     * Report an error if text appears in an element that has been nilled
     *
     * @param location the location of the text
     * @throws XPathException if the error is to be fatal
     */

    protected void checkNoCharactersWhenNil(Location location) throws XPathException {
        if (nilled) {
            ValidationFailure ve = new ValidationFailure(
                    "The " + getContainingElementName() + " has xsi:nil='true' so it cannot have character content");
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            // The error is reported as local, which marks this element as locally invalid and may
            // keep the message for the output.
            reportValidationError(ve, true, location);
        }
    }

    /**
     * Report an error if a child element appears in an element that has been nilled
     *
     * @param location the location of the child element
     * @throws XPathException if the error is to be fatal
     */

    protected void checkNoChildrenWhenNil(Location location) throws XPathException {
        if (nilled) {
            ValidationFailure ve = new ValidationFailure(
                    "The " + getContainingElementName() + " has xsi:nil='true' so it cannot have element content");
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, location);
        }
    }

    /**
     * Report a validation error. An error that is local to the element marks the element as
     * locally invalid, after which its content is checked only loosely. When the configuration
     * asks for validation errors to be recorded in the output, the message of such an error is
     * also kept, to be written as a comment.
     */

    @Override
    protected void reportValidationError(ValidationFailure err, boolean local, Location location)
            throws XPathException {
        // If the superclass throws for a fatal error, the element is never marked invalid and no
        // message is kept.
        super.reportValidationError(err, local, location);
        // A failure that concerns a child element, not this element's content, leaves this
        // element's validity unchanged.
        if (!local) {
            return;
        }
        locallyInvalid = true;
        // Messages are kept only when validation recovers from errors and warnings are enabled.
        // The list is created lazily, so pendingMessages stays null in every other case.
        if (getPipelineConfiguration().isRecoverFromValidationErrors()
                && getConfiguration().isValidationWarnings()) {
            if (pendingMessages == null) {
                pendingMessages = new ArrayList<>(4);
            }
            pendingMessages.add("Validation error: " + err.getMessage());
        }
    }

    /**
     * Start of a child element. By the time this is called (from a subclass), the child
     * validator has been established. Its attributes are validated, the constraint checker is
     * told which declaration governs the element, and the start tag is passed on with the
     * validated attributes.
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        ContentValidator child = getChildValidator();
        // The child validator is recorded before anything is passed on. If it is null, the start
        // tag goes through with its attributes unvalidated.
        childValidator = child;
        AttributeMap validated = attributes;
        if (child != null) {
            // A child that already has its own validation context keeps it; otherwise it shares
            // the parent's context.
            if (child.getValidationContext() == null) {
                child.setValidationContext(getValidationContext());
            }
            // The start tag's namespaces are set before validateAttributes is called, so
            // namespace-sensitive attribute values resolve against this element's own bindings.
            child.setNamespaceResolver(namespaces);
            List<NamespaceBinding> additional = new ArrayList<>(2);
            validated = child.validateAttributes(attributes, additional);
            for (NamespaceBinding binding : additional) {
                // NamespaceMap.put returns an extended map instead of changing this one, so the
                // result must be reassigned. Otherwise the bindings needed by added attributes
                // would be lost.
                namespaces = namespaces.put(binding.getPrefix(), binding.getNamespaceUri());
            }
            ValidationContext vc = getValidationContext();
            // The declaration must reach the constraint checker before the start tag is passed on,
            // because the checker registers the selector watches for that element when the start
            // tag arrives.
            if (vc != null && vc.getConstraintChecker() != null) {
                vc.getConstraintChecker().setPendingDeclaration(child.getElementDeclaration());
            }
        }
        // The type annotation is passed on exactly as received; only the attributes are replaced
        // by their validated form.
        nextReceiver.startElement(elemName, type, validated, namespaces, location, properties);
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        nextReceiver.characters(chars, locationId, properties);
    }

    @Override
    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    /**
     * Establish the child validator for an element that is validated against an element
     * declaration (or, lacking one, against its xsi:type, or laxly). Any errors found while
     * doing so are reported, and validation of the child then continues as for xs:anyType.
     *
     * @param decl        the element declaration, or null if there is none
     * @param elementName the name of the child element
     * @param location    the location of the child element
     * @param validation  the validation mode, for example {@link Validation#LAX}; 0 means strict
     * @throws XPathException if a reported error is to be fatal
     */

    protected void makeChildValidator(ElementDecl decl, StructuredQName elementName, Location location, int validation)
            throws XPathException {
        List<ValidationFailure> failures = new ArrayList<>(1);
        ContentValidator child = makeValidator(decl, elementName, location, getValidationContext(), null,
                validation, getPipelineConfiguration(), nextReceiver, failures);
        // Failures are reported as non-local, so they do not mark this element as invalid.
        for (ValidationFailure failure : failures) {
            // the failure concerns the child element, not the content of this one
            reportValidationError(failure, false, location);
        }
        // A null child means the failures ruled out validation, so the child's content is still
        // processed, as xs:anyType, rather than dropped.
        if (child == null) {
            child = new AnyTypeValidator(nextReceiver);
            child.setValidationContext(getValidationContext());
            child.setContainingElement(elementName, location);
        }
        childValidator = child;
    }

    /**
     * Make a validator for an element. The governing type is, in order of preference: the
     * xsi:type of the element (which must be validly derived from the declared type), the type
     * supplied, the type selected by the type alternatives of the declaration, or the declared
     * type. Without any of these the element is validated laxly, which is an error unless the
     * validation mode is lax.
     *
     * @param decl        the element declaration, or null
     * @param elementName the name of the element
     * @param location    the location of the element
     * @param vc          the validation context
     * @param type        the required type, or null
     * @param validation  the validation mode; {@link Validation#LAX} allows an element with
     *                    neither declaration nor type
     * @param pipe        the pipeline configuration
     * @param next        the receiver to which the validator passes the validated events
     * @param failures    receives any validation failures
     * @return the validator, or null if there were failures that prevent validation
     */

    public static ContentValidator makeValidator(ElementDecl decl, StructuredQName elementName, Location location,
                                                 ValidationContext vc, SchemaType type, int validation,
                                                 PipelineConfiguration pipe, Receiver next,
                                                 List<ValidationFailure> failures) {
        Configuration config = pipe.getConfiguration();
        SchemaType xsiType = vc == null ? null : vc.getXSIType();
        try {
            // An abstract element is recorded as a failure, but a validator is still built so that
            // its content can be checked.
            if (decl != null && decl.isAbstract()) {
                ValidationFailure ve = new ValidationFailure(
                        "Element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) + " is abstract, so it cannot appear in an instance");
                ve.setConstraintReference(1, "cvc-elt", "2");
                failures.add(ve);
            }
            // A type supplied by the caller takes precedence over both the type alternatives and
            // the declared type.
            SchemaType declaredType = type;
            if (declaredType == null && decl != null) {
                declaredType = decl.hasTypeAlternatives() ? selectTypeAlternative(decl, vc) : decl.getType();
            }
            SchemaType actualType = declaredType;
            if (xsiType != null) {
                // When there is no declared type, or xsi:type names the same type, xsi:type is
                // used without any derivation check.
                if (declaredType != null && declaredType != xsiType) {
                    try {
                        config.checkTypeDerivationIsOK(xsiType, declaredType, decl == null ? 0 : decl.getBlock());
                        // Only a valid derivation switches to the xsi:type; after a failure the
                        // element is still validated against the declared type.
                        actualType = xsiType;
                    } catch (SchemaException e) {
                        ValidationFailure ve = new ValidationFailure(
                                "The type " + xsiType.getDescription() + " named in xsi:type is not validly derived from the type "
                                        + declaredType.getDescription() + " required for element "
                                        + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) + ". " + e.getMessage());
                        ve.setConstraintReference(1, "cvc-elt", "4.3");
                        failures.add(ve);
                    }
                } else {
                    actualType = xsiType;
                }
            }
            ContentValidator validator;
            // With neither a declaration nor a type, the element is validated laxly. This is
            // recorded as a failure unless the mode is LAX, but a validator is still returned.
            if (actualType == null) {
                if (validation != Validation.LAX) {
                    ValidationFailure ve = new ValidationFailure(
                            "Cannot find a matching global declaration for element "
                                    + Err.wrap(elementName.getDisplayName(), Err.ELEMENT));
                    ve.setConstraintReference(1, "cvc-elt", "1");
                    failures.add(ve);
                }
                validator = new LaxValidator(next);
                // The pipeline configuration is set here only for this path, because
                // makeValidatorForType sets it on every validator it returns.
                validator.setPipelineConfiguration(pipe);
            } else {
                validator = makeValidatorForType(decl, actualType, pipe, next, failures);
                // Null is returned only after a failure has been added to the list.
                if (validator == null) {
                    return null;
                }
            }
            // The declaration, name and context are set on every validator returned, including the
            // lax one.
            validator.setElementDeclaration(decl);
            validator.setContainingElement(elementName, location);
            validator.setValidationContext(vc);
            return validator;
        } catch (MissingComponentException e) {
            ValidationFailure ve = new ValidationFailure(
                    "Cannot validate element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT)
                            + ": " + e.getMessage());
            failures.add(ve);
            // A missing schema component yields null, and makeChildValidator then falls back to
            // xs:anyType.
            return null;
        }
    }

    /**
     * Make a validator for the content of an element of a given type
     *
     * @param decl     the element declaration, or null if there is none; it supplies any fixed
     *                 or default value
     * @param type     the governing type of the element
     * @param pipe     the pipeline configuration
     * @param next     the receiver to which the validator passes the validated events
     * @param failures receives any validation failures
     * @return the validator, or null if the type cannot be used for validation
     */

    public static ContentValidator makeValidatorForType(ElementDecl decl, SchemaType type,
                                                        PipelineConfiguration pipe, Receiver next,
                                                        List<ValidationFailure> failures) {
        try {
            ContentValidator validator;
            if (type == null) {
                ValidationFailure ve = new ValidationFailure("No type is available for validating the element");
                failures.add(ve);
                return null;
            } else if (type == Untyped.getInstance()) {
                validator = new LaxValidator(next);
            } else if (type == AnyType.getInstance()) {
                validator = new AnyTypeValidator(decl, next);
                validator.setAnnotation(type);
            } else if (type.isSimpleType()) {
                validator = new SimpleContentValidator(decl, type, next);
            } else if (type instanceof UserComplexType) {
                UserComplexType ctype = (UserComplexType) type;
                if (ctype.isAbstract()) {
                    ValidationFailure ve = new ValidationFailure(
                            "Cannot validate an element against the abstract type " + type.getDescription());
                    ve.setConstraintReference(1, "cvc-type", "2");
                    failures.add(ve);
                    return null;
                }
                if (ctype.isSimpleContent()) {
                    validator = new SimpleContentValidator(decl, ctype, next);
                } else {
                    ModelGroupParticle all = ctype.getAllCompositor();
                    if (all != null) {
                        // An xs:all compositor gets its own validator, which is not given the
                        // element declaration.
                        validator = new AllElementValidator(ctype, next);
                    } else {
                        validator = new ComplexContentValidator(decl, ctype, next);
                    }
                }
            } else if (type instanceof ComplexType && ((ComplexType) type).isAbstract()) {
                ValidationFailure ve = new ValidationFailure(
                        "Cannot validate an element against the abstract type " + type.getDescription());
                ve.setConstraintReference(1, "cvc-type", "2");
                failures.add(ve);
                return null;
            } else {
                validator = new AnyTypeValidator(decl, next);
                validator.setAnnotation(type);
            }
            validator.setPipelineConfiguration(pipe);
            if (decl != null) {
                validator.setNillability(decl.isNillable() ? Nillability.ALLOWED : Nillability.DISALLOWED);
            } else {
                // Without a declaration the nillability is DISALLOWED, not IGNORED.
                validator.setNillability(Nillability.DISALLOWED);
            }
            return validator;
        } catch (MissingComponentException e) {
            // The type cannot be null here, because the null case returns before anything that can
            // throw.
            failures.add(new ValidationFailure("Cannot validate against type " + type.getDescription() + ": " + e.getMessage()));
            return null;
        }
    }

    /**
     * Select the type of an element from the type alternatives of its declaration (XSD 1.1).
     * Each test is evaluated with a skeleton of the element (its name and attributes, including
     * inherited ones) as the context node; the first alternative whose test is true, or that has
     * no test, supplies the type. An error in evaluating a test counts as false.
     *
     * @param decl the element declaration
     * @param vc   the validation context
     * @return the selected type, or the declared type if no alternative applies
     * @throws MissingComponentException if a type is missing from the schema
     */

    private static SchemaType selectTypeAlternative(ElementDecl decl, ValidationContext vc)
            throws MissingComponentException {
        AttributeInheritor inheritor = vc == null ? null : vc.getAttributeInheritor();
        NodeInfo skeleton = null;
        for (TypeAlternative alternative : decl.getTypeAlternatives()) {
            XPathExpression test = alternative.getCondition();
            if (test == null) {
                // An alternative without a test is taken as soon as it is reached, so any
                // alternatives after it are never tried.
                return alternative.getSchemaType();
            }
            try {
                // The skeleton is built lazily, once, on the first test, and then shared by every
                // later test.
                if (skeleton == null) {
                    if (inheritor == null) {
                        // Without an attribute inheritor no test can be evaluated, so the loop
                        // stops and the declared type is used.
                        break;
                    }
                    skeleton = inheritor.createSkeletonElementNode();
                }
                if (test.effectiveBooleanValue(test.createDynamicContext(skeleton))) {
                    return alternative.getSchemaType();
                }
            } catch (XPathException e) {
                // an error in a test is treated as the test being false
            }
        }
        // When no alternative applies, including when every test failed with an error, the
        // declared type governs the element.
        return decl.getType();
    }
}
