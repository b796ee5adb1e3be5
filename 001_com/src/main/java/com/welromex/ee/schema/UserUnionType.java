package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.Genre;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.PlainType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.UType;
import net.sf.saxon.type.UnionType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Whitespace;

/**
 * This class represents a union type, as dedfined in XML Schema
 */

public class UserUnionType extends UserSimpleType implements PlainType, UnionType {

    /**
     * Get the genre of this type component
     *
     * @return Genre.ATOMIC
     */
    @Override
    public Genre getGenre() {
        // The genre describes instances: a value of a union type is always an atomic item, even
        // though isAtomicType is false for the union itself.
        return Genre.ATOMIC;
    }

    @Override
    public StructuredQName getStructuredQName() {
        return getTypeName();
    }

    /**
     * This is set to an empty list by the constructor. It becomes null only through
     * setMemberTypeReferences(null), which makes the members be taken from the base union.
     */
    private List<TypeReference> memberTypeReferences = null;
    /**
     * Cache with three states: -1 not yet known, 0 not plain, 1 plain. An unresolved member leaves
     * it at -1, so the question is asked again later.
     */
    private int isPlainUnion = -1;

    /**
     * Create a union type
     * @param config the Saxon configuration
     */

    public UserUnionType(EnterpriseConfiguration config) {
        setConfiguration(config);
        memberTypeReferences = new ArrayList<>(3);
    }

    /**
     * Set the list of member type references
     *
     * @param members the member types
     */

    public void setMemberTypeReferences(List<TypeReference> members) {
        memberTypeReferences = members;
    }

    /**
     * Add a member type to the union
     *
     * @param member the member type to be added
     */

    public void addMemberTypeReference(TypeReference member) {
        if (memberTypeReferences == null) {
            memberTypeReferences = new ArrayList<>(5);
        }
        memberTypeReferences.add(member);
    }

    /**
     * Get the member types of the union
     *
     * @return the list of member type references
     */

    public List<TypeReference> getMemberTypeReferences() {
        // A null list means the members come from the base union. The base's list object itself is
        // stored, not a copy, so the two types then share one list.
        if (memberTypeReferences == null) {
            if (getBaseType() instanceof UserUnionType) {
                memberTypeReferences = ((UserUnionType) getBaseType()).getMemberTypeReferences();
            } else {
                // The empty list is immutable, so addMemberTypeReference must not be called after
                // this point.
                memberTypeReferences = Collections.emptyList();     // Set to empty list to stop the problem recurring
            }
        }
        return memberTypeReferences;
    }
    
    /**
     * Determine whether this type is an atomic type. An atomic type has no atomization; its typed
     * value is a single atomic value. A type is atomic if is is an atomic type derived by
     * restriction from a built-in type, or it is a union type all of whose members are atomic types
     *
     * @return false for a union type
     */
    @Override
    public boolean isAtomicType() {
        return false;
    }


