package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.validate.SchemaAttributeTest;
import static com.welromex.ee.schema.PreparedSchema.validateReference;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Representation of an attribute declaration
 */
public final class AttributeDecl extends SchemaStructure implements ComponentWithValueConstraint,
        UserSchemaComponent, SerializableSchemaComponent, SchemaDeclaration {

    /**
     * Both are null for a global declaration. For a local declaration, the "scope" property
     * reports whichever is set as the parent, checking the complex type first.
     */
    private UserComplexType containingComplexType = null;
    private AttributeGroupDecl containingAttributeGroup = null;
    private ValueConstraint valueConstraint;

    private final boolean global;
    private StructuredQName attributeName;
    /**
     * Must correspond to attributeName. The one-argument setAttributeName allocates it from the
     * name pool, while the two-argument form trusts the caller to supply a matching value.
     */
    private int fingerprint;
    private TypeReference simpleTypeRef;
    private NamespaceResolver namespaceResolver;
    private boolean inheritable;

    /**
     * Create an attribute declaration
     *
     * @param config The Saxon and Schema configuration
     * @param global True if this is a global attribute declaration
     */

    public AttributeDecl(EnterpriseConfiguration config, boolean global) {
        // Stays null until setTypeReference or setSimpleType is called. getSimpleType dereferences
        // it without a null check.
        simpleTypeRef = null;
        this.global = global;
        setConfiguration(config);
    }

    /**
     * Determine whether this is a global attribute declaration
     *
     * @return True if the attribute is a global attribute, false if it is a local attribute
     */
    public boolean isGlobal() {
        return global;
    }

    /**
     * Set the containing complex type
     *
     * @param type the containing complex type
     */

    public void setContainingComplexType(UserComplexType type) {
        containingComplexType = type;
    }

    /**
     * Get the containing complex type
     *
     * @return the containing complex type. Returns null for a global attribute
     */

    public UserComplexType getContainingComplexType() {
        return containingComplexType;
    }

    /**
     * Set the containing attribute group
     *
     * @param type the containing attribute group
     */

    public void setContainingAttributeGroup(AttributeGroupDecl type) {
        containingAttributeGroup = type;
    }

    /**
     * Get the containing attribute group
     *
     * @return the containing attribute group. Returns null if not contained in an attribute group
     */

    public AttributeGroupDecl getContainingAttributeGroup() {
        return containingAttributeGroup;
    }

    /**
     * Get the name of this attribute declaration (local name part)
     *
     * @return the local name within its namespace
     */
    public String getName() {
        // getName, getTargetNamespace and getDisplayName all require the name to have been set
        // first.
        return attributeName.getLocalPart();
    }

    /**
     * Get the namespace part of the name of this attribute declaration
     *
     * @return the target namespace
     */
    public NamespaceUri getTargetNamespace() {
        return attributeName.getNamespaceUri();
    }

    /**
     * Get the name of this attribute declaration for diagnostics (the lexical QName)
     *
     * @return the lexical QName as written in the schema document that declares the attribute.
     */

    public String getDisplayName() {
        return attributeName.getDisplayName();
    }

    /**
     * Set the name annd fingerprint of this attribute declaration
     *
     * @param attributeName name of the attribute
     * @param fingerprint   fingerprint of the attribute name
     */

    public void setAttributeName(StructuredQName attributeName, int fingerprint) {
        this.attributeName = attributeName;
        this.fingerprint = fingerprint;
    }

    /**
     * Set the name of this attribute declaration
     *
     * @param attributeName name of the attribute
     */

    public void setAttributeName(StructuredQName attributeName) {
        this.attributeName = attributeName;
        this.fingerprint = getConfiguration().getNamePool().allocateFingerprint(
                attributeName.getNamespaceUri(), attributeName.getLocalPart());
    }


    /**
     * Get the QName identifying the component.
     *
     * @return the Component QName - for user-defined components, the name of the component as declared,
     *         or as allocated automatically if anonymous; or "plingplingName" where "name" is the local name
     *         of the underlying component for system-allocated components
     */
    /*@NotNull*/
    @Override
    public StructuredQName getComponentName() {
        return attributeName;
    }

    /**
     * Get the namespace resolver for this component
     *
     * @return the namespace resolver: used to resolve any QNames used within the declaration of this
     *         component (for example, a QName used as a value in a component declared in a schema document,
     *         or a QName that forms part of the value of an attribute in a stylesheet module). Generally null for
     *         built-in components and for components that originate from a binary or other compiled form.
     */
    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Set the type reference
     *
     * @param type Resolver for reference to the schema type
     */

    public void setTypeReference(/*@NotNull*/ TypeReference type) {
        simpleTypeRef = type;
    }

    /**
     * Get the fingerprint of the attribute name
     *
     * @return the fingerprint, as held in the name pool
     */

    public int getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the simple type associated with this attribute declaration
     *
     * @return the associated simple type
     * @throws net.sf.saxon.type.MissingComponentException
     *          if the type is not available
     */
    public SimpleType getSimpleType() throws MissingComponentException {
        //noinspection ConstantConditions
        return (SimpleType)simpleTypeRef.getTarget();
    }

    /**
     * Get the type of the schema component (a complex type or simple type)
     *
     * @return the type annotation
     * @throws net.sf.saxon.type.MissingComponentException
     *          if the referenced type is missing from the schema
     */
    @Override
    public SimpleType getType() throws MissingComponentException {
        return getSimpleType();
    }

    /**
     * Get the value constraint
     *
     * @return the value constraint (for default and fixed values)
     */

    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * Set the simple type of this attribute declaration
     *
     * @param simpleType the simple type
     */

    public void setSimpleType(SimpleType simpleType) {
        // An existing reference is retargeted in place, so anything already holding the same
        // TypeReference sees the new type. Otherwise a new reference is built from the type's
        // fingerprint.
        if (simpleTypeRef != null) {
            simpleTypeRef.setTarget(simpleType);
        } else {
            simpleTypeRef = new TypeReference(simpleType.getFingerprint(), getConfiguration(), null);
            simpleTypeRef.setTarget(simpleType);
        }
    }

    /**
     * Set the value constraint
     *
     * @param vc the value constraint (for default and fixed values)
     */

    @Override
    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    /**
     * Set the namespace resolver for this component
     *
     * @param resolver the namespace resolver
     */

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Make an XPath NodeTest to test whether a node matches this declaration
     *
     * @return the NodeTest
     * @throws net.sf.saxon.type.MissingComponentException
     *          if the simple type of this attribute is missing from the schema
     */
    public NodeTest makeSchemaNodeTest() throws MissingComponentException {
        return new SchemaAttributeTest(this);
    }

    /**
     * Say whether this attribute is inheritable
     *
     * @param inherit true if the attribute is inheritable
     */
    public void setInheritable(boolean inherit) {
        inheritable = inherit;
    }

    /**
     * Ask whether this attribute is inheritable
     *
     * @return true if the attribute is inheritable
     */
    public boolean isInheritable() {
        return inheritable;
    }

    /**
     * Ask if there are different type alternatives
     *
     * @return false, always
     */
    @Override
    public boolean hasTypeAlternatives() {
        return false;
    }

    /**
     * Perform the fix-up phase of validation
     *
     * @param compiler the schema compiler
     * @return true if validation proceeds successfully
     * @throws net.sf.saxon.type.SchemaException
     *          if the have been fatal schema errors that require type checking to be bypassed
     */
    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Work is done only while UNVALIDATED. VALIDATING is set before the type is resolved, so a
        // recursive call made during that resolution skips the work instead of repeating it.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            SchemaType decl = (SchemaType) validateReference(simpleTypeRef, compiler, false);
            // This checks that the type hasn't been bypassed during fixup
            if (decl instanceof UserSchemaComponent && decl.getValidationStatus() != SchemaValidationStatus.INVALID) {
                // A type already marked INVALID is not fixed up again. If its fixup returns false,
                // the type is treated as missing and this declaration becomes INVALID.
                boolean b = ((UserSchemaComponent) decl).fixup(compiler);
                if (!b) {
                    decl = null;
                }
            }
            if (decl == null || decl.getValidationStatus() == SchemaValidationStatus.INVALID) {
                setFixupStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    /**
     * Validate that this attribute declaration is consistent
     *
     * @param compiler the schema compiler
     * @return true if the declaration is valid (or its type is not yet resolved), false if errors were reported
     * @throws net.sf.saxon.type.SchemaException
     *          if there are static errors in the component
     */
    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // A failed fixup is carried into the validation status without further checks.
        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        boolean result = true;


        SchemaType type = (SchemaType) validateReference(simpleTypeRef, compiler, false);
        // An unresolved type returns true with none of the checks below applied.
        if (type == null) {
            return true;
        } else if (type.isComplexType()) {
            String err = "The complex type " + type.getDescription() + " cannot be used as the type of an attribute";
            compiler.error(err, this);
            return false;
        }

        SimpleType simpleType = (SimpleType) type;
        // The TypeReference is retargeted to the working type, so later calls to getSimpleType and
        // getType return the working type rather than the definition.
        if (simpleType instanceof SimpleTypeDefinition) {
            // change the TypeReference to point to the working type
            simpleType = ((SimpleTypeDefinition) simpleType).getWorkingType();
            simpleTypeRef.setTarget(simpleType);
        }
        SimpleType stype = simpleType;


        if (stype == null) {
            String err = "The type of attribute " + Err.wrap(getDisplayName(), 2) + " has not been specified";
            compiler.error(err, this);
            result = false;
            return false;
        }
        // A failure here does not stop the checks below. The xml:id and value-constraint checks
        // still run on the same type.
        if (stype instanceof UserSimpleType) {
            result = ((UserSimpleType) stype).validate(compiler);
        }

        // Attribute xml:id (fingerprint 388) must have the type xs:ID (fingerprint 560)
        if (getFingerprint() == 388) {
            int tf = stype.getFingerprint();
            if (tf != 560) {
                compiler.error("If the xml:id attribute is used, it must be of type xs:ID", this);
                return false;
            }

        }


        // In XSD 1.0, an attribute whose type is derived from xs:ID may not have a fixed or default value

        if (result && compiler.getLanguageVersion() == 10
                && getValueConstraint() != null
                && stype.getBuiltInBaseType().getFingerprint() == 560) {
            compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
            return false;
        }

        // Validate the fixed or default value against the type of the attribute

        if (valueConstraint != null) {
            // The fixed or default value is typed against the working simple type and resolved
            // with this declaration's namespace resolver.
            result = valueConstraint.makeTypedValue(compiler, stype, getNamespaceResolver(), this);
        }

        return result;
    }

    /**
     * Test equality with another attribute declaration
     *
     * @param other The other attribute declaration
     * @return true if these two attribute declarations have the same name and the same location,
     *         or if this declaration is in the xml: namespace.
     */
    public boolean isSameDeclaration(/*@NotNull*/ AttributeDecl other) {
        // && binds tighter than ||. The result is true for the same object, or for the same
        // fingerprint at the same location, or whenever this declaration is in the XML namespace,
        // whatever the other declaration is.
        return this == other || getFingerprint() == other.getFingerprint()
                && hasSameLocation(other)
                || getTargetNamespace().equals(NamespaceUri.XML);
    }

    @Override
    public boolean isNillable() {
        return false;
    }

    /**
     * Ask whether this attribute declaration is abstract.
     *
     * @return false (attributes cannot be abstract)
     */

    @Override
    public boolean isAbstract() {
        return false;
    }

    /**
     * Serialize this attribute declaration as part of the schema component model
     */

    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("attribute");
        serializer.emitAttribute("id", id);
        // targetNamespace is written only when non-empty, so a no-namespace attribute carries only
        // its name.
        if (getName() != null) {
            serializer.emitAttribute("name", getName());
            if (getTargetNamespace() != null && !getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        SimpleType type = getType();
        serializer.emitAttribute("type", serializer.getTypeLink(type));
        serializer.emitAttribute("global", isGlobal() ? "true" : "false");
        serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");
        // Only the containing complex type of a local declaration is linked. Containment in an
        // attribute group is not written.
        if (!isGlobal() && getContainingComplexType() != null) {
            serializer.emitAttribute("containingComplexType", serializer.getId(getContainingComplexType(), false));
        }

        if (getDefaultValueLexicalForm() != null) {
            serializer.emitAttribute("default", getDefaultValueLexicalForm().toString());
        }
        if (getValueConstraint() != null) {
            getValueConstraint().serialize(serializer);
        }
        serializer.endElement();
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        AttributeDecl thisAttributeDecl = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            // Property accessor keyed by the first argument's string value. Unknown keys yield the
            // empty sequence.
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Attribute Declaration");
                case "implementation":
                    return new ObjectValue<>(thisAttributeDecl);
                case "name":
                    return new StringValue(getName(), BuiltInAtomicType.NCNAME);
                case "target namespace":
                    return new AnyURIValue(getTargetNamespace().toUnicodeString());
                case "type definition":
                    return getType().getComponentAsFunction();
                case "scope":
                    // The scope is a nested component function, built on each request. For a local
                    // declaration with neither container set, its parent is the empty sequence.
                    CallableDelegate scopeFunction = new CallableDelegate((context2, arguments2) -> {
                        String key2 = arguments2[0].head().getStringValue();
                        switch (key2) {
                            case "class":
                                return StringValue.bmp("Scope");
                            case "variety":
                                return StringValue.bmp(isGlobal() ? "global" : "local");
                            case "parent":
                                if (isGlobal()) {
                                    return EmptySequence.getInstance();
                                } else if (getContainingComplexType() != null) {
                                    return getContainingComplexType().getComponentAsFunction();
                                } else if (getContainingAttributeGroup() != null) {
                                    return getContainingAttributeGroup().getComponentAsFunction();
                                } else {
                                    // shouldn't happen
                                    return EmptySequence.getInstance();
                                }
                            default:
                                return EmptySequence.getInstance();
                        }
                    });
                    return new CallableFunction(1, scopeFunction, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
                case "value constraint":
                    return getValueConstraintAsFunction(this);
                case "inheritable":
                    return BooleanValue.get(isInheritable());
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
