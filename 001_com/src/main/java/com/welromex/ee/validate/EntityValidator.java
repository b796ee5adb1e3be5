package com.welromex.ee.validate;

import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserUnionType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.instruct.DummyNamespaceResolver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeBuilder;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.XPathException;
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
 * Class to check the values of all entity-valued elements and attributes against a DTD.
 * The validation callbacks do two things: they record the set of entities that are declared
 * using the callback on setUnparsedEntity, and they check that ENTITY and ENTITIES
 * values have been declared.
 * <p>This class relies on the setUnparsedEntity() callbacks being made
 * before the startElement() notification.
 *
 */
public class EntityValidator extends ValidatingFilter {

    /**
     * The set of entity names that have so far been declared
     */

    private final Set<String> declaredEntities = new HashSet<>(10);

    /**
     * The entity validation method for the current element, null if the value of the element need not be
     * checked.
     */

    private EntityChecker currentElementChecker = null;

    /**
     * Buffer to hold the value of the current element as it accumulates.
     */

    private final UnicodeBuilder buffer = new UnicodeBuilder();

    /**
     * Current location id
     */

    private Location textLocationId = Loc.NONE;

    /**
     * A cache of the checkers already allocated, indexed by schema type
     */

    private final Map<SchemaType, EntityChecker> checkerMap = new HashMap<>(10);

    /**
     * Create an Entity Validator
     *
     * @param next the next receiver in the pipeline
     */

    public EntityValidator(Receiver next) {
        super(next);
    }

    /**
     * Notify an unparsed entity URI.
     *
     * @param name     The entity name
     * @param uri      The entity system ID.
     * @param publicId The entity public ID.
     */

    @Override
    public void setUnparsedEntity(String name, String uri, String publicId)
            throws XPathException {
        declaredEntities.add(name);
    }

    /**
     * Notify the start of an element node
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes, NamespaceMap namespaces, Location location, int properties)
            throws XPathException {
        // Checkers are cached per schema type, so the type analysis runs once per distinct type
        // rather than once per element.
        currentElementChecker = checkerMap.get(type);
        if (currentElementChecker == null) {
            currentElementChecker = allocateChecker(type);
            checkerMap.put(type, currentElementChecker);
        }
        // The no-op checker is cached like any other, but it is turned into null here so that
        // characters() skips buffering for elements whose content needs no check.
        if (currentElementChecker == NonEntityChecker) {
            currentElementChecker = null;
        }
        // Every attribute is checked, including ones of non-entity types; those get the no-op
        // checker, which does nothing.
        for (AttributeInfo att : attributes) {
            SimpleType typeCode = att.getType();
            EntityChecker checker = checkerMap.get(typeCode);
            if (checker == null) {
                checker = allocateChecker(typeCode);
                checkerMap.put(typeCode, checker);
            }

            // The attribute value is checked before the event is forwarded, so an undeclared
            // entity is reported against this element's start tag.
            checker.checkValue(this, StringView.of(att.getValue()).tidy(), att.getLocation());
        }

        // The event is forwarded only after all attribute checks, so an error raised by a check
        // stops this element from reaching the next receiver.
        nextReceiver.startElement(elemName, type, attributes, namespaces, location, properties);
    }

    /**
     * Notify character data, accumulating it if the current element needs checking
     */