    @Override
    public boolean containsListType() throws MissingComponentException {
        // Recursion into nested unions keeps no visited set, so this terminates only on acyclic
        // definitions. An unresolved member throws MissingComponentException to the caller.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            if (type.isListType()) {
                return true;
            } else if (type.isUnionType()) {
                if (((UserUnionType)type).containsListType()) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Determine whether this union type is a plain type, that is, whether it is not derived
     * from another union type and all its member types are plain types
     *
     * @return true if this is a plain union type
     */
    @Override
    public boolean isPlainType() {
        // A union derived from another union is never plain, whatever its members. Otherwise every
        // member must be plain.
        if (isPlainUnion == -1) {
            if (((SimpleType) getBaseType()).isUnionType()) {
                isPlainUnion = 0;
                return false;
            }
            for (TypeReference ref : getMemberTypeReferences()) {
                try {
                    SimpleType st = (SimpleType) ref.getTarget();
                    if (st instanceof ItemType && ((ItemType)st).isPlainType()) {
                        continue;
                    } else {
                        isPlainUnion = 0;
                        return false;
                    }
                } catch (MissingComponentException e) {
                    // just return false, as it may be too soon to report an error
                    return false;
                }
            }
            isPlainUnion = 1;
            return true;
        }
        return isPlainUnion == 1;
    }

    /**
     * Get the SequenceType representing the result of applying the cast expression to an operand of this type
     *
     * @return a SequenceType: one of ?, ! or +;
     */
    @Override
    public SequenceType getResultTypeOfCast() {
        try {
            if (isPlainType()) {
                return SequenceType.makeSequenceType(this, StaticProperty.ALLOWS_ZERO_OR_ONE);
            } else {
                // A list member means one cast can yield several values, so only a general atomic
                // sequence can be promised. Without list members the base union's cast cardinality
                // applies.
                return containsListType() ?
                        SequenceType.ATOMIC_SEQUENCE :  // no better precision is possible
                            ((UserUnionType) this.getBaseType()).getResultTypeOfCast();
                // if there are no list types involved, we can return the cardinality of the base type.
            }
        } catch (MissingComponentException err) {
            return SequenceType.ATOMIC_SEQUENCE;    // no better information is available
        }
    }

    /**
     * Test whether a user-defined type is defined by the schema  as an ID type (that is,
     * whether it is derived from xs:ID)
     *
     * @return true if this type is an ID type
     */
    @Override
    public boolean isIdType() throws MissingComponentException {
        // A single ID-typed member is enough to make the union an ID type.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isIdType()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Test whether a user-defined type is defined by the schema
     * as an IDREF or IDREFS type (that is, whether it is derived from xs:IDREF
     * or xs:IDREFS)
     * @return true if this type is an IDREF type
     */
    @Override
    public boolean isIdRefType() throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType st = (SimpleType)ref.getTarget();
            if (st.isIdRefType()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Determine whether this schema component is built-in
     *
     * @return true if this type is a built-in type
     */
    @Override
    public boolean isBuiltInType() {
        return false;
    }

    /**
     * Test whether this SchemaType is a list type
     *
     * @return false (it is not a list type)
     */

    @Override
    public boolean isListType() {
        return false;
    }

    /**
     * Test whether this SchemaType is a union type
     *
     * @return true
     */

    @Override
    public boolean isUnionType() {
        return true;
    }

    /**
     * Get the UType, a simplified type code used for matching in XPath analysis
     *
     * @return the UType, relative to the diagram of primitive item type categories
     */

    @Override
    public UType getUType() {
        // Starts from VOID and widens by each member's UType. An unresolved or non-plain member
        // makes the whole call throw rather than return a partial UType.
        UType u = UType.VOID;
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType st = (SimpleType)ref.getTarget();
                if (st instanceof PlainType) {
                    u = u.union(((PlainType)st).getUType());
                } else {
                    throw new UnsupportedOperationException("Union type is not a plain type");
                }
            } catch (MissingComponentException e) {
                throw new UnsupportedOperationException("Union type is not a plain type. " + e.getMessage());
            }
        }
        return u;
    }

    /**
     * Get a code identifying the basic type within its branch of the type hierarchy. For example
     * "A" for atomic types, "P" for precedence-ordered types.
     *
     * @return "A" for the case of a user-defined atomic type, corresponding to the basic type xs:anyAtomicType
     */
    @Override
    public String getBasicAlphaCode() {
        return "A";
    }

    /**
     * Ask whether any member type of this union is namespace-sensitive
     * @return true if a member type is namespace-sensitive, or if the member types cannot be determined
     */
    @Override
    public boolean isNamespaceSensitive() {
        try {
            for (TypeReference ref : getMemberTypeReferences()) {
                SimpleType st = (SimpleType)ref.getTarget();
                // One namespace-sensitive member, such as xs:QName, makes the whole union
                // namespace-sensitive.
                if (st.isNamespaceSensitive()) {
                    return true;
                }
            }
            return false;
        } catch (MissingComponentException e) {
            return true;  // we don't know, so play safe
        }

    }

    /**
     * Perform validation on the component, by visiting all the component,
     * and, if it is a user-defined type, performing type-checking
     * @param compiler the schema compiler
     * @return true if validation succeeded
     * @throws SchemaException if there are schema errors
     */

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;
        // VALIDATING means validate was re-entered while this type was still being checked, which
        // only a circular definition can cause.
        switch (getValidationStatus()) {
            case VALIDATED:
                return true;
            case VALIDATING: {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                return false;
            }
            case INVALID:
                return false;
            default:
                // do nothing
        }

        super.validate(compiler);

        // This status is set after super.validate and before the member walk. A path that
        // re-enters validate on this type then sees VALIDATING and reports the circularity instead
        // of recursing.
        setValidationStatus(SchemaValidationStatus.VALIDATING);  // to detect circularities

        // Called only for its side effect: a union with no members of its own takes its base
        // union's list before the cycle search.
        getMemberTypeReferences();

        // Check that there is no circularity in the definition of the union type, either within the union
        // definitions, or as a result of circularities in the definition of the item type elements of any list
        // types

        Stack<SchemaComponent> references = new Stack<>();

        // On a cycle this throws SchemaException, so the status is left at VALIDATING and never
        // reaches VALIDATED.
        lookForCycles(references, compiler);

        setValidationStatus(SchemaValidationStatus.VALIDATED);
        return result;
    }

