/*
 * Models one use of an attribute declaration inside a complex type or attribute group. It pairs a
 * reference to that declaration with its own use (optional, required or prohibited), an optional
 * fixed or default value, and an inheritable override. Resolution comes first: tryToResolve binds
 * the target, or substitutes an xs:string declaration when dangling references are tolerated, and
 * validate calls it before it checks the declaration and the value constraint. The default, fixed
 * and inheritable getters fall back to the declaration when the use sets nothing itself. serialize
 * and getComponentAsFunction read the target, so they rely on a resolved reference.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;

/**
 * Representation of an attribute reference that appears within an attribute group or complex type.
 */
public final class AttributeUse extends SimpleComponentReference
        implements ComponentWithValueConstraint, UserSchemaComponent {

    /**
     * Starts as optional, so a use whose use is never set reports the string "optional" and
     * cardinality zero-or-one.
     */
    private Optionality useFlag = Optionality.OPTIONAL;
    private ValueConstraint valueConstraint;   // may specify a default or fixed value
    /**
     * Stays null until setNamespaceResolver is called; validate hands it to the value constraint
     * when it types the lexical value.
     */
    private NamespaceResolver namespaceResolver;
    /**
     * Recorded here and passed to a local target declaration once the reference resolves.
     */
    private AttributeGroupDecl containingAttributeGroupDecl;
    private int inheritable = -1;  // -1 = unknown (i.e. "inherit from the attributeDecl"); 0 = false; +1 = true

    public AttributeUse(EnterpriseConfiguration config) {
        setConfiguration(config);
        symbolSpace = 802;
    }

    @Override
    public void tryToResolve(SchemaCompiler compiler, boolean fatal) throws SchemaException {
        // The superclass does the lookup; when it returns without throwing, isResolved decides
        // which branch applies.
        super.tryToResolve(compiler, fatal);
        if (isResolved()) {
            AttributeDecl decl = (AttributeDecl) target;
            // Only a local declaration is told its containing attribute group; a global
            // declaration can be referenced from many places.
            if (!decl.isGlobal()) {
                decl.setContainingAttributeGroup(getContainingAttributeGroupDecl());
            }
        } else {
            String name = getTargetComponentName().getEQName();
            // A fatal call, or a compiler that disallows dangling references, turns an unknown
            // name into an error; only a lenient non-fatal call reaches the substitute.
            if (!compiler.isAllowDanglingReferences() || fatal) {
                throw new SchemaException("Unknown attribute declaration " + name, this);
            } else {
                compiler.warning("Unknown attribute declaration " + name + " (substituting dummy declaration)",
                        "SXSD1001", this);
                // The substitute keeps the referenced name and takes xs:string as its type, so
                // later steps such as validate and serialize still find a target to work with.
                AttributeDecl decl = new AttributeDecl(compiler.getConfiguration(), false);
                decl.setAttributeName(getTargetComponentName());
                decl.setSimpleType(BuiltInAtomicType.STRING);
                target = decl;
            }
        }
    }

    /**
     * Get the referenced attribute declaration
     *
     * @return the referenced attribute declaration
     */
    public AttributeDecl getAttributeDeclaration() throws MissingComponentException {
        return (AttributeDecl) getTarget();
    }

    public AttributeGroupDecl getContainingAttributeGroupDecl() {
        return containingAttributeGroupDecl;
    }

    public void setContainingAttributeGroupDecl(AttributeGroupDecl containingAttributeGroupDecl) {
        this.containingAttributeGroupDecl = containingAttributeGroupDecl;
    }

    public String getDisplayName() {
        return getTargetComponentName().getDisplayName();
    }

    @Override
    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    public String getUse() {
        switch (useFlag) {
            case PROHIBITED:
                return "prohibited";
            case REQUIRED:
                return "required";
            default:
                return "optional";
        }
    }

    /**
     * Prohibited allows zero occurrences and required allows exactly one; any other use, including
     * the optional default, allows zero or one.
     */
    public int getCardinality() {
        switch (useFlag) {
            case PROHIBITED:
                return StaticProperty.ALLOWS_ZERO;
            case REQUIRED:
                return StaticProperty.EXACTLY_ONE;
            default:
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
        }
    }

    /**
     * Get the value constraint specifically defined (if any) on this Attribute Use.
     * This is either a fixed value or a default value.
     *
     * @return a ValueConstraint object, or null if no value constraint is specified.
     */

    @Override
    public ValueConstraint getValueConstraint() {
        return valueConstraint;
    }

    /**
     * A default on this use wins; otherwise the declaration's default is returned, and null when
     * neither has one. For example, a use with no value constraint that references a declaration
     * defaulting to "5" yields "5". Getting the target may throw MissingComponentException.
     */
    public UnicodeString getUnderlyingDefaultValue() throws MissingComponentException {
        if (getDefaultValueLexicalForm() == null) {
            AttributeDecl declaration = (AttributeDecl) this.getTarget();
            if (declaration != null) {
                return declaration.getDefaultValueLexicalForm();
            }
            return null;
        } else {
            return getDefaultValueLexicalForm();
        }
    }

    /**
     * Same precedence as the default lookup: this use's fixed value first, then the declaration's,
     * else null.
     */
    public AtomicSequence getUnderlyingFixedValue() throws MissingComponentException {
        if (getFixedValue() == null) {
            AttributeDecl declaration = (AttributeDecl) this.getTarget();
            if (declaration != null) {
                return declaration.getFixedValue();
            }
            return null;
        } else {
            return getFixedValue();
        }
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.namespaceResolver = resolver;
    }

    public boolean isOptional() {
        return useFlag == Optionality.OPTIONAL;
    }

    public boolean isProhibited() {
        return useFlag == Optionality.PROHIBITED;
    }

    public boolean isRequired() {
        return useFlag == Optionality.REQUIRED;
    }

    public void setUse(Optionality value) {
        useFlag = value;
    }

    @Override
    public void setValueConstraint(ValueConstraint vc) {
        valueConstraint = vc;
    }

    public void setInheritable(int inherit) {
        this.inheritable = inherit;
    }

    /**
     * 0 and 1 are explicit overrides; any other value, including the initial -1, defers to the
     * referenced declaration, so the target must be obtainable.
     */
    public boolean isInheritable() throws MissingComponentException {
        switch (inheritable) {
            case 0:
                return false;
            case 1:
                return true;
            default:
                return getAttributeDeclaration().isInheritable();
        }
    }

    @Override
    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Checks the reference non-fatally and then marks the use validated; the method returns
        // true whenever no exception escapes.
        PreparedSchema.validateReference(this, compiler, false);
        setValidationStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The declaration's type and fixed value are read below, so an unresolved reference ends
        // validation with false before any of that.
        tryToResolve(compiler, false);
        if (!isResolved()) {
            return false;
        }

        AttributeDecl declaration = (AttributeDecl) getTarget();
        boolean result = declaration.validate(compiler);
        if (!result) {
            return false;
        }

        SimpleType stype = declaration.getType();
        compiler.getConfiguration();
        // Only under language version 10, a use whose type derives from xs:ID may carry neither a
        // fixed nor a default value.
        if (compiler.getLanguageVersion() == 10) {
            if ((this.getFixedValue() != null || this.getDefaultValueLexicalForm() != null) &&
                    stype.getBuiltInBaseType().getFingerprint() == StandardNames.XS_ID) {
                compiler.error("An attribute of type xs:ID must have no fixed or default value", this);
                return false;
            }
        }
        if (valueConstraint != null) {
            // Types the lexical value against the declaration's simple type with this use's
            // namespace resolver. It runs before the fixed-value comparison below, which reads the
            // constraint's value.
            boolean ok = valueConstraint.makeTypedValue(compiler, stype, namespaceResolver, this);
            if (!ok) {
                return false;
            }
        }

        // check that if the declaration has a fixed value, then the attribute use has no default value,
        // and if it has a fixed value, it's the same as the declaration

        AtomicSequence fixedVal = declaration.getFixedValue();
        // When the declaration is fixed, the use may only repeat that value: any default on the
        // use is rejected, and a fixed value on the use must compare equal under
        // SimpleTypeComparison.
        if (fixedVal != null) {
            if (this.getDefaultValueLexicalForm() != null) {
                String err = "An attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " cannot have a default value if the attribute declaration has a fixed value";
                compiler.error(err, this);
                return false;
            }
            AtomicSequence thisFixedValue = getFixedValue();
            if (thisFixedValue != null && !SimpleTypeComparison.getInstance().equal(thisFixedValue, fixedVal)) {
                String err = "The attribute reference " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " and the corresponding declaration have different fixed values";
                compiler.error(err, this);
                return false;
            }
        }

        return true;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        // A prohibited use writes nothing. Otherwise isInheritable and getAttributeDeclaration
        // both need the target, so serialization has to follow resolution.
        if (!isProhibited()) {
            serializer.startElement("attributeUse");
            serializer.emitAttribute("required", isRequired() ? "true" : "false");
            serializer.emitAttribute("inheritable", isInheritable() ? "true" : "false");
            serializer.emitAttribute("ref", serializer.getId(getAttributeDeclaration(), false));
            // The default's lexical form is written as an attribute, in addition to the full value
            // constraint written below.
            if (getDefaultValueLexicalForm() != null) {
                serializer.emitAttribute("default", getDefaultValueLexicalForm().toString());
            }
            if (getValueConstraint() != null) {
                getValueConstraint().serialize(serializer);
            }
            serializer.endElement();
        }
    }

    @Override
    public FunctionItem getComponentAsFunction() {
        AttributeUse thisAttributeUse = this;
        // Each call to the returned one-argument function looks up, at that moment, the property
        // named by its first argument, so results follow later changes to the use. Unrecognised
        // names give the empty sequence.
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            return switch (key) {
                case "class" -> StringValue.bmp("Attribute Use");
                case "implementation" -> new ObjectValue<AttributeUse>(thisAttributeUse);
                case "required" -> BooleanValue.get(isRequired());
                case "attribute declaration" -> getAttributeDeclaration().getComponentAsFunction();
                case "value constraint" -> getValueConstraintAsFunction(this);
                case "inheritable" -> BooleanValue.get(isInheritable());
                default -> EmptySequence.getInstance();
            };
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

}
