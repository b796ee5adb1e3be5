package com.welromex.ee.validate;

import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.AttributeWildcard;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.UserAtomicType;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.EmptyAttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceBinding;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;
import net.sf.saxon.z.IntToIntMap;

/**
 * AttributeValidator is an abstract validator that acts as a filter validating the
 * attributes of an element (against the declared attribute uses and the attribute
 * wildcard of the current attribute group) and passes events on downstream to another receiver.
 */

// Convert an untyped tree to a typed tree

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Null means no attribute wildcard, so any attribute that is neither declared nor one of the
     * accepted xsi attributes is reported as not allowed.
     */
    private AttributeWildcard attributeWildcard = null;
    /**
     * Keyed by name-pool fingerprint, the same key used to look up each incoming attribute.
     */
    private IntHashMap<AttributeUse> declaredAttributes;  // a set of all attribute use declarations by name

    /**
     * Maps a fingerprint to an index into found. The map's default value means the name has no
     * slot.
     */
    private IntToIntMap attributeCounterMap;     // a map indicating the ordinal position of each attribute
    /**
     * Sized from the counter map in setAttributeGroup. Set when a declared attribute is seen, and
     * read when checking for missing required attributes and applying defaults.
     */
    private boolean[] found;                     // a boolean array indicating which attributes are present on the current element
    /**
     * Reset in startElement, so the count covers one element only.
     */
    private int idAttributes = 0;  // The number of ID attributes found on the current element
    /*@Nullable*/ SimpleType latestAttributeType = null;  // simple type used to validate the most recent attribute

    // The following variables are used only for an optimization to cope with repeated attribute maps

    private AttributeMap previousAttributeMap;
    /**
     * The cached result is only valid alongside previousNamespaceBindings, and the two are stored
     * together.
     */
    private AttributeMap previousValidatedAttributes;
    /**
     * Holds the same list object that was passed in, not a copy.
     */
    private List<NamespaceBinding> previousNamespaceBindings;

    /**
     * Create an AttributeValidator
     *  @param next The receiver to which events are passed after validation is complete
     */

    public AttributeValidator(/*@NotNull*/ Receiver next) {
        super(next);
    }


    /**
     * Initialise the attribute Group
     *
     * @param attributeGroup the Attribute Group that we are to validate against
     */

    public void setAttributeGroup(AttributeGroupDecl attributeGroup) {
        // With a null group the previous wildcard, declarations and flags are left as they were.
        if (attributeGroup != null) {
            // The null argument is passed through unchanged to the group's wildcard lookup.
            attributeWildcard = attributeGroup.getAttributeWildcard(null);
            declaredAttributes = attributeGroup.getDeclaredAttributes();
            attributeCounterMap = attributeGroup.getCounterMap();
            found = new boolean[attributeCounterMap.size()];
        }
    }


    /**
     * Validate an attribute set
     *
     * @param in the set of untyped attributes to be validated
     * @param additionalNamespaces receives any namespace bindings needed for defaulted attributes
     * @return the typed attributes that result from the validation
     * @throws XPathException if a validation error is found
     */

    @Override
    public AttributeMap validateAttributes(
            /*@NotNull*/ AttributeMap in,
            /*@NotNull*/ List<NamespaceBinding> additionalNamespaces) throws XPathException {

        // Validating the same attribute map as the previous element: reuse the previous result

        if (in == previousAttributeMap) {
            // Reusing the result skips all per-attribute work, including the nil, ID, inheritance
            // and error reporting. The caller still receives the namespace bindings the original
            // call added.
            additionalNamespaces.addAll(previousNamespaceBindings);
            return previousValidatedAttributes;
        }

        PipelineConfiguration pipe = getPipelineConfiguration();
        AttributeMap result = EmptyAttributeMap.getInstance();
        for (AttributeInfo att : in) {
            NodeName attName = att.getNodeName();
            String value = att.getValue();
            Location location = att.getLocation();
            SimpleType type = att.getType();
            int properties = att.getProperties();
            // The fingerprint is the key into both declaredAttributes and attributeCounterMap.
            int fingerprint = att.getNodeName().obtainFingerprint(getNamePool());


            // xsi:nil is recognised by fingerprint alone.
            if (fingerprint == 642) {   // xsi:nil
                // The error is reported, but the value is still examined, so nilled can be set
                // even when nil is disallowed.
                if (getNillability() == Nillability.DISALLOWED) {
                    reportNotNillable(attName, location);
                }
                // "true" and "1" are the two lexical forms of a true xs:boolean. Surrounding
                // whitespace is ignored.
                String b = Whitespace.trim(value);
                if (getNillability() != Nillability.IGNORED && (b.equals("true") || b.equals("1"))) {
                    nilled = true;
                }
            }

            // Keeps the incoming annotation unless validation against a declared type succeeds.
            SimpleType annotation = type;

            // look for the attribute name in the attribute use list for this element

            AttributeUse use = declaredAttributes == null ? null : declaredAttributes.get(fingerprint);
            AttributeDecl decl = null;
            // A prohibited use is treated the same as an undeclared attribute, so a wildcard can
            // still admit it.
            if (use == null || use.isProhibited()) {
                // The attribute is not present in the attribute list (or is prohibited).
                // We allow it anyway if it is one of the standard attributes in the schema instance namespace.

                boolean implicitlyAllowed = false;
                NamespaceUri uri = attName.getNamespaceUri();
                // These four fixed fingerprints in the schema instance namespace are accepted on
                // any element, even without a declaration or wildcard.
                if (uri.equals(NamespaceUri.SCHEMA_INSTANCE) && (
                        fingerprint == 641 ||
                        fingerprint == 642 ||
                        fingerprint == 643 ||
                        fingerprint == 644)) {
                    implicitlyAllowed = true;
                }

                if (!implicitlyAllowed) {
                    if (attributeWildcard != null) {    // there is a wildcard
                        // If the wildcard does not match, the error is reported, and
                        // processContents is still applied to find a declaration.
                        if (!attributeWildcard.getWildcard().matches(attName, false, getConfiguration(), null)) {
                            // then the attribute must match one of the wildcard constraints
                            attributeDoesNotMatchWildcard(attName, location);
                        }
                        String process = attributeWildcard.getWildcard().getProcessContents();
                        // With "lax", a missing global declaration is accepted and the attribute
                        // keeps its incoming annotation. With "skip" no lookup is done.
                        if (!process.equals("skip")) {
                            decl = (AttributeDecl) getConfiguration().getAttributeDeclaration(attName.getStructuredQName());

                            if (decl == null && process.equals("strict")) {
                                noAttributeDeclarationAvailable(attName, location);
                            }
                        }
                    } else {    // no wildcard, so an undeclared attribute is an error
                        attributeIsNotAllowed(attName, location);
                    }
                }
            } else if (!use.isProhibited()) {
                decl = (AttributeDecl) use.getTarget();
                // A declared name with no counter slot is not tracked as found.
                int counter = attributeCounterMap.get(fingerprint);
                if (counter != attributeCounterMap.getDefaultValue()) {
                    found[counter] = true;
                }
            }

            if (decl != null) {
                SimpleType declaredType = decl.getSimpleType();
                latestAttributeType = declaredType;

                // Count the ID attributes
                if (declaredType.getBuiltInBaseType().getFingerprint() == 560) {   // xs:ID
                    idAttributes++;
                    // Testing == 2 reports the duplicate once, however many more ID attributes
                    // follow.
                    if (idAttributes == 2 && getConfiguration().getXsdVersion() == Configuration.XSD10) {
                        // Only report this in 1.0 mode; it's not an error in 1.1.
                        multipleIdAttributes(attName, location);
                    }
                }

                // Only the exact built-in xs:NOTATION type is rejected here. Its subtypes are
                // validated normally.
                if (declaredType.getFingerprint() == 531) {   // xs:NOTATION
                    notationIsAbstract(location);
                }

                // Get the value and validate it
                ValidationFailure err = declaredType.validateContent(
                        StringView.of(value).tidy(),
                        getNamespaceResolver(),
                        getConfiguration().getConversionRules()
                        );
                // On failure the attribute keeps its original value and annotation.
                if (err != null) {
                    err.setConstraintReference(2, "cvc-complex-type", "3");
                    Location attLocation = makeAttributeLocation(attName, location);
                    reportValidationError(err, false, attLocation);
                    // processing continues with the value unchanged
                } else {
                    if (declaredType instanceof UserAtomicType) {
                        // The value may be replaced by an instance shared by the type. Later
                        // fixed-value checks and the output use the replacement.
                        value = ((UserAtomicType) declaredType).getSharedInstance(value);
                    }
                    annotation = declaredType;
                    boolean matchesFixed = true;
                    // Both the attribute use and the declaration can impose a fixed value, and the
                    // value must satisfy both.
                    if (use != null && use.getFixedValueConstraint() != null) {
                        matchesFixed = use.getFixedValueConstraint().testFixedValue(
                                getConfiguration(), StringView.of(value).tidy(), declaredType, getNamespaceResolver());
                    }
                    if (decl.getFixedValueConstraint() != null) {
                        matchesFixed =
                                matchesFixed &&
                                        decl.getFixedValueConstraint().testFixedValue(
                                                getConfiguration(), StringView.of(value).tidy(), declaredType, getNamespaceResolver());
                    }
                    if (!matchesFixed) {
                        mismatchWithFixedValue(attName, value, location, use, decl);
                    }
                }
            }

            // When there is an attribute use, its inheritable setting decides. The declaration's
            // setting is used only for attributes with no use, such as those matched by a
            // wildcard.
            if ((use != null && use.isInheritable()) ||
                    (use == null && decl != null && decl.isInheritable())) {
                getAttributeInheritor().notifyInheritableAttribute(attName, value, location, properties);
            }
            // put returns the extended map, so the result must be reassigned each time.
            result = result.put(new AttributeInfo(attName, annotation, value, location, properties));
        }

        //Now check to see that all required attributes are present, and apply any fixed or default values
        if (declaredAttributes != null) {
            // Every declared use is checked, including ones that never appeared on the element.
            for (IntIterator iter2 = declaredAttributes.keyIterator(); iter2.hasNext(); ) {
                int key = iter2.next();
                int counter = attributeCounterMap.get(key);
                if (!found[counter]) {
                    AttributeUse use = declaredAttributes.get(key);
                    if (use.isRequired()) {
                        String name = use.getTargetComponentName().getEQName();
                        String message = "Required attribute " + Err.wrap(name, Err.ATTRIBUTE) +
                                " is missing on " + getContainingElementName();
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-complex-type", "4");
                        ve.setSchemaType(getSchemaType());
                        // A missing required attribute is reported once per name. No default is
                        // generated for it.
                        reportValidationError(ve, true, getContainingElementLocationId());
                    } else if (pipe.getParseOptions().isExpandAttributeDefaults()) {
                        //we have an attribute with a default (or fixed) value - generate an attribute
                        //node for this attribute
                        UnicodeString value = use.getUnderlyingDefaultValue();
                        // A default value takes precedence. The fixed value is only used when
                        // there is no default.
                        if (value == null) {
                            // no default, so get the fixed value
                            AtomicSequence fixed = use.getUnderlyingFixedValue();
                            value = (fixed == null ? null : fixed.getUnicodeStringValue());
                        }
                        if (value != null) {
                            // A namespace-sensitive default, such as a QName, must resolve against
                            // the namespaces in scope on this instance element, not those of the
                            // schema.
                            if (use.getAttributeDeclaration().getSimpleType().isNamespaceSensitive()) {
                                 checkNamespaceSensitiveDefaultValue(use, value);
                            }
                            // Find a prefix for the attribute's namespace: reuse an in-scope one if possible,
                            // otherwise choose an unused prefix and declare it
                            NamePool pool = getNamePool();
                            NamespaceUri uri = use.getTargetComponentName().getNamespaceUri();
                            String prefix = null;
                            if (!uri.isEmpty()) {
                                NamespaceResolver resolver = getNamespaceResolver();
                                for (Iterator<String> iter = resolver.iteratePrefixes(); iter.hasNext(); ) {
                                    String p = iter.next();
                                    // The default namespace (empty prefix) is skipped: an
                                    // unprefixed attribute is in no namespace, so it cannot carry
                                    // a namespaced name.
                                    if (!p.isEmpty() && uri.equals(
                                            resolver.getURIForPrefix(p, false))) {
                                        prefix = p;
                                        break;
                                    }
                                }
                                if (prefix == null) {
                                    prefix = use.getTargetComponentName().getPrefix();
                                    if (prefix.isEmpty()) {
                                        prefix = pool.suggestPrefixForURI(uri);
                                    }
                                    // Fallback order is the declared name's prefix, then a prefix
                                    // suggested by the name pool, then "ns".
                                    if (prefix == null) {
                                        prefix = "ns";
                                    }
                                    // ensure that the prefix is unused
                                    while (true) {
                                        // A prefix bound to a different URI is extended until it
                                        // is free or already bound to this URI, for example "ns"
                                        // becomes "ns1", then "ns11".
                                        NamespaceUri u = getNamespaceResolver().getURIForPrefix(prefix, false);
                                        if (u == null || u.equals(uri)) {
                                            break;
                                        }
                                        prefix = prefix + "1";
                                    }
                                    // The binding is returned to the caller through
                                    // additionalNamespaces, so the element can declare it.
                                    additionalNamespaces.add(new NamespaceBinding(prefix, uri));
                                }
                            } else {
                                prefix = "";
                            }
                            // The generated attribute gets no source location and is annotated
                            // with the declaration's simple type.
                            result = result.put(new AttributeInfo(
                                    new CodedName(key, prefix, getNamePool()),
                                    use.getAttributeDeclaration().getSimpleType(),
                                    value.toString(), Loc.NONE, 8));
                        }
                    }
                }
            }
        }
        // Cached only when the whole method completes. If an exception escapes, the previous cache
        // entry stays.
        previousAttributeMap = in;
        previousValidatedAttributes = result;
        previousNamespaceBindings = additionalNamespaces;
        return result;
    }

    /**
     * Revalidates a default value against the instance's namespace context and reports an error if
     * it does not fit. The value itself is not changed.
     */
    private void checkNamespaceSensitiveDefaultValue(AttributeUse use, UnicodeString value) throws XPathException {

        ValidationFailure err = use.getAttributeDeclaration().getSimpleType().validateContent(
                value, getNamespaceResolver(), getConfiguration().getConversionRules());

        if (err != null) {
            String message = "The namespace-sensitive default value is invalid in the namespace context where it is being used";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setSchemaType(getSchemaType());
            reportValidationError(ve, true, getContainingElementLocationId());
        }
    }


    private void mismatchWithFixedValue(
            NodeName attName, String value, Location location, AttributeUse use, AttributeDecl decl)
            throws XPathException {
        AtomicSequence fixed;
        // For a use-based mismatch the message shows the use's fixed value. Otherwise it shows the
        // declaration's fixed value.
        if (use != null) {
            fixed = use.getUnderlyingFixedValue();
        } else {
            fixed = decl.getFixedValue();
        }
        String message = "The actual value " + Err.wrap(value, Err.VALUE) + " of attribute " +
                Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " does not match the required fixed value " +
                (fixed instanceof AtomicValue ? Err.wrap(fixed.getUnicodeStringValue(), Err.VALUE) : "");
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-au", "0");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    private void notationIsAbstract(Location location) throws XPathException {
        String message = "Cannot validate against type xs:NOTATION (only against a subtype defining an enumeration of values)";

        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "enumeration-required-notation", "0");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, location);
    }

    private void multipleIdAttributes(
            NodeName attName, Location location)
            throws XPathException {
        String message = "Element has more than one ID attribute";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "5");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    /**
     * Reports an undeclared attribute when there is no wildcard. If a declared use has the same
     * local name, the message names the namespace it would need.
     */
    private void attributeIsNotAllowed(
            NodeName attName, Location location)
            throws XPathException {
        String possibleNamespaceMessage = "";
        // Perhaps the attribute name was in the wrong namespace?
        if (declaredAttributes != null) {
            for (Iterator<AttributeUse> ii = declaredAttributes.valueIterator(); ii.hasNext(); ) {
                AttributeUse au = ii.next();
                if (au.getTargetComponentName().getLocalPart().equals(attName.getLocalPart())) {
                    NamespaceUri ns = au.getTargetComponentName().getNamespaceUri();
                    if (ns.isEmpty()) {
                        possibleNamespaceMessage = " (it would be allowed in no namespace)";
                    } else {
                        possibleNamespaceMessage = " (it would be allowed in namespace " + ns + ")";
                    }
                    // Only the first declared use with a matching local name is mentioned.
                    break;
                }
            }
        }
        String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " is not allowed on " + getContainingElementName() + possibleNamespaceMessage;
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "3");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, makeAttributeLocation(attName, location));
        // processing continues; the attribute is retained
    }

    private void reportNotNillable(
            NodeName attName, Location location) throws XPathException {
        String message = "The element is not nillable, so xsi:nil must not be present";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-elt", "3.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, true, makeAttributeLocation(attName, location));
        // processing continues; the attribute is retained
    }

    private void noAttributeDeclarationAvailable(NodeName attName, Location location) throws XPathException {
        String message = "The <xs:anyAttribute> that matches attribute " +
                Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " requires strict validation, but no attribute declaration is available";
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-wildcard", "2");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
    }

    private void attributeDoesNotMatchWildcard(NodeName attName, Location location) throws XPathException {
        // The wildcard supplies the explanation of why the name did not match.
        String reason = attributeWildcard.getWildcard().reasonForNonMatch(attName, false, getConfiguration(), null);
        String message = "Attribute " + Err.wrap(attName.getDisplayName(), Err.ATTRIBUTE) +
                " is not allowed on " + getContainingElementName() + ". " + reason;
        ValidationFailure ve = new ValidationFailure(message);
        ve.setConstraintReference(1, "cvc-complex-type", "3.2.1");
        ve.setSchemaType(getSchemaType());
        reportValidationError(ve, false, makeAttributeLocation(attName, location));
        // processing continues; the attribute is retained
    }

    private AttributeLocation makeAttributeLocation(NodeName attName, Location location) {
        // Ties the error location to the containing element and the attribute name.
        return new AttributeLocation(getContainingElement(), attName.getStructuredQName(), location);
    }

    /**
     * Get the simple type used to validate the most recent attribute
     * @return the declared simple type of the most recently validated attribute, or null if none
     */

    public SimpleType getMostRecentAttributeType() {
        return latestAttributeType;
    }

    /**
     * startElement: Check, and if necessary modify, the attribute list for an element.
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        // ID attributes are counted per element, so the count restarts here.
        idAttributes = 0;

        // Checked before the new element is processed: a child element is not allowed inside a
        // nilled parent.
        checkNoChildrenWhenNil(location);

        super.startElement(elemName, type, attributes, namespaces, location, properties);
        // Queued messages are written downstream as comments when the element is locally invalid.
        if (locallyInvalid && pendingMessages != null) {
            for (String pendingMessage : pendingMessages) {
                nextReceiver.comment(StringView.of(pendingMessage), Loc.NONE, 0);
            }
        }
    }

    @Override
    public void characters(/*@NotNull*/ UnicodeString chars, Location locationId, int properties) throws XPathException {
        // Text inside a nilled element is an error. The text is still passed on downstream.
        checkNoCharactersWhenNil(locationId);
        nextReceiver.characters(chars, locationId, properties);
    }

    /**
     * Process a wildcard term (xs:any).
     *
     * @param card        the wildcard at the current position in the schema
     * @param elementName the name of the element found in the instance document
     *                    @param locationId  information about the location of the element node
     * @return the type annotation to be used for the element
     * @throws XPathException if failures occur
     */

    /*@Nullable*/
    protected SchemaType processWildcardTerm(Wildcard card, /*@NotNull*/ NodeName elementName, Location locationId)
            throws XPathException {
        StructuredQName elementQName = elementName.getStructuredQName();
        int fingerprint = elementName.getFingerprint();
        Configuration config = getConfiguration();
        PipelineConfiguration pipe = getPipelineConfiguration();
        SchemaType annotation;
        // Follows the wildcard's processContents: strict, lax, or anything else treated as skip.
        switch (card.getProcessContents()) {
            case "strict": {

                ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fingerprint);
                // A missing declaration under strict is acceptable only if xsi:type is present.
                if (decl == null) {
                    // This will only be acceptable if invoked with xsi:type and the xsi:type is valid

                    if (getValidationContext().getXSIType() == null) {
                        String message = "No element declaration found for element " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT);
                        if (getContainingElement() != null) {
                            message = "In content of " + getContainingElementName() + ": " + message;
                        }
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "cvc-wildcard", "2");
                        ve.setSchemaType(getSchemaType());
                        reportValidationError(ve, true, locationId);
                        // Returns early, so the substitutability check below does not run for this
                        // element.
                        annotation = AnyType.getInstance();
                        return annotation;
                    }

                    // xsi:type was present; we can graft a subtree

                    makeChildValidator(null, elementQName, locationId, 0);
                } else {
                    makeChildValidator(decl, elementQName, locationId, 0);
                }
                childValidator.setContainingElement(elementName.getStructuredQName(), locationId);
                annotation = childValidator.getAnnotation();
                break;
            }
            case "lax": {
                ElementDecl decl = (ElementDecl) getConfiguration().getElementDeclaration(fingerprint);
                if (decl == null) {
                    if (getValidationContext().getXSIType() != null) {
                        List<ValidationFailure> failures = new ArrayList<>(1);
                        // Builds a validator directly from the xsi:type. Any failures are
                        // collected in the list rather than thrown.
                        childValidator = makeValidator(null, elementQName, locationId,
                                getValidationContext(), getValidationContext().getXSIType(), 0, pipe, getNextReceiver(), failures);
                        if (!failures.isEmpty()) {
                            // Only the first failure is reported. The element is then skipped and
                            // annotated as xs:anyType.
                            reportValidationError(failures.get(0), true, locationId);
                            childValidator = new SkipValidator(getNextReceiver());
                            annotation = AnyType.getInstance();
                            break;
                        }
                        annotation = childValidator.getAnnotation();
                        break;
                    } else {
                        // element is unknown, so no validation
                        childValidator = new LaxValidator(getNextReceiver());
                        childValidator.setContainingElement(elementQName, locationId);
                        annotation = AnyType.getInstance();
                        break;
                    }
                } else {
                    makeChildValidator(decl, elementQName, locationId, 0);
                    childValidator.setContainingElement(elementQName, locationId);
                    annotation = childValidator.getAnnotation();
                    break;
                }
            }
            // Any other processContents value is treated as skip.
            default:
                annotation = AnyType.getInstance();
                childValidator = new SkipValidator(getNextReceiver());
                childValidator.setValidationContext(getValidationContext());
                break;

        }

        // Skipped elements have no governing type to check.
        if (!(childValidator instanceof SkipValidator)) {
            // Unless the containing type is XSD 1.0, the governing type of the element must be
            // substitutable for its context-determined type.

            UserComplexType containingType = (UserComplexType) getSchemaType();
            // Substitutability against the context-determined type is an XSD 1.1 rule, so XSD 1.0
            // containing types are exempt.
            if (containingType.getLanguageVersion() != Configuration.XSD10) {
                SchemaType contextDeterminedType = containingType.getContextDeterminedTypeForElement(elementQName);
                SchemaType governingType = childValidator.getSchemaType();
                if (contextDeterminedType != null && governingType != null) {
                    try {
                        // A derivation failure becomes a validation error rather than a schema
                        // error.
                        config.checkTypeDerivationIsOK(governingType, contextDeterminedType, 0);
                    } catch (SchemaException err) {
                        String message = "The governing type (" + governingType.getDescription() +
                                ") of the " + Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                " element which matches against a wildcard is not substitutable for the " +
                                "context-determined type of the element particle named " + elementName.getDisplayName() +
                                " within the content model of type " + containingType.getDescription() + ". " +
                                err.getMessage();
                        ValidationFailure verr = new ValidationFailure(message);
                        verr.setConstraintReference(1, "cvc-complex-type", "5");
                        verr.setSchemaType(getSchemaType());
                        reportValidationError(verr, true, locationId);
                    }
                }
            }

        }

        return annotation;
    }


}