    /**
     * Ensure the object is in a fully populated state (for example, that any forward references are resolved).
     * Note that calling this method may itself cause other components to be elaborated first, ensuring
     * that the elaborate() method is called on these components in dependency order.
     *
     * @throws SchemaException if elaboration fails.
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Members are elaborated before super.elaborate, so this type is completed after the types
        // it depends on.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType member = (SimpleType)ref.getTarget();
            if (member instanceof UserSimpleType) {
                ((UserSimpleType)member).elaborate(compiler);
            }
        }
        super.elaborate(compiler);
    }

    /**
     * Methods suppplied to allow testing for cycles in the definition of a union type.
     *
     * @param references the types already examined
     * @param compiler   the schema compiler
     * @throws SchemaException if a cycle is found
     */
    @Override
    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // A cycle exists when this type already lies on the path from the outermost union. Types
        // are compared with isSameType, not by object identity.
        for (Object reference : references) {
            if (((SchemaType) reference).isSameType(this)) {
                compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }
        // The stack holds only the current path. This type is pushed before its members are
        // visited and popped afterwards, so two siblings that share a member type are not mistaken
        // for a cycle.
        references.push(this);
        for (TypeReference ref : getMemberTypeReferences()) {
            // References that still fail to resolve are skipped here rather than reported.
            ref.tryToResolve(compiler, false);
            if (ref.isResolved()) {
                SchemaType st = (SchemaType) ref.getTarget();
                // A SimpleTypeDefinition is fixed up and replaced by its working type, because the
                // instanceof checks below need the compiled type.
                if (st instanceof SimpleTypeDefinition) {
                    ((SimpleTypeDefinition) st).fixup(compiler);
                    st = ((SimpleTypeDefinition) st).getWorkingType();
                }
                if (st instanceof UserUnionType) {
                    ((UserUnionType) st).lookForCycles(references, compiler);
                    // The chain of union base types is walked as well, because a union restricted
                    // from another union can close a cycle through its base rather than through
                    // its members.
                    while (true) {
                        SchemaType stb = st.getBaseType();
                        if (stb instanceof UserUnionType) {
                            ((UserUnionType) stb).lookForCycles(references, compiler);
                            st = stb;
                        } else {
                            break;
                        }
                    }
                }
                // A list whose item type is this union closes a cycle even without a nested union
                // (union, then list, then the same union). So the item type is compared with this
                // type directly before nested unions are searched.
                if (st instanceof UserListType) {
                    SimpleType it = ((UserListType) st).getItemType();
                    if (it instanceof SimpleTypeDefinition) {
                        ((SimpleTypeDefinition) it).fixup(compiler);
                        it = ((SimpleTypeDefinition) it).getWorkingType();
                    }
                    if (it.isSameType(this)) {
                        compiler.error("The definition of the union type " + getDescription() + " is circular", this);
                        throw new SchemaException("Circular definition found");
                    } else if (it instanceof UserUnionType) {
                        ((UserUnionType) it).lookForCycles(references, compiler);
                        while (true) {
                            SchemaType stb = it.getBaseType();
                            if (stb instanceof UserUnionType) {
                                ((UserUnionType) stb).lookForCycles(references, compiler);
                                it = (UserUnionType) stb;
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        }
        references.pop();
    }


    /**
     * Determine whether a string is valid as an instance of this union type
     *
     * @param value    the string to be validated
     * @param nsResolver
     * @param rules
     * @return a ValidationFailure if the value is invalid, or null if it is valid against this type
     */
    @Override
    public ValidationFailure validateContent(/*@NotNull*/ UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        // result keeps any "schema incomplete" failure, but it is reported only if no member
        // accepts the value. The first member that accepts the value wins.
        ValidationFailure result = null;
        SimpleType matchingType = null;
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = null;
            try {
                type = (SimpleType)ref.getTarget();
            } catch (MissingComponentException e) {
                result = new ValidationFailure(
                        "Cannot validate against union type because the schema is incomplete. " + e.getMessage());
            }
            if (type == null) {
                continue;
            }
            ValidationFailure err = type.validateContent(value, nsResolver, rules);
            if (err == null) {
                matchingType = type;
                break;
            }
        }
        if (matchingType != null) {
            // apply the facets of this union type, if they are defined directly on this union type
            // (as can be distinguished from facets not directly on the union type but inherited from a base
            // union type)
            SchemaType base = getBaseType();
            // Only a union restricted from another union has facets of its own. The value is
            // whitespace-normalized and typed by the matching member, then checked against this
            // union's facets.
            if (base instanceof UserUnionType) {
                try {
                    int action = matchingType.getWhitespaceAction();
                    value = Whitespace.applyWhitespaceNormalization(action, value);
                    AtomicSequence typedValue = matchingType.getTypedValue(value, nsResolver, rules);
                    result = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                } catch (XPathException e) {
                    result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                            " does not match base type of union type " + getDescription());
                }
            } else {
                // A union with no union base has no facets of its own, so acceptance by a member
                // is enough.
                result = null;
            }
        } else {
            if (result == null) {
                result = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                        " does not match any member of union type " + getDescription());
            }
        }
        return result;
    }

    /**
     * Check whether a typed value conforms to this type (including any constraining facets)
     *
     * @param value  the value to be checked. This must have been obtained by calling getTypedValue()
     *               on this same type.
     * @param rules
     * @return null if the value conforms to the type; otherwise a ValidationFailure object describing the reasons
     *         for failure.
     */
    @Override
    public ValidationFailure checkAgainstFacets(AtomicValue value, ConversionRules rules) {
        // The canonical lexical form is passed where validateContent passes the original string.
        return checkAgainstFacets(value, value.getCanonicalLexicalRepresentation(), getExtendedFacetList(), rules);
    }

    /**
     * Identity the type among the member types that matches a given value
     *
     * @param value     the string representation of the value to be tested
     * @param nsResolver
     * @param rules
     * @return the matching member type, or null if this is not found
     */

    private SimpleType getMatchingMemberType(UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules) {
        // The first member that accepts the value wins. Unresolved members are skipped silently.
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                SimpleType type = (SimpleType)ref.getTarget();
                ValidationFailure err = type.validateContent(value, nsResolver, rules);
                if (err != null) {
                    continue;
                }
                return type;
            } catch (MissingComponentException e) {
                // continue
            }
        }
        return null;
    }

