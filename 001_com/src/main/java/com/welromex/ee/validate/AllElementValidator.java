/*
 * Validates the children of an element whose complex type uses an xs:all group, counting how often
 * each particle matches and reporting counts beyond each maximum or below each minimum. The
 * counters array is shared between the two event handlers: the group's wildcards take the first
 * slots, in list order, and element particles take the slots given by the group's counter map.
 * startElement picks a particle, wildcard or open-content match for each child and sets up the
 * child validator and type annotation. endElement then checks the minima and forwards the end
 * event. Character content is checked against the type's mixed flag.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.AllModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.OpenContentVariety;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Whitespace;
import net.sf.saxon.z.IntToIntMap;

/**
 * An AllElementValidator is an ElementValidator used to handle elements whose content model is in the form
 * {@code xs:all} compositor.
 */

public class AllElementValidator extends AttributeValidator {

    private final UserComplexType type;
    private final AllModelGroup allGroup;
    private final boolean mixed;
    /**
     * Cleared by any child element, or by character content in mixed mode; endElement uses it to
     * skip the minimum checks for an emptiable group.
     */
    private boolean empty = true;
    private final boolean emptiable;
    /**
     * One occurrence count per wildcard or element particle. A slot set to Integer.MIN_VALUE marks
     * a limit already reported, so later increments stay negative.
     */
    private final int[] counters;
    /**
     * True when some space-stripping rule is configured, so whitespace-only text in element-only
     * content is dropped rather than forwarded.
     */
    private boolean ignoreIgnorable;
    /**
     * Set once a child matches open content in suffix mode; after that, any particle or
     * group-wildcard match is reported.
     */
    private boolean inOpenSuffix;