    @Override
    public void characters(UnicodeString chars, Location locationId, int properties)
            throws XPathException {
        if (currentElementChecker != null) {
            // Only the current element's own text is gathered; the buffer is cleared at every
            // endElement, including those of nested children.
            buffer.accept(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // The location of the most recent text event is kept so that an error found at end of
        // element points at the text, not the end tag.
        textLocationId = locationId.saveLocation();
    }

    /**
     * Notify the end of an element node
     */

    @Override
    public void endElement() throws XPathException {
        // The check waits until the end tag because the text may arrive in several characters()
        // calls.
        if (currentElementChecker != null) {
            currentElementChecker.checkValue(this, buffer.toUnicodeString(), textLocationId);
        }
        buffer.clear();
        // The checker is cleared here, so after a child ends, any further text of the parent is
        // not checked against the parent's type.
        currentElementChecker = null;
        nextReceiver.endElement();
    }

    /**
     * Allocate an entity validation method, based on the type of the source schema component.
     *
     * @param type the source schema component (element, attribute, complex type, simple type)
     * @return an EntityChecker object able to validate values of the specified schema component
     * (or if none of it turns out to be needed, NonEntityChecker)
     */

    private EntityChecker allocateChecker(SchemaType type) throws MissingComponentException {
        int fingerprint = type.getFingerprint();
        // fingerprints of the built-in types xs:ENTITY and xs:ENTITIES
        switch (fingerprint) {
            // Built-in types are decided by fingerprint alone, with no lookup in the type
            // hierarchy.
            case 563:
                return SimpleEntityChecker;
            case 564:
                return EntityListChecker;
        }
        // other built-in types are never entity types
        if (fingerprint < 1023) {
            return NonEntityChecker;
        }
        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        // Complex types with simple content are checked against their content type; others yield no check.
        if (type.isComplexType()) {
            if (((ComplexType) type).isSimpleContent()) {
                return allocateChecker(((ComplexType) type).getSimpleContentType());
            }
            return NonEntityChecker;
        }
        SimpleType stype = (SimpleType) type;
        if (type.isAtomicType()) {
            if (th.isSubType((AtomicType)type, BuiltInAtomicType.ENTITY)) {
                return SimpleEntityChecker;
            } else {
                return NonEntityChecker;
            }
        } else if (stype.isListType()) {
            if (isEntityType(stype, th)) {
                return EntityListChecker;
            } else {
                return NonEntityChecker;
            }
        } else {
            // A union containing entity members needs a per-value check, because only values that
            // resolve to an entity member type name an entity.
            if (isEntityType(stype, th)) {
                return getUnionChecker(stype);
            } else {
                return NonEntityChecker;
            }
        }
    }

    /**
     * Test whether a type is an entity or EntityList type (possibly as a member type of a union or as
     * an item type of a list)
     *
     * @param type the type to be tested
     * @param th   the type hierarchy
     * @return true if it is an entity type
     */

    private static boolean isEntityType(SimpleType type, TypeHierarchy th) throws MissingComponentException {
        if (type.isAtomicType()) {
            return th.isSubType((AtomicType)type, BuiltInAtomicType.ENTITY);
        } else if (type.isListType()) {
            // A list counts as an entity type when its item type does, which may itself be a
            // union.
            return isEntityType(((ListType) type).getItemType(), th);
        } else if (type.isUnionType()) {
            UserUnionType union = (UserUnionType) type;
            // One entity member is enough for the union to count as an entity type.
            for (TypeReference ref : union.getMemberTypeReferences()) {
                SimpleType mem = (SimpleType)ref.getTarget();
                if (isEntityType(mem, th)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Ask whether this ProxyReceiver wants to use type annotations
     *
     * @return true
     */

    @Override
    public boolean usesTypeAnnotations() {
        return true;
    }

    /**
     * Check that an entity has been declared in the DTD. Called during validation of document
     * content when the type is an ENTITY or ENTITIES type
     *
     * @param eref       the entity name
     * @param locationId Location identifier for diagnostics
     * @throws XPathException if the entity is not declared
     */

    private void processEntityRef(String eref, Location locationId) throws XPathException {
        // An entity is accepted only if setUnparsedEntity named it earlier, so declarations must
        // all arrive before any element is checked.
        if (!declaredEntities.contains(eref)) {
            ValidationFailure ve = new ValidationFailure("Value '" + eref +
                    "' is not declared in the DTD as an unparsed entity name");
            ve.setConstraintReference(1, "cvc-simple-type", "3");
            // The error is reported rather than thrown, so validation goes on after an undeclared
            // name.
            reportValidationError(ve, false, locationId);
        }
    }

    /**
     * Interface implemented by methods that perform entity validation
     */

    @FunctionalInterface
    private interface EntityChecker {
        void checkValue(EntityValidator validator, UnicodeString value, Location locationId) throws XPathException;
    }


    /**
     * SimpleEntityChecker is an EntityChecker that perform validation when an element or attribute
     * is known to be of type xs:ENTITY
     */

    private static final EntityChecker SimpleEntityChecker = (validator, value, locationId) -> {
        // Leading and trailing whitespace is removed, so " e1 " is checked as "e1".
        String id = Whitespace.trim(value).toString();
        validator.processEntityRef(id, locationId);
    };

    /**
     * EntityListChecker is an EntityChecker that perform validation when an element or attribute
     * is known to be of type xs:ENTITIES
     */

    private static final EntityChecker EntityListChecker = (validator, value, locationId) -> {
        String ids = value.toString();
        // The value is split on space, tab, newline and carriage return, and each name is checked
        // on its own. An empty or all-whitespace value checks nothing.
        StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
        while (tok.hasMoreTokens()) {
            String id = tok.nextToken();
            validator.processEntityRef(id, locationId);
        }
    };


    /**
     * Return an EntityChecker suitable for checking entity-valued values
     * in a union type
     *
     * @param type the schema type
     * @return an EntityChecker
     */

    private EntityChecker getUnionChecker(final SimpleType type) {
        return (validator, value, locationId) -> {
            Configuration config = getConfiguration();
            TypeHierarchy th = config.getTypeHierarchy();
            // The value is parsed against the union, so each atom carries the member type it
            // matched; only atoms whose type is an entity type are looked up.
            SequenceIterator iter = type.getTypedValue(value, DummyNamespaceResolver.getInstance(), config.getConversionRules()).iterate();
            AtomicValue val;
            while ((val = (AtomicValue) iter.next()) != null) {
                AtomicType itemType = val.getItemType();
                if (isEntityType(itemType, th)) {
                    validator.processEntityRef(val.getStringValue(), locationId);
                }
            }
        };
    }

    /**
     * NonEntityChecker is an EntityChecker that does no validation
     */

    private static final EntityChecker NonEntityChecker = (validator, value, locationId) -> {
    };

}