    /**
     * Validate a value, and return the resulting value in the form of an Atomic Value
     *
     * @param value    the string to be validated
     * @param nsResolver
     * @param rules
     * @return the typed value if the value is valid
     * @throws net.sf.saxon.type.ValidationException
     *          if the value is invalid (the exception contains diagnostic information)
     */

    @Override
    public AtomicSequence getTypedValue(/*@NotNull*/ UnicodeString value, NamespaceResolver nsResolver, ConversionRules rules)
            throws ValidationException {
        AtomicSequence result = null;
        // The first member whose validateContent and getTypedValue both succeed decides the
        // result, so member order matters. For example, a union of xs:integer and xs:string types
        // "12" as an integer, but with the members reversed it types it as a string. Unlike
        // validateContent, an unresolved member throws at once, even if a later member would have
        // matched.
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = null;
            try {
                type = (SimpleType)ref.getTarget();
            } catch (MissingComponentException e) {
                ValidationFailure ve = new ValidationFailure(
                        "Cannot validate against union type because the schema is incomplete. " + e.getMessage());
                ve.setSchemaType(this);
                throw ve.makeException();
            }
            try {
                ValidationFailure err = type.validateContent(value, nsResolver, rules);
                if (err != null) {
                    continue;
                }
                result = type.getTypedValue(value, nsResolver, rules);
            } catch (ValidationException e) {
                continue;
            }
            break;
        }