    /**
     * Fails with IllegalStateException when the type has no xs:all compositor, so it must only be
     * built for such types.
     */
    AllElementValidator(UserComplexType type, Receiver next) throws MissingComponentException {
        super(next);
        this.type = type;
        this.mixed = type.isMixedContent();
        setAnnotation(type);
        setAttributeGroup(type.getCombinedAttributeGroup());
        ModelGroupParticle allParticle = type.getAllCompositor();
        if (allParticle == null) {
            throw new IllegalStateException("Calling xs:all validator, cannot find xs:all compositor");
        }
        this.allGroup = (AllModelGroup) allParticle.getGroup();
        // An emptiable particle lets an element with no children pass without the minimum checks
        // in endElement.
        this.emptiable = allParticle.isEmptiable();
        // Sized from the minima array, which covers the wildcard slots as well as the element
        // slots.
        this.counters = new int[allGroup.getMinima().length];
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Needs the configuration, so it is computed here and not in the constructor.
        ignoreIgnorable = (getConfiguration().getParseOptions().getSpaceStrippingRule() != NoElementsSpaceStrippingRule.getInstance());
    }

    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    @Override
    public void startElement(NodeName elemName, SchemaType suppliedType, AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties)
            throws XPathException {
        Configuration config = getConfiguration();
        NamePool pool = config.getNamePool();
        SchemaType annotation = null;
        // The name's fingerprint is the key into the group's counter map and declaration map.
        int key = elemName.obtainFingerprint(pool);
        empty = false;
        IntToIntMap counterMap = allGroup.getCounterMap();
        int counter = counterMap.get(key);
        // A lookup that returns the map's default value means no element particle has this name.
        boolean foundElementParticle = (counter != counterMap.getDefaultValue());

        boolean exhausted = !foundElementParticle;

        if (foundElementParticle) {
            int count = ++counters[counter];
            int max = allGroup.getMaxima()[counter];
            // A maximum of -1 means unbounded. For example, with maxOccurs 1 the second occurrence
            // gives count 2, which exceeds 1, so the wildcards get a chance to take the element.
            exhausted = (max != -1) && count > max;
        }
        if (exhausted) {
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int w = 0;
            // Wildcards are tried in list order and w tracks the matching wildcard's counter slot,
            // so the first wildcard that matches takes the element.
            for (ElementWildcard wildcard : wildcards) {
                if (!wildcard.getWildcard().matches(elemName, true, config, type)) {
                    w++;
                    continue;
                }
                if (inOpenSuffix) {
                    reportNotAllowedInSuffix(elemName, location);
                }
                int found = ++counters[w];
                int wmax = wildcard.getMaxOccurs();
                if (wmax != -1 && found > wmax) {
                    reportExcess(elemName, location, wmax);
                    // we report the error but we soldier on; a negative counter suppresses repeat reports
                    counters[w] = Integer.MIN_VALUE;
                }
                annotation = processWildcardTerm(wildcard.getWildcard(), elemName, location);
                break;
            }
            // also consider the open content wildcard if present
            if (annotation == null) {
                Wildcard openWildcard = type.getOpenContentWildcard();
                if (openWildcard != null && openWildcard.matches(elemName, true, config, type)) {
                    annotation = processWildcardTerm(openWildcard, elemName, location);
                    // Only suffix mode sets the flag, so later particle or wildcard matches get
                    // reported.
                    inOpenSuffix = type.getOpenContentMode() == OpenContentVariety.SUFFIX;
                }
            }
            if (annotation == null) {
                // Reported as excess: the name is a particle of the group but its maximum is used
                // up and no wildcard took it. After the slot is set to MIN_VALUE, a third
                // occurrence gives MIN_VALUE+1, which is not above the maximum, so it is validated
                // normally with no repeat report.
                if (foundElementParticle) {
                    reportExcess(elemName, location, allGroup.getMaxima()[counter]);
                    // we report the error but we soldier on; a negative counter suppresses repeat reports
                    counters[counter] = Integer.MIN_VALUE;
                } else {
                    String reason = "";
                    // A reason for the mismatch is added only when there is exactly one wildcard,
                    // since with several it is not clear which one to explain.
                    if (wildcards.size() == 1) {
                        Iterator<ElementWildcard> it = wildcards.iterator();
                        ElementWildcard wildcard = it.next();
                        reason = ". " + wildcard.getWildcard().reasonForNonMatch(elemName, true, config, type);
                    }
                    reportNotAllowed(elemName, location, reason);
                }
                // keep going to recover from errors
                childValidator = new AnyTypeValidator(getNextReceiver());
                // Children of an element that failed to match are validated as xs:anyType, so the
                // rest of the document can still be checked.
                annotation = AnyType.getInstance();
            }
        } else {
            if (inOpenSuffix) {
                reportNotAllowedInSuffix(elemName, location);
            }
            // The declaration is looked up by fingerprint. Because an xs:all group has one
            // particle per name, the name alone picks the declaration.
            ElementDecl contextDeterminedDeclaration = (ElementDecl) allGroup.getDeclarationMap().get(key);
            makeChildValidator(contextDeterminedDeclaration, elemName.getStructuredQName(), location, 0);
            // The annotation comes from the child validator built just above, and is passed
            // downstream by super.startElement.
            annotation = childValidator.getAnnotation();
        }
        super.startElement(elemName, annotation, attributes, namespaces, location, properties);
    }

