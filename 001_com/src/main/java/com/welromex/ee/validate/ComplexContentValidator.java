/*
 * Validates the child elements and text of an element whose type is a user-defined complex type,
 * and passes each event on to the next receiver. Validation steps a finite state machine built
 * from the content model. startElement looks up a transition from the current state using the
 * child's fingerprint, moves to the target state, and picks a child validator and type annotation.
 * When no transition matches, it tries an open content wildcard, or else reports an error and
 * recovers. characters separates mixed content from element-only content, and endElement applies
 * fixed and default values before requiring a final state. supplyReasonForNonMatch builds error
 * messages from the edges that leave the current state.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ElementWildcard;
import com.welromex.ee.schema.Term;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;
import com.welromex.ee.schema.fsa.AutomatonState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.State;
import com.welromex.ee.schema.fsa.SuffixState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.Whitespace;

/**
 * This class verifies the content of complex-typed elements. It acts as a filter
 * on the input stream with the job of checking that child elements are valid.
 */

public class ComplexContentValidator extends AttributeValidator {

    /**
     * Complex type whose finite state machine, mixed flag and attribute group drive the
     * validation; set only through setSchemaType.
     */
    private UserComplexType type;
    /**
     * Copied from the type; if true, characters forwards any text, and if false, only whitespace
     * is accepted.
     */
    private boolean mixed;
    /**
     * Lexical form of the declaration's fixed value, or null. When non-null, any child element is
     * an error, and at endElement the buffered text must equal it exactly.
     */
    private UnicodeString fixedValue = null;
    /**
     * Lexical form of the declaration's default value, or null; endElement emits it as text only
     * if the element had no children, no buffered text and is not nilled.
     */
    private UnicodeString defaultValue = null;
    /**
     * Current automaton state, starting at the type's initial state and advanced by each accepted
     * child; it is replaced by SuffixState once a suffix open content wildcard matches.
     */
    private State state;
    /**
     * Fingerprint of the last child that reached a transition, or -1 before any has; used only to
     * word error messages.
     */
    private int previousElement = -1;
    /**
     * True when the configured space-stripping rule is anything other than the no-stripping rule;
     * whitespace-only text in element-only content is then dropped instead of forwarded.
     */
    private boolean ignoreIgnorable;
    /**
     * Created lazily, and only in mixed content when a fixed or default value exists, because
     * nothing else ever reads the text.
     */
    private UnicodeBuilder buffer;
    /**
     * Set once a child element gets past the fixed-value check; a true value stops the default
     * value from being emitted at endElement.
     */
    private boolean foundChildren = false;

