/*
 * Checks XML Schema ID and IDREF rules on a stream of already-typed events, passing every event on
 * unchanged to the next receiver. Each element or attribute type is mapped once to a checker,
 * which is cached per type; element text is buffered and checked when the element ends. ID values
 * go into a document-wide set. IDREF values with no matching ID seen so far are held as
 * unresolved, and a later matching ID removes them. At endDocument any IDREFs still unresolved are
 * reported together as one validation error.
 */
package com.welromex.ee.validate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.number.Numberer_en;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.util.IndexedStack;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ListType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * This filter performs ID/IDREF checks on a validated event stream, using the type annotations
 * of elements and attributes: it checks that ID values are unique and that every IDREF value
 * has a corresponding ID.
 */

public class IdValidator extends ValidatingFilter {

    /**
     * One set per open element, holding the ID values recorded for that element; XSD 1.1 uses it
     * to allow the same ID on one element more than once.
     */
    private final IndexedStack<Set<String>> stack = new IndexedStack<>();
    /**
     * Depth of open elements, which is also the stack size between events; processId treats zero
     * as having no parent element.
     */
    private int level = 0;
    /**
     * Every ID value seen so far in the document, used both for uniqueness and to decide whether
     * an IDREF is resolved.
     */
    private final HashSet<String> idValues = new HashSet<>(100);
    /**
     * IDREF values seen before any matching ID; entries are removed when the ID later appears, so
     * what remains at endDocument is unresolved.
     */
    private final HashSet<String> unresolvedRefs = new HashSet<>(100);
    /**
     * Checker for the text content of the element most recently started, or null when its type
     * carries no ID or IDREF, so that no text is buffered.
     */
    private IdValueChecker currentElementChecker = null;
    private final UnicodeBuilder buffer = new UnicodeBuilder(32);
    private Location textLocationId = Loc.NONE;
    /**
     * Shared by element and attribute types; the NonIdChecker sentinel is cached as well, so each
     * type is classified only once.
     */
    private final Map<SchemaType, IdValueChecker> checkerMap = new HashMap<>(10);

    /**
     * Construct an ID-validator to wrap a supplied underlying filter.
     * @param next the underlying receiver for the filtered events
     */

    public IdValidator(Receiver next) {
        super(next);
    }