    /**
     * Errors go through reportValidationError with a constraint reference, so the validation error
     * handler decides whether processing stops.
     */
    private void reportExcess(NodeName elemName, Location locationId, int maxAllowed) throws XPathException {
        ValidationFailure ve =
                new ValidationFailure("Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                        " exceeds limits defined in xs:all group: maxOccurs is " + maxAllowed);
        ve.setConstraintReference(1, "cvc-model-group", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowed(NodeName elemName, Location locationId, String reason) throws XPathException {
        ValidationFailure ve =
                new ValidationFailure("Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                        " is not allowed in the content of the xs:all group" + reason);
        ve.setConstraintReference(1, "cvc-complex-content", "1");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    private void reportNotAllowedInSuffix(NodeName elemName, Location locationId) throws XPathException {
        ValidationFailure ve =
                new ValidationFailure("Element " + Err.wrap(elemName.getDisplayName(), Err.ELEMENT) +
                        " cannot appear in the content of the xs:all group after an element that matches open content with mode=suffix");
        ve.setConstraintReference(1, "cvc-complex-content", "2");
        ve.setSchemaType(type);
        reportValidationError(ve, true, locationId);
    }

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        checkNoCharactersWhenNil(locationId);
        if (mixed) {
            nextReceiver.characters(chars, locationId, properties);
            empty = false;
        } else {
            // Whitespace in element-only content is allowed. It is forwarded unless a
            // space-stripping rule is in effect; any other text is an error.
            if (Whitespace.isAllWhite(chars)) {
                if (!ignoreIgnorable) {
                    nextReceiver.characters(chars, locationId, properties);
                }
            } else {
                ValidationFailure ve = new ValidationFailure(
                        "The content model for the type " + type.getDescription() + " does not allow character content");
                ve.setConstraintReference(1, "cvc-complex-type", "2.3");
                ve.setSchemaType(type);
                reportValidationError(ve, true, locationId);
            }
        }
    }

    @Override
    public void endElement() throws XPathException {
        // Minimum checks are skipped for an emptiable group with no content and for a nilled
        // element.
        if (!(empty && emptiable) && !isNilled()) {
            List<ElementWildcard> wildcards = allGroup.getWildcards();
            int[] minima = allGroup.getMinima();
            // Element particle slots start after the wildcard slots, so the loop begins at
            // wildcards.size().
            for (int i = wildcards.size(); i < counters.length; i++) {
                int found = counters[i];
                // Slots marked MIN_VALUE are negative and skipped, so an element already reported
                // for excess is not also reported as too few.
                if (found < minima[i] && found >= 0) {
                    String name = allGroup.getNameCodes()[i].getDisplayName();
                    String container;
                    if (getContainingElement() == null) {
                        if (type.isAnonymousType()) {
                            StructuredQName nc = type.getContainingDeclarationName();
                            container = "element " + nc.getDisplayName();
                        } else {
                            container = "element of type " + type.getDescription();
                        }
                    } else {
                        container = getContainingElementName();
                    }
                    // For example, found 1 with minOccurs 2 gives "has 1 occurrence but minOccurs
                    // is 2", while found 0 gives "is not present".
                    String msg = "In content of " + container + ": element " + Err.wrap(name, Err.ELEMENT) +
                            (found == 0 ? " is not present" : (" has " + found + " occurrence" + (found == 1 ? "" : "s")
                                    + " but minOccurs is " + allGroup.getMinima()[i]));
                    ValidationFailure ve = new ValidationFailure(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    ve.setSchemaType(type);
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
            int index = 0;
            // Wildcard counters occupy slots 0 to wildcards.size() minus 1, matching the slot
            // numbering used in startElement.
            for (ElementWildcard wildcard : wildcards) {
                int found = counters[index++];
                int min = wildcard.getMinOccurs();
                if (found < min && found >= 0) {
                    String container = getContainingElement() == null
                            ? (type.isAnonymousType() ? "element " + type.getContainingDeclarationName().getDisplayName()
                                    : "element of type " + type.getDescription())
                            : Err.wrap(getContainingElement().getDisplayName(), Err.ELEMENT);
                    String msg = "In content of " + container + ": " +
                            (found == 0 ? "No" : ("Only " + found)) +
                            " child element" + (found == 1 ? "" : "s") + " found to match element wildcard with minOccurs=" + min;
                    ValidationFailure ve = new ValidationFailure(msg);
                    ve.setConstraintReference(1, "cvc-model-group", "3");
                    ve.setSchemaType(type);
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // The end event is forwarded after all minimum errors have been reported for this element.
        nextReceiver.endElement();
    }

}