    /**
     * Constructor
     *
     * @param decl the element declaration, if any, and null otherwise
     * @param type the complex type definition. Requirement: this must be a complex
     *             type, not a simple type.
     * @param next the next receiver in the pipeline
     * @throws MissingComponentException if referenced schema components have not been compiled
     */
    public ComplexContentValidator(ElementDecl decl,
                                   UserComplexType type,
                                   Receiver next)
            throws MissingComponentException {
        // The superclass gets the next receiver first; setSchemaType then sets the initial state
        // and the attribute group.
        super(next);
        setSchemaType(type);
        // With no declaration, fixedValue and defaultValue both stay null, so only the content
        // model is checked.
        if (decl != null) {
            defaultValue = decl.getDefaultValueLexicalForm();
            AtomicSequence fixed = decl.getFixedValue();
            if (fixed != null) {
                // The fixed value is kept as a string because endElement compares it with the
                // buffered text as a string.
                fixedValue = fixed.getUnicodeStringValue();
            }
        }
    }

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        // The superclass call comes first, since the configuration it gives access to is read on
        // the next line.
        super.setPipelineConfiguration(pipe);
        // Computed here and not in the constructor because it depends on the parse options of the
        // pipeline's configuration.
        ignoreIgnorable = getConfiguration().getParseOptions().getSpaceStrippingRule() != NoElementsSpaceStrippingRule.getInstance();
    }

    /**
     * Set the type of the element that is subject to validation
     *
     * @param type the complex type of the element subject to validation
     * @throws MissingComponentException if any schema components required by this type
     *                                   are missing
     */

    public void setSchemaType(UserComplexType type) throws MissingComponentException {
        // Resets the state to the type's initial state, so calling this partway through an element
        // restarts the content model.
        this.type = type;
        this.mixed = type.isMixedContent();
        this.state = type.getInitialState();
        setAnnotation(type);
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    /**
     * Get the type of the element that is subject to validation
     */
    @Override
    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Checks happen in a fixed order: an earlier local error, then fixed content, then a model
     * transition, then open content, then the error path. Each failure branch calls recover and
     * returns before anything reaches super.startElement.
     */
    @Override
    public void startElement(NodeName elemName, SchemaType elemType, AttributeMap attributes,
                             NamespaceMap namespaces, Location locationId, int properties) throws XPathException {

        // After one content-model error, no further children are matched against the model; each
        // one gets a validator chosen by recover.
        if (locallyInvalid) {
            recover(elemName, attributes, namespaces, locationId, properties);
            return;
        }

        // A fixed value permits only text, so any child element is an error, whatever the content
        // model allows.
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(elemName.getDisplayName(), 1) +
                    " cannot appear here, because the containing " +
                    getContainingElementName() + " element has fixed content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, locationId, properties);
            return;
        }

        // Set only after the fixed-value check passes, so a rejected child does not stop a default
        // value from being emitted.
        foundChildren = true;

        // OK, we have a start state, find where we are going
        int fingerprint = elemName.obtainFingerprint(getNamePool());
        // A null edge means no particle leaving the current state accepts this name; the open
        // content wildcard is tried next.
        Edge edge = state.getTransition(fingerprint, type);
        if (edge == null) {
            // if there is no match, but there is an open content wildcard, use it
            FiniteStateMachine machine = type.getFiniteStateMachine();
            Wildcard openContentWildcard = machine.getOpenContentWildcard();
            // The open content wildcard is consulted only when the content model itself has no
            // transition for the name.
            if (openContentWildcard != null &&
                    openContentWildcard.matches(elemName, true, getConfiguration(), type)) {
                // In interleaved mode the wildcard match does not consume a step of the model, so
                // the following siblings are still matched from the same state.
                if (machine.isOpenContentInterleaved()) {
                    // leave the state unchanged
                    childValidator = new LaxValidator(getNextReceiver());
                    SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, locationId);
                    super.startElement(elemName, annotation, attributes, namespaces, locationId, properties);
                    return;
                } else if (state.isFinalState()) {
                    // we have a match in suffix mode - switch to suffix mode
                    state = SuffixState.getInstance();
                    childValidator = new LaxValidator(getNextReceiver());
                    SchemaType annotation = processWildcardTerm(openContentWildcard, elemName, locationId);
                    super.startElement(elemName, annotation, attributes, namespaces, locationId, properties);
                    return;
                }
            }

            // The diagnostic is built before locallyInvalid is set, while state and
            // previousElement still describe the point of failure.
            String message = supplyReasonForNonMatch(elemName);
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, locationId, properties);
            return;
        }

        // Move to the next state
        try {
            // Recorded before the transition, so previousElement is updated even if makeTransition
            // throws.
            previousElement = fingerprint;
            // makeTransition returns the next state and can throw ValidationException; in that
            // case the state keeps its old value.
            this.state = edge.makeTransition(state);
        } catch (ValidationException e) {
            // give up
            String message = e.getMessage();
            // The exception message is prefixed with the parent's name, when known, so the error
            // can be located.
            if (getContainingElement() != null) {
                message = "In content of " + getContainingElementName() + ": " + message;
            }
            // The failure carried by the exception is reused, so it keeps the constraint reference
            // it already has; only the message and type are replaced.
            ValidationFailure ve = e.getValidationFailure();
            ve.setMessage(message);
            ve.setSchemaType(type);
            reportValidationError(ve, true, locationId);
            locallyInvalid = true;
            recover(elemName, attributes, namespaces, locationId, properties);
            return;
        }


        // Now we can determine the type for the new element
        Term term = edge.getTerm();

        // The term on the edge decides the annotation: an element declaration gets its own child
        // validator, and a wildcard is resolved through processWildcardTerm.
        SchemaType annotation;
        if (term instanceof ElementDecl) {
            ElementDecl decl = (ElementDecl) term;
            // makeChildValidator is expected to set childValidator, which the next two lines read
            // without a null check.
            makeChildValidator(decl, elemName.getStructuredQName(), locationId, 0);
            childValidator.setContainingElement(decl.getComponentName(), locationId);
            annotation = childValidator.getAnnotation();
        } else {
            // A term that is not an ElementDecl is cast to Wildcard; any other kind of term would
            // fail this cast.
            Wildcard card = (Wildcard) term;
            annotation = processWildcardTerm(card, elemName, locationId);
            // processWildcardTerm may already have installed a child validator; only when it has
            // not is a lax one used.
            if (childValidator == null) {
                childValidator = new LaxValidator(getNextReceiver());
            }
        }

        // The child start tag goes downstream through the superclass, carrying the annotation
        // chosen above.
        super.startElement(elemName, annotation, attributes, namespaces, locationId, properties);
    }

    /**
     * Find the reason why an element is not a valid match. The problem is that the element
     * does not match any of the particles that are actions out of the current state. This
     * method supplies suitable diagnostics.
     *
     * @param nodeName The name of the unmatched element. Used only for diagnostics. May be null,
     *                 which indicates that the end of the content has been reached
     * @return a message diagnosing why this element is not valid
     */

    private String supplyReasonForNonMatch(NodeName nodeName) {

        // A null name becomes -1, which never equals a recorded fingerprint except before any
        // child; the value is only compared and looked up when a name is given.
        int fingerprint = nodeName == null ? -1 : nodeName.obtainFingerprint(getNamePool());

        // Messages are built as a sequence of sentences, each ending in ". ", so the branches
        // below can append to one another.
        StringBuilder fsb = new StringBuilder(64);
        if (getContainingElement() != null) {
            fsb.append("In content of ").append(getContainingElementName()).append(": ");
        }
        // Tracks whether a specific explanation was added; if not, the generic list of permitted
        // elements is appended at the end.
        boolean explained = false;

        // Special case where we are at the end of the sequence
        if (nodeName == null) {
            // At the end of content, -1 means no child ever matched, so the element is empty but
            // the model needs content.
            if (previousElement == -1) {
                fsb.append("Empty content is not allowed. ");
            } else {
                fsb.append("The content is incomplete. ");
                try {
                    HashSet<StructuredQName> possibleOmissions = new HashSet<>();
                    StructuredQName firstOmission = null;
                    // For each element edge, the target state of that name is looked up, and the
                    // name is kept if that state is final, meaning that one more such element
                    // would complete the content.
                    for (Edge e : state.getEdges()) {
                        if (e.getParticle() instanceof ElementParticle) {
                            StructuredQName omission = e.getParticle().getTargetComponentName();
                            int omittedfp = ((ElementParticle) e.getParticle()).getDeclaration().getFingerprint();
                            AutomatonState s = state.getTransition(omittedfp, type).getTargetState();
                            if (s.isFinalState()) {
                                // If I omit this element, I get a valid result
                                possibleOmissions.add(omission);
                                if (firstOmission == null) {
                                    firstOmission = omission;
                                }
                            }
                        }
                    }
                    // One candidate is named outright, more than five get a single example, and
                    // two to five are all listed. For three candidates a, b, c the text is "one
                    // of: a, b, c", in HashSet order.
                    if (!possibleOmissions.isEmpty()) {
                        if (possibleOmissions.size() == 1) {
                            fsb.append("It would be valid if followed by ").append(Err.wrap(firstOmission.getEQName(), 1)).append(". ");
                        } else if (possibleOmissions.size() > 5) {
                            fsb.append("It would be valid if followed by another element, for example ").append(Err.wrap(firstOmission.getEQName(), 1)).append(". ");
                        } else {
                            fsb.append("It would be valid if followed by one of: ");
                            boolean first = true;
                            for (StructuredQName poss : possibleOmissions) {
                                if (!first) {
                                    fsb.append(", ");
                                }
                                fsb.append(Err.wrap(poss.getEQName(), 1));
                                first = false;
                            }
                            fsb.append(". ");
                        }
                        explained = true;
                    }
                } catch (MissingComponentException err) {
                    // no action
                }
            }
        } else if (state instanceof SuffixState) {
            fsb.append("The content model does not allow element ").append(Err.wrap(nodeName.getStructuredQName().getDisplayName(), 1)).append(" to appear after an element that matches the suffix open content wildcard. ");
            explained = true;
        } else {
            fsb.append("The content model does not allow element ");
            fsb.append(Err.wrap(nodeName.getStructuredQName().getDisplayName(), 1));

            // previousElement of -1 means this was the first child the model saw, so there is no
            // earlier element to blame.
            if (previousElement == -1) {
                fsb.append(" to appear as the first child. ");
            } else if (previousElement == fingerprint) {
                try {
                    if (Cardinality.allowsMany(type.getElementParticleCardinality(fingerprint, false))) {
                        fsb.append(" to appear this many times. ");
                    } else {
                        fsb.append(" to appear more than once. ");
                    }
                } catch (MissingComponentException err) {
                    fsb.append(" to appear more than once. ");
                }
                explained = true;
            } else {
                fsb.append(" to appear immediately after element ");
                fsb.append(Err.wrap(getNamePool().getDisplayName(previousElement), 1));
                fsb.append(". ");
            }
            try {
                // Only when the name is declared somewhere in the type, this looks for a single
                // element which, if inserted first, would let the actual element follow.
                if (!explained && type.getElementParticleType(fingerprint, false) != null) {
                    HashSet<StructuredQName> possibleOmissions = new HashSet<>();
                    StructuredQName firstOmission = null;
                    for (Edge e : state.getEdges()) {
                        if (e.getParticle() instanceof ElementParticle) {
                            StructuredQName omission = e.getParticle().getTargetComponentName();
                            int omittedfp = ((ElementParticle) e.getParticle()).getDeclaration().getFingerprint();
                            AutomatonState s = state.getTransition(omittedfp, type).getTargetState();
                            // A two-step lookahead: the state reached through the omitted element
                            // must itself have a transition for the actual element's fingerprint.
                            if (s.getTransition(fingerprint, type) != null) {
                                // If I omit this element and add the actual one, I get a valid result
                                possibleOmissions.add(omission);
                                if (firstOmission == null) {
                                    firstOmission = omission;
                                }
                            }
                        }
                    }
                    if (!possibleOmissions.isEmpty()) {
                        if (possibleOmissions.size() == 1) {
                            fsb.append("It must be preceded by ").append(Err.wrap(firstOmission.getEQName(), 1)).append(". ");
                        } else if (possibleOmissions.size() > 5) {
                            fsb.append("It must be preceded by another element, for example ").append(Err.wrap(firstOmission.getEQName(), 1)).append(". ");
                        } else {
                            fsb.append("It must be preceded by one of: ");
                            boolean first = true;
                            for (StructuredQName poss : possibleOmissions) {
                                if (!first) {
                                    fsb.append(", ");
                                }
                                // Candidates in the same namespace as the actual element are shown
                                // by local name only, to keep the list short.
                                if (poss.hasURI(nodeName.getNamespaceUri())) {
                                    fsb.append(Err.wrap(poss.getLocalPart(), 1));
                                } else {
                                    fsb.append(Err.wrap(poss.getEQName(), 1));
                                }
                                first = false;
                            }
                            fsb.append(". ");
                        }
                        explained = true;
                    }
                }
            } catch (MissingComponentException err) {
                // no action
            }
            // Catches a namespace mismatch: the first element edge with the same local name is
            // reported with both namespaces, and the loop stops there.
            if (!explained) {
                // Find all target element names with the same local name as the current one, but different URI
                String foundLocal = nodeName.getLocalPart();
                NamespaceUri foundURI = nodeName.getNamespaceUri();
                for (Edge e : state.getEdges()) {
                    if (e.getParticle() instanceof ElementParticle) {
                        String local = ((ElementParticle) e.getParticle()).getName();
                        if (local.equals(foundLocal)) {
                            NamespaceUri uri = ((ElementParticle) e.getParticle()).getNamespaceURI();
                            fsb.append("The element is in ")
                                    .append(foundURI.isEmpty() ? "no namespace" : "namespace " + foundURI)
                                    .append(" but it should be in ")
                                    .append(uri.isEmpty() ? "no namespace" : "namespace " + uri)
                                    .append(". ");
                            explained = true;
                            break;
                        }
                    }
                }
            }
            // Still unexplained: the open content wildcard, if any, gives its own reason; a null
            // reason adds nothing.
            if (!explained) {
                Wildcard openContentWildcard = type.getOpenContentWildcard();
                if (openContentWildcard != null) {
                    String s = openContentWildcard.reasonForNonMatch(nodeName, true, getConfiguration(), type);
                    if (s != null) {
                        fsb.append("It does not match the open content wildcard: ");
                        fsb.append(s);
                    }
                }
            }
        }

        // Generic fallback that lists what the current state accepts, used whenever no more
        // specific explanation was added.
        if (!explained) {

            // Names of all specific elements that would be allowed, as a set to avoid duplicates
            Set<String> specificTransitions = new HashSet<>();
            StructuredQName expected = null;

            // URIs of all specific elements that would be allowed
            Set<NamespaceUri> specificURIs = new HashSet<>();
            NamespaceUri namespace = null;

            // expected and namespace end up holding the values from the last element edge. They
            // are used only when there is a single name or a single namespace, where the last
            // value is also the only one.
            for (Edge e : state.getEdges()) {
                if (e.getParticle() instanceof ElementParticle) {
                    expected = e.getParticle().getTargetComponentName();
                    specificTransitions.add(((ElementParticle) e.getParticle()).getDisplayName());
                    namespace = ((ElementParticle) e.getParticle()).getNamespaceURI();
                    specificURIs.add(namespace);
                }
            }
            // Collect the xs:any wildcards allowed at this point
            Set<Wildcard> wildcards = new HashSet<>();
            for (Edge e : state.getEdges()) {
                if (e.getParticle() instanceof ElementWildcard) {
                    wildcards.add(((ElementWildcard) e.getParticle()).getWildcard());
                }
            }


            // A state with no edges at all: before any child this means the type has no valid
            // instances, and otherwise the content must end here.
            if (specificTransitions.isEmpty() && wildcards.isEmpty()) {
                if (previousElement == -1) {
                    fsb.append("In fact, nothing is allowed: the type has no valid instances. ");
                } else {
                    fsb.append("No further elements are allowed at this point. ");
                }
            } else {
                if (!specificTransitions.isEmpty()) {

                    // A single name is shown as an EQName, with "or nothing" added if the current
                    // state is final.
                    if (specificTransitions.size() == 1) {
                        fsb.append("Expected ");
                        fsb.append(Err.wrap(expected.getEQName(), 1));
                        if (state.isFinalState()) {
                            fsb.append(" or nothing");
                        }
                        fsb.append(". ");
                    } else {
                        // When every candidate shares one namespace, it is stated once and each
                        // display name is cut after its first colon.
                        boolean uniform = specificURIs.size() == 1;
                        fsb.append("The following elements would be valid here");
                        if (uniform) {
                            fsb.append(", all in ");
                            fsb.append(namespace.isEmpty() ? "no namespace" : "namespace " + namespace);
                        }
                        fsb.append(": ");
                        int i = 0;
                        for (String s : specificTransitions) {
                            // At most ten names are listed; with 13 candidates, ten are printed
                            // followed by ", and 3 others".
                            if (i >= 10) {
                                fsb.append(", and ").append(specificTransitions.size() - 10).append(" others");
                                break;
                            } else if (i++ > 0) {
                                fsb.append(", ");
                            }
                            if (uniform) {
                                int c = s.indexOf(':');
                                if (c < 0) {
                                    fsb.append(s);
                                } else {
                                    fsb.append(s.substring(c + 1));
                                }
                            } else {
                                fsb.append(s);
                            }
                        }
                        if (state.isFinalState()) {
                            fsb.append(" (or nothing)");
                        }
                        fsb.append(". ");
                    }

                }
                // The mismatch reason of a wildcard only makes sense for an actual element, so it
                // is skipped at the end of content.
                if (nodeName == null) {
                    // no action at end of sequence
                } else {
                    // A single wildcard gives its own reason; with several, only a summary
                    // sentence is added.
                    if (wildcards.size() == 1) {
                        for (Wildcard w : wildcards) {
                            fsb.append("There is an <xs:any> wildcard, but it does not match: ");
                            fsb.append(w.reasonForNonMatch(nodeName, true, getConfiguration(), type));
                        }
                    } else if (wildcards.size() > 1) {
                        fsb.append("There are several <xs:any> wildcards, but none of them match. ");
                    }
                }
                // At the end of content, a wildcard is offered as a way to complete the model, as
                // an alternative if named elements were listed.
                if (nodeName == null) {
                    if (!wildcards.isEmpty()) {
                        if (!specificTransitions.isEmpty()) {
                            fsb.append("Alternatively, an element that matches ");
                        } else {
                            fsb.append("Expected an element that matches ");
                        }
                        if (wildcards.size() == 1) {
                            fsb.append("the");
                        } else {
                            fsb.append("an");
                        }
                        fsb.append(" <xs:any> wildcard. ");
                    }
                }
            }
        }
        return fsb.toString();
    }

    /**
     * Recover from an error
     */

    private void recover(NodeName elemName, AttributeMap attributes, NamespaceMap namespaces,
                         Location locationId, int properties) throws XPathException {
        // Cleared first, so if no typed validator can be made below, the AnyTypeValidator fallback
        // is used.
        childValidator = null;
        // The type is taken from the name alone, ignoring position, so the child can still be
        // validated after the parent's model has failed.
        SchemaType childType = type.getContextDeterminedTypeForElement(elemName.getStructuredQName());
        // An abstract complex type cannot be the type of an instance, so it is treated like having
        // no type.
        if (childType != null && (!childType.isComplexType() || !((ComplexType) childType).isAbstract())) {
            List<ValidationFailure> failures = new ArrayList<>(1);
            childValidator = makeValidator(null, elemName.getStructuredQName(),
                    locationId, getValidationContext(), childType,
                    8, getPipelineConfiguration(),
                    nextReceiver, failures);
            // Failures from building the validator are reported with false instead of the true
            // used for content-model errors.
            for (ValidationFailure failure : failures) {
                reportValidationError(failure, false, locationId);
            }
        }
        // Fallback: the child is annotated as xs:anyType and its content is accepted with no type
        // checks.
        if (childValidator == null) {
            childType = AnyType.getInstance();
            childValidator = new AnyTypeValidator(nextReceiver);
        }
        // The start tag is sent straight to the next receiver, not through super.startElement,
        // with the recovery type as its annotation.
        nextReceiver.startElement(elemName, childType, attributes, namespaces, locationId, properties);
    }

    @Override
    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Text handling depends on the content type: mixed content forwards all text, and element-only
     * content forwards or drops whitespace and rejects anything else.
     */
    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {

        // Runs first, so text in a nilled element is checked whatever the content type.
        checkNoCharactersWhenNil(locationId);

        if (mixed) {
            // Text is buffered only when a fixed or default value exists, because endElement
            // compares the buffer or checks that it is empty.
            if (!((fixedValue == null) && (defaultValue == null))) {
                if (buffer == null) {
                    buffer = new UnicodeBuilder();
                }
                buffer.accept(chars);
            }
            nextReceiver.characters(chars, locationId, properties);

        } else if (Whitespace.isAllWhite(chars)) {
            // element content: note that whitespace is allowed.
            if (!ignoreIgnorable) {
                nextReceiver.characters(chars, locationId, properties);
            }
        } else {
            // Non-whitespace text in element-only content is reported and not forwarded
            // downstream.
            String message = "The content model for " + getContainingElementName() + " does not allow character content";
            ValidationFailure ve = new ValidationFailure(message);
            ve.setSchemaType(type);
            ve.setConstraintReference(1, "cvc-complex-type", "2.3");
            reportValidationError(ve, true, locationId);
        }
    }

    /**
     * Order matters: fixed value, then default value, then the final-state check, and endElement
     * is forwarded last.
     */
    @Override
    public void endElement() throws XPathException {

        if (fixedValue != null) {
            // A nilled element with a fixed value is an error. It returns early, skipping the
            // default and final-state checks, but still forwards endElement.
            if (isNilled()) {
                String message = "The " + getContainingElementName() + " has a fixed value so it must not be nil";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "3.2.2");
                ve.setSchemaType(type);
                reportValidationError(ve, true, getContainingElementLocationId());
                nextReceiver.endElement();
                return;
            }

            // With no text, the fixed value is supplied through characters, so it goes downstream
            // as if it were the element's content.
            if (buffer == null || buffer.isEmpty()) {
                characters(fixedValue, Loc.NONE, 0);

            } else if (!buffer.toUnicodeString().equals(fixedValue)) {
                String message = "The content of " + getContainingElementName() + " differs from the fixed value defined in the schema. Fixed value is " + Err.wrap(fixedValue, 4) + ", actual value is " + Err.wrap(buffer.toString(), 4);
                ValidationFailure ve = new ValidationFailure(message);
                ve.setSchemaType(type);
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }

        // For an element written as an empty tag with default "x", none of the four conditions
        // blocks it, so "x" is emitted as its text.
        if (defaultValue != null && !foundChildren && !isNilled() && (buffer == null || buffer.isEmpty())) {
            characters(defaultValue, Loc.NONE, 0);
        }

        // Ending in a non-final state means required content is missing, unless the element is
        // nilled.
        if (!state.isFinalState()) {
            if (isNilled()) {
                // all is well, provided there is no child content
            } else {
                // An error was already reported for this element, so a second message about
                // incomplete content is suppressed.
                if (locallyInvalid) {
                    // no action (we've already reported an error)
                } else {
                    // A null name asks supplyReasonForNonMatch for its end-of-content wording.
                    String message = supplyReasonForNonMatch(null);
                    ValidationFailure ve = new ValidationFailure(message);
                    ve.setSchemaType(type);
                    ve.setConstraintReference(1, "cvc-complex-type", "2.4");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }

        // Reached on every path except the nilled fixed-value case, which forwards endElement
        // itself.
        nextReceiver.endElement();


    }
}