    @Override
    public void startElement(NodeName elemName, SchemaType typeCode,
                             AttributeMap attributes, NamespaceMap namespaces,
                             Location location, int properties) throws XPathException {
        // A cache hit skips allocateChecker; a miss stores the result so later elements of the
        // same type reuse it.
        currentElementChecker = checkerMap.get(typeCode);
        if (currentElementChecker == null) {
            currentElementChecker = allocateChecker(typeCode);
            checkerMap.put(typeCode, currentElementChecker);
        }
        // The sentinel becomes null here so that characters() skips buffering and endElement skips
        // the check.
        if (currentElementChecker == NonIdChecker) {
            currentElementChecker = null;
        }
        // The new set is pushed and level raised before the attributes are checked, so
        // stack.get(level - 1) in processId is this element's set, and attribute IDs are recorded
        // against the element that owns them.
        stack.push(new HashSet<>(4));
        level++;

        // check any attributes found in the input
        for (AttributeInfo att : attributes) {
            SimpleType type = att.getType();
            IdValueChecker checker = checkerMap.get(type);
            if (checker == null) {
                checker = allocateChecker(type);
                checkerMap.put(type, checker);
            }
            // Attribute values are checked at once; only element content waits for endElement.
            checker.checkValue(this, StringView.of(att.getValue()).tidy(), att.getLocation());
        }

        nextReceiver.startElement(elemName, typeCode, attributes, namespaces, location, properties);
    }

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties) throws XPathException {
        if (currentElementChecker != null) {
            buffer.accept(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // Only the location of the last text chunk is kept; endElement uses it when reporting a
        // problem with the element's content.
        textLocationId = locationId;
    }

    @Override
    public void endElement() throws XPathException {
        // Level is lowered and the set popped before the buffered text is checked, so an ID in
        // element content is recorded against the parent's set, and an ID-typed outermost element
        // sees level 0 and fails.
        level--;
        stack.pop();
        if (currentElementChecker != null) {
            currentElementChecker.checkValue(this, buffer.toUnicodeString(), textLocationId);
        }
        // The buffer is cleared at every element end, including those with no checker, so text
        // never carries over into the next check.
        buffer.clear();
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    private IdValueChecker allocateChecker(SchemaType type) throws MissingComponentException {
        int fingerprint = type.getFingerprint();
        // fingerprints of the built-in types xs:IDREF (561), xs:ID (560) and xs:IDREFS (562)
        if (fingerprint == 561) {
            return SimpleIdRefChecker;
        } else if (fingerprint == 560) {
            return SimpleIdChecker;
        }  else if (fingerprint == 562) {
            return IdRefListChecker;
        }
        // any other built-in type is neither an ID nor an IDREF type
        if (fingerprint < 1023) {
            return NonIdChecker;
        }
        // Only types outside the built-in range reach here, so the type hierarchy is consulted
        // only for user-defined types.
        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        SimpleType stype;
        // A complex type is judged by its simple content type; with element-only or mixed content
        // it can hold no ID value.
        if (type.isComplexType()) {
            if (((ComplexType) type).isSimpleContent()) {
                stype = ((ComplexType) type).getSimpleContentType();
                assert stype != null;
            } else {
                return NonIdChecker;
            }
        } else {
            stype = (SimpleType) type;
        }
        // For an atomic type, isIdType or isIdRefType is enough, since such a value is a single
        // token.
        if (type.isAtomicType()) {
            // handle atomic subtypes of ID/IDREF
            if (type.isIdType()) {
                return SimpleIdChecker;
            } else if (type.isIdRefType()) {
                return SimpleIdRefChecker;
            } else {
                return NonIdChecker;
            }
        } else if (stype.isListType()) {
            SimpleType componentType = ((ListType) stype).getItemType();
            // A list whose items derive from xs:ID or xs:IDREF is split on whitespace by the
            // tokenizing checkers instead of being typed.
            if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.ID)) {
                return IdListChecker;
            } else if (componentType instanceof AtomicType && th.isSubType((AtomicType) componentType, BuiltInAtomicType.IDREF)) {
                return IdRefListChecker;
            } else {
                if (type.isIdType() || type.isIdRefType()) {
                    // Other ID or IDREF cases, such as lists of unions, are typed in full so that
                    // each member value is classified.
                    return getUnionChecker(stype);
                } else {
                    return NonIdChecker;
                }
            }
        } else {
            if (type.isIdType() || type.isIdRefType()) {
                return getUnionChecker(stype);
            } else {
                return NonIdChecker;
            }
        }
    }

    @Override
    public void endDocument() throws XPathException {
        // The check must run before endDocument is forwarded, because only at the document end is
        // it certain that no matching ID can still appear.
        checkUnresolvedRefs();
        nextReceiver.endDocument();
    }

    @Override
    public void close() throws XPathException {
        nextReceiver.close();
    }

    /**
     * Check whether any unresolved IDREF values exist, and report them as a validation error if so.
     *
     * @throws XPathException if there are unresolved IDREF values in the document
     */

    private void checkUnresolvedRefs() throws XPathException {
        // Example: with 23 unresolved values the message reads "There are twenty-three IDREF
        // values with no corresponding ID. First ten:", with a hyphen from the separator set
        // below, followed by ten values on indented lines.
        if (!unresolvedRefs.isEmpty()) {
            int count = unresolvedRefs.size();
            String howMany;
            String value;
            if (count == 1) {
                howMany = " is one";
                value = "value";
            } else {
                Numberer_en num = new Numberer_en();
                num.setTensUnitsSeparatorCardinal("-");
                howMany = " are " + num.toWords("", count, 1);
                value = "values";
            }
            final StringBuilder err = new StringBuilder("There" + howMany + " IDREF " + value + " with no corresponding ID");
            if (count > 10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }
            int i = 0;
            // HashSet order is unspecified, so which ten values are listed is not defined.
            for (String id : unresolvedRefs) {
                err.append("\n    ").append(id);
                if (++i >= 10) {
                    break;
                }
            }
            ValidationFailure ve = new ValidationFailure(err.toString());
            ve.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1555" : "XQDY0027");
            ve.setConstraintReference(1, "cvc-id", "1");
            reportValidationError(ve, Loc.NONE);
        }
    }

    /**
     * Ask whether any component of the pipeline needs to use type annotations in the source document.
     * If schema validation is requested, the schema processor will supply its own type annotations.
     * <p>This information is used to perform "rebinding", that is, to ensure that new types defined
     * in a stylesheet or query are known to the schema processor.</p>
     *
     * @return true if any component of the pipeline needs type annotation information
     */
    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }

    protected void reportValidationError(ValidationFailure err, Location locationId) throws XPathException {
        PipelineConfiguration pipe = getPipelineConfiguration();
        err.setErrorCode(pipe.isXSLT() ? "XTTE1555" : "XQDY0027");
        super.reportValidationError(err, false, locationId);
    }

    /**
     * Raises an error with no parent element, and otherwise records the ID or reports a duplicate.
     * In every case with a parent it drops the value from unresolvedRefs, so an IDREF met earlier
     * becomes resolved.
     */
    private void processId(String id, Location locationId) throws XPathException {
        if (level == 0) {
            final ValidationFailure ve = new ValidationFailure("An element of type xs:ID must have a parent element within the tree being validated");
            ve.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1555" : "XQDY0027");
            ve.setConstraintReference(1, "cvc-id", "2");
            reportValidationError(ve, locationId);
            // Unlike the duplicate case, this failure also throws after reporting, which ends
            // processing of the current event.
            throw ve.makeException();
        } else {
            if (idValues.contains(id)) {
                Set<String> idsForElement = stack.get(level - 1);
                if (getConfiguration().getXsdVersion() != Configuration.XSD10 && idsForElement.contains(id)) {
                    // For XSD 1.1, repeating an ID value already recorded for the same element is not an error
                } else {
                    ValidationFailure ve = new ValidationFailure("ID value '" + id + "' is not unique");
                    ve.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1555" : "XQDY0027");
                    ve.setConstraintReference(1, "cvc-id", "2");
                    reportValidationError(ve, locationId);
                }
            } else {
                idValues.add(id);
                if (level >= 1) {
                    stack.get(level - 1).add(id);
                }
            }
            // A duplicate ID still clears the matching unresolved reference, because the value was
            // already in idValues.
            unresolvedRefs.remove(id);
        }
    }

    /**
     * Interface for a method that checks one element or attribute value for ID/IDREF constraints
     */
    @FunctionalInterface
    private interface IdValueChecker {
        void checkValue(IdValidator validator, UnicodeString value, Location locationId) throws XPathException;
    }

    private static final IdValueChecker SimpleIdChecker =
            (validator, value, locationId) -> validator.processId(Whitespace.trim(value).toString(), locationId);

    private static final IdValueChecker SimpleIdRefChecker =
            (validator, value, locationId) -> {
                String id = Whitespace.trim(value).toString();
                // An empty value after trimming is never recorded as an unresolved reference. A
                // value whose ID is already known is dropped at once, because processId only
                // removes references that arrive before their ID.
                if (!id.isEmpty() && !validator.idValues.contains(id)) {
                    validator.unresolvedRefs.add(id);
                }
            };

    private static final IdValueChecker IdListChecker =
            (validator, value, locationId) -> {
                String ids = value.toString();
                // Tokens are split on the four XML whitespace characters, so an empty or all-space
                // list yields no IDs.
                StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
                while (tok.hasMoreTokens()) {
                    String id = tok.nextToken();
                    validator.processId(id, locationId);
                }
            };

    /**
     * Each token is handled as in SimpleIdRefChecker, except that tokens are never empty, so no
     * empty check is needed.
     */
    private static final IdValueChecker IdRefListChecker =
            (validator, value, locationId) -> {
                String ids = value.toString();
                StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
                while (tok.hasMoreTokens()) {
                    String id = tok.nextToken();
                    if (!validator.idValues.contains(id)) {
                        validator.unresolvedRefs.add(id);
                    }
                }
            };

    /**
     * The type is captured in the closure, so each union or list type gets its own checker, cached
     * in checkerMap.
     */
    private IdValueChecker getUnionChecker(SimpleType type) {
        return (validator, value, locationId) -> {
            Configuration config = getConfiguration();
            final TypeHierarchy th = config.getTypeHierarchy();
            final AtomicSequence typedValue =
                    type.getTypedValue(value, DummyNamespaceResolver.getInstance(), config.getConversionRules());
            // Each atomic member of the typed value is classified by its own type. Example: for a
            // union of xs:ID and xs:integer, a value typed as integer matches neither branch and
            // is ignored.
            for (AtomicValue val : typedValue) {
                AtomicType itemType = val.getItemType();
                if (th.isSubType(itemType, BuiltInAtomicType.ID)) {
                    processId(val.getStringValue(), locationId);
                } else if (th.isSubType(itemType, BuiltInAtomicType.IDREF)) {
                    String idref = val.getStringValue();
                    if (!idValues.contains(idref)) {
                        unresolvedRefs.add(idref);
                    }
                }
            }
        };
    }


    /**
     * Shared sentinel for types with no ID or IDREF content; startElement compares checkers
     * against it by identity.
     */
    private static final IdValueChecker NonIdChecker = (validator, value, locationId) -> { };


}
