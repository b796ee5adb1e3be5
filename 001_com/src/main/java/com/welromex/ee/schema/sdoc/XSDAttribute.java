/*
 * Builds the schema components for an xs:attribute element. It creates an AttributeDecl when @name
 * is present and an AttributeUse when the element is local or uses @ref. prepareAttributes checks
 * the allowed attributes and works out the form and the component name. It then applies default,
 * fixed, type, use and inheritable to whichever components exist, and adds a namespace resolver
 * when a constraint value might contain QNames. validate links the declaration to the nearest
 * enclosing complex type and checks the children; postValidate then points the declaration at a
 * child simple type.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeUse;
import com.welromex.ee.schema.Optionality;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.ValueConstraint;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.str.StringView;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

/**
  * Handler for xs:attribute elements in a schema
  */


public class XSDAttribute extends SchemaElement {

    private AttributeDecl attributeDecl = null;
    private AttributeUse attributeUse = null;
    /**
     * foundAnnotation and foundSimpleType are set only while validate walks the children, to
     * detect duplicates and wrong order.
     */
    private boolean foundAnnotation = false;
    private boolean foundSimpleType = false;
    private boolean typeSpecified = false;
    private boolean isReference = false;

    protected void prepareAttributes() throws SchemaException {
        AttributeMap atts = attributes();
        // A top-level declaration may not carry form, ref, targetNamespace or use, and its name is
        // required.
        if (isTopLevel()) {
            String[] allowed = {"default", "fixed", "id", "inheritable", "name", "type"};
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {"default", "fixed", "form", "id", "inheritable", "name", "ref", "targetNamespace", "type", "use"};
            allowAttributes(atts, allowed);
        }
        isReference = atts.getValue(NamespaceUri.NULL, "ref") != null;

        String form = atts.getValue(NamespaceUri.NULL, "form");

        // An explicit form wins, and an invalid value becomes qualified after the error is
        // reported. Without @form, a top-level declaration is qualified, and a local one takes the
        // schema's attributeFormDefault, or unqualified if that is null.
        if (form != null) {
            if (isReference) {
                mutuallyExclusiveAttributes("form", "ref");
            }
            if (!form.equals("qualified") && !form.equals("unqualified")) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
                form = "qualified";
            }
        } else {
            if (isTopLevel()) {
                form = "qualified";
            } else {
                form = getXSDSchema().getAttributeFormDefault();
                if (form == null) {
                    form = "unqualified";
                }
            }
        }