        if (result != null) {
            // apply the facets of this union type, if they are defined directly on this union type
            // (as can be distinguished from facets not directly on the union type but inherited from a base
            // union type)
            SchemaType base = getBaseType();
            AtomicSequence typedValue;

            // This union's facets are checked against the typed value produced by the base union,
            // which applies the base's own facets first. The value returned is still the one
            // produced by this union's matching member.
            if (base instanceof UserUnionType) {
                typedValue = ((UserUnionType) base).getTypedValue(value, nsResolver, rules);
                ValidationFailure failure = checkAgainstFacets(typedValue, value, getExtendedFacetList(), rules);
                if (failure != null) {
                    throw failure.makeException();
                }
            }
            return result;

        } else {
            ValidationFailure ve = new ValidationFailure("Value " + Err.wrap(value, Err.VALUE) +
                    " does not match any member of union type " + getDescription());
            ve.setSchemaType(this);
            throw ve.makeException();
        }
    }

    /**
     * Output information about the type in the form of XML elements and attributes
     *
     * @param serializer the serializer to handle the output
     * @throws net.sf.saxon.trans.XPathException
     *                             if an error occurs
     */

    @Override
    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "union");
        StringBuilder sb = new StringBuilder(64);
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType type = (SimpleType)ref.getTarget();
            if (sb.length() != 0) {
                sb.append(" ");
            }
            sb.append(serializer.getTypeLink(type));
        }
        serializer.emitAttribute("memberTypes", sb.toString());
    }

    /**
     * Test whether a given item conforms to this type
     *
     * @param item The item to be tested
     * @param th the type hierarchy cache
     */

    @Override
    public boolean matches(Item item, TypeHierarchy th) {
        // Only atomic values can match. One unresolved member makes the whole answer false, even
        // if a later member would match.
        if (!(item instanceof AtomicValue)) {
            return false;
        }
        for (TypeReference ref : getMemberTypeReferences()) {
            try {
                // Every member is assumed to be a PlainType here.
                PlainType pt = (PlainType)ref.getTarget();
                if (pt.matches(item, th)) {
                    return true;
                }
            } catch (MissingComponentException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Get the primitive item type corresponding to this plain type
     *
     * @return xs:anyAtomicType
     */
    @Override
    /*@NotNull*/
    public AtomicType getPrimitiveItemType() {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    /**
     * Determine the primitive type corresponding to this item type.
     *
     * @return the code for xs:anySimpleType
     */
    @Override
    public int getPrimitiveType() {
        return 632;
    }

    /**
     * Get the item type of the atomic values that will be produced when an item
     * of this type is atomized
     */
    @Override
    public PlainType getAtomizedItemType() {
        // Atomizing a union-typed value gives atomic values that are still described by this
        // union.
        return this;
    }

    /**
     * Ask whether values of this type are atomizable
     *
     * @param th the type hierarchy cache
     * @return true if some or all instances of this type can be successfully atomized
     */

    @Override
    public boolean isAtomizable(TypeHierarchy th) {
        return true;
    }

    /**
     * Get the member types of this union, as a list of plain types
     *
     * @return a list of plain types
     * @throws MissingComponentException if the member types cannot be determined
     */

    @Override
    public List<? extends PlainType> getPlainMemberTypes() throws MissingComponentException {
        // The list is flattened, and a nested union contributes both itself and its members. For
        // example, union(A, union(B, C)) gives [A, the inner union, B, C].
        List<PlainType> s = new ArrayList<>(10);
        gatherPlainMemberTypes(s);
        return s;
    }

    private void gatherPlainMemberTypes(List<PlainType> s) throws MissingComponentException {
        for (TypeReference ref : getMemberTypeReferences()) {
            SimpleType pt = (SimpleType)ref.getTarget();
            if (pt instanceof PlainType) {
                s.add((PlainType)pt);
            }
            if (pt instanceof UserUnionType) {
                ((UserUnionType) pt).gatherPlainMemberTypes(s);
            }
        }
    }

    /**
     * Get the default priority when this union type is used in a pattern
     */

    @Override
    public double getDefaultPriority() {
        try {
            // The priority is the product of the member priorities, so two members of 0.5 give
            // 0.25. An empty union gives 1, and unresolved members give -1.
            double result = 1;
            for (PlainType t : getPlainMemberTypes()) {
                result *= t.getDefaultPriority();
            }
            return result;
        } catch (MissingComponentException e) {
            return -1;
        }
    }
    
    @Override
    public String toString() {
        if (isAnonymousType()) {
            StringBuilder fsb = new StringBuilder(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                String member = ref.getTargetComponentName().getDisplayName();
                fsb.append(member);
                fsb.append(", ");
            }
            // Removes the trailing ", " left after the last member.
            fsb.setLength(fsb.length() - 2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getDisplayName();
        }
    }

    @Override
    public String toExportString() {
        if (isAnonymousType()) {
            StringBuilder fsb = new StringBuilder(256);
            fsb.append("union(");
            for (TypeReference ref : getMemberTypeReferences()) {
                try {
                    PlainType member = (PlainType)ref.getTarget();
                    fsb.append(member.toExportString());
                } catch (MissingComponentException err) {
                    // An unresolved member is written as xs:anyAtomicType, so the export is still
                    // a complete union(...) expression.
                    fsb.append("xs:anyAtomicType");
                }
                fsb.append(", ");
            }
            fsb.setLength(fsb.length() - 2);
            fsb.append(")");
            return fsb.toString();
        } else {
            return getEQName();
        }
    }

    @Override
    public String getDescription() {
        // An anonymous type has no name, so it is described by its member list.
        if (isAnonymousType()) {
            return toString();
        } else {
            return super.getDescription();
        }
    }
}