        String localTargetNamespace = atts.getValue(NamespaceUri.NULL, "targetNamespace");
        if (localTargetNamespace != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            // A local targetNamespace needs @name and excludes @form; the check against XSD 1.0
            // only reports and does not stop processing.
            if (atts.getValue(NamespaceUri.NULL, "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }
            checkMutuallyExclusiveAttributes("targetNamespace", "form");
        }


        StructuredQName nc = null;
        String attValue = atts.getValue(NamespaceUri.NULL, "name");
        if (attValue != null) {
            // A declaration object exists only when @name is present; a pure ref leaves
            // attributeDecl null.
            attributeDecl = new AttributeDecl((EnterpriseConfiguration)getConfiguration(), isTopLevel());
            attributeDecl.setLocator(this);
            if (attValue.equals("xmlns")) {
                error("The attribute name 'xmlns' is reserved");
            }
            if (atts.getValue(NamespaceUri.NULL, "ref") != null) {
                // When both name and ref are given, the declaration still exists, but under the
                // placeholder invalid name, so later checks do not report spurious errors.
                mutuallyExclusiveAttributes("name", "ref");
                // avoid reporting spurious messages
                nc = StandardNames.SQ_XS_INVALID_NAME;
            } else {
                try {
                    // The second argument to getComponentName is 2 for an unqualified name with no
                    // local targetNamespace, and 1 otherwise; e.g. form="unqualified" with no
                    // targetNamespace passes 2.
                    if (localTargetNamespace == null && !"qualified".equals(form)) {
                        nc = getComponentName(attValue, 2);
                    } else {
                        // The xsi check looks at the schema's target namespace, not at a local
                        // targetNamespace.
                        if (getXSDSchema().getTargetNamespace().equals(NamespaceUri.SCHEMA_INSTANCE)) {
                            error("Attributes cannot be declared in the 'xsi:' namespace");
                        }
                        nc = getComponentName(attValue, 1);
                    }
                    attributeDecl.setAttributeName(nc);

                } catch (SchemaException err) {
                    error(err.getMessage());
                    nc = StandardNames.SQ_XS_INVALID_NAME;
                }
            }
            // Setting the name again here also applies the placeholder chosen in the ref or catch
            // branches.
            attributeDecl.setAttributeName(nc);


            // create the corresponding attribute use

            if (!isTopLevel()) {
                // A local named declaration gets its own use, which targets that declaration; a
                // top-level one gets none.
                attributeUse = new AttributeUse((EnterpriseConfiguration)getConfiguration());
                attributeUse.setTargetComponentName(attributeDecl.getComponentName());
                attributeUse.setTarget(attributeDecl);
                attributeUse.setLocator(this);
            }

        }
        attValue = atts.getValue(NamespaceUri.NULL, "ref");
        if (attValue != null) {
            // A ref creates a use that is tied to its target by name only. If @name was also
            // present, this replaces the use built above.
            attributeUse = new AttributeUse((EnterpriseConfiguration)getConfiguration());
            attributeUse.setLocator(this);
            try {
                nc = getComponentName(attValue, 0);
                // Referencing an xsi: attribute makes the configuration load the built-in schema
                // for that namespace.
                if (nc.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                    getConfiguration().addSchemaForBuiltInNamespace(NamespaceUri.SCHEMA_INSTANCE);
                }
            } catch (SchemaException err) {
                nc = StandardNames.SQ_XS_INVALID_NAME;
                error(err.getMessage());
            }
            attributeUse.setTargetComponentName(nc);
        }

        // Neither a name nor a ref was present, so a placeholder name keeps the later hasURI calls
        // from failing on null. A top-level declaration without a name has been reported by
        // requireAttribute.
        if (nc == null) {
            // A top-level declaration without a name was already reported by requireAttribute, so
            // only the local case is reported here.
            if (!isTopLevel()) {
                error("A local attribute declaration must have either a name or a ref attribute");
            }
            nc = StandardNames.SQ_XS_INVALID_NAME;
        }

        attValue = atts.getValue(NamespaceUri.NULL, "default");
        // Defaults on xsi: names are ignored. A default goes on the use when one exists, otherwise
        // on the declaration, so a top-level declaration keeps it.
        if (attValue != null && !nc.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
            ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.tidy(attValue));
            if (attributeUse != null) {
                attributeUse.setValueConstraint(vc);
            } else if (attributeDecl != null) {
                attributeDecl.setValueConstraint(vc);
            }
        }

        processId();

        attValue = atts.getValue(NamespaceUri.NULL, "fixed");
        if (attValue != null) {
            // The default/fixed conflict is not reported for xsi: names, but the fixed constraint
            // is still set and overwrites any default stored above.
            if (atts.getValue(NamespaceUri.NULL, "default") != null && !nc.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                mutuallyExclusiveAttributes("fixed", "default");
            }
            ValueConstraint vc = new ValueConstraint(ValueConstraint.Variety.FIXED, StringView.tidy(attValue));
            if (attributeUse != null) {
                attributeUse.setValueConstraint(vc);
            } else if (attributeDecl != null) {
                attributeDecl.setValueConstraint(vc);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "type");
        // -1 means that no @type was read; the resolver check below depends on typeSpecified as
        // well.
        int typeFingerprint = -1;
        if (attValue == null) {
            if (attributeDecl != null) {
                // Without @type the declaration defaults to xs:anySimpleType; a child simpleType
                // supplies a type reference later, in postValidate.
                attributeDecl.setSimpleType(AnySimpleType.getInstance());
            }
        } else {
            typeSpecified = true;
            if (isReference) {
                mutuallyExclusiveAttributes("type", "ref");
                // Both early returns skip the use, inheritable and namespace-resolver steps below.
                return;
            }
            try {
                typeFingerprint = getFingerprint(attValue, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
                return;
            }
            checkPermittedType(typeFingerprint, attValue, "an attribute type");
            if (attributeDecl != null) {
                attributeDecl.setTypeReference(new TypeReference(typeFingerprint, getSchema().getConfiguration(), this));
            }

        }

        attValue = atts.getValue(NamespaceUri.NULL, "use");
        if (attValue != null) {
            boolean hasDefault = atts.getValue(NamespaceUri.NULL, "default") != null;
            // @default forces use to optional after reporting. fixed with prohibited is an error
            // only when the language version is not 10, so XSD 1.0 accepts that pair.
            if (hasDefault && !attValue.equals("optional")) {
                error("When @default is present, the @use attribute must have the value \"optional\"");
                attValue = "optional";
            }
            boolean hasFixed = atts.getValue(NamespaceUri.NULL, "fixed") != null;
            if (hasFixed && attValue.equals("prohibited") && getXSDSchema().getSchemaCompiler().getLanguageVersion() != 10) {
                error("When @fixed is present, the @use attribute must not have the value \"prohibited\"");
                attValue = "optional";
            }

            Optionality useFlag;
            switch (attValue) {
                case "required":
                    useFlag = Optionality.REQUIRED;
                    break;
                case "optional":
                    useFlag = Optionality.OPTIONAL;
                    break;
                case "prohibited":
                    useFlag = Optionality.PROHIBITED;
                    break;
                default:
                    invalidAttributeValue("use", attValue, "Must be required|optional|prohibited");
                    useFlag = Optionality.OPTIONAL;
                    break;
            }
            // The parsed use is stored only on an AttributeUse; a top-level declaration has none,
            // and it is not allowed @use anyway.
            if (attributeUse != null) {
                attributeUse.setUse(useFlag);
            }
        }

        String inheritAtt = atts.getValue(NamespaceUri.NULL, "inheritable");
        if (inheritAtt != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                error("The inheritable attribute cannot be used unless XSD 1.1 is enabled");
            }
            boolean inherit = parseBooleanAttribute("inheritable", inheritAtt);
            if (attributeUse != null) {
                // The use stores inheritable as 1 or 0, while the declaration stores it as a
                // boolean.
                attributeUse.setInheritable(inherit ? 1 : 0);
            }
            if (attributeDecl != null) {
                attributeDecl.setInheritable(inherit);
            }
        }

        if (atts.getValue(NamespaceUri.NULL, "fixed") != null || atts.getValue(NamespaceUri.NULL, "default") != null) {
            boolean needResolver = true;
            // The resolver is skipped only for a built-in simple type (fingerprint below 1024)
            // that is not namespace-sensitive. For example, a type of xs:integer needs none, while
            // xs:QName, a user-defined type or a missing @type keeps it.
            if (typeSpecified && typeFingerprint < 1024) {
                SchemaType type = BuiltInType.getSchemaType(typeFingerprint);
                if (type instanceof SimpleType && !((SimpleType) type).isNamespaceSensitive()) {
                    needResolver = false;
                }
            }
            if (needResolver) {
                NamespaceResolver resolver = makeNamespaceContext();
                if (attributeDecl != null) {
                    attributeDecl.setNamespaceResolver(resolver);
                }
                if (attributeUse != null) {
                    attributeUse.setNamespaceResolver(resolver);
                }
            }
        }
    }

    public AttributeDecl getAttributeDeclaration() {
        return attributeDecl;
    }

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // A local targetNamespace equal to the schema's own target namespace needs no further
        // check.
        String localTargetNamespace = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
        if (localTargetNamespace != null) {
            if (!NamespaceUri.of(localTargetNamespace).equals(getXSDSchema().getTargetNamespace())) {
                checkLocalTargetNamespace("attribute");
            }
        }

        if (attributeDecl != null) {
            // axis 0 is the ancestor axis
            AxisIterator ancIter = iterateAxis(0);
            NodeInfo anc;
            while ((anc = ancIter.next()) != null) {
                // Ancestors are visited nearest first, so the first XSDComplexType found is the
                // innermost one; a declaration with no such ancestor keeps no containing type.
                if (anc instanceof XSDComplexType) {
                    attributeDecl.setContainingComplexType(((XSDComplexType) anc).getComplexType());
                    break;
                }
            }

        }

        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION) {
                // xs:annotation
                if (foundAnnotation) {
                    duplicateElement("annotation");
                }
                // An annotation that comes after a simpleType breaks the rule that the annotation
                // must be the first child.
                if (foundSimpleType) {
                    mustBeFirstElement("annotation");
                }
                foundAnnotation = true;

            } else if (fp == StandardNames.XS_SIMPLE_TYPE) {
                // xs:simpleType
                if (typeSpecified) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                }
                if (isReference) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                }
                if (foundSimpleType) {
                    duplicateElement("simpleType");
                }
                foundSimpleType = true;

            } else {
                illegalElement(child);
            }
        }
    }

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        for (NodeInfo child : children()) {
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_SIMPLE_TYPE) {
                // xs:simpleType
                if (attributeDecl != null) {
                    SimpleTypeDefinition simpleTypeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(simpleTypeDef.getFingerprint(), getSchema().getConfiguration(), this);
                    attributeDecl.setTypeReference(ref);
                    simpleTypeDef.setContainingDeclaration(attributeDecl.getComponentName(), false);
                    simpleTypeDef.setContextComponent(attributeDecl);
                }
            }
        }
    }


}
