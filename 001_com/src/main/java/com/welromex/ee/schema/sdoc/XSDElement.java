/*
 * Builds the compiled form of an xs:element from its attributes and then from its children, in
 * three passes that must run in order. prepareAttributes checks which attributes are allowed for a
 * top-level or local element and resolves the form. It creates an ElementDecl for named elements
 * and an ElementParticle for local or referencing ones, then copies the declaration properties and
 * occurrence bounds onto them. validate reads the isReference, foundTypeReference and element
 * fields set there, checks child order with the static state tables and rejects children that
 * conflict with ref or type. postValidate attaches identity constraints, inline types and type
 * alternatives to the declaration, adding a default alternative when needed.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.IdentityConstraintReference;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.TypeAlternative;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserDefinedType;
import com.welromex.ee.schema.UserSimpleType;
import com.welromex.ee.schema.ValueConstraint;

import java.util.Iterator;
import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.AxisInfo;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeSelector;
import net.sf.saxon.str.StringView;
import net.sf.saxon.tree.iter.AxisIterator;
import net.sf.saxon.tree.util.Navigator;
import net.sf.saxon.type.SchemaException;

/**
 * xs:element in or referenced from a schema
 */

public class XSDElement extends SchemaElement {

    /**
     * Set only when a type attribute is seen on an element that has a declaration; validate uses
     * it to reject an inline simpleType or complexType next to it.
     */
    private boolean foundTypeReference = false;
    /**
     * True whenever a ref attribute is present, whatever its value; postValidate returns at once
     * for references.
     */
    private boolean isReference = false;
    private StructuredQName elementName;

    /**
     * Stays null only for a local element that has a ref, so every later use of it is guarded or
     * skipped for references.
     */
    private ElementDecl element = null;
    /**
     * Created for local elements and for any element with ref; a named top-level element has none.
     */
    private ElementParticle elementParticle = null;


    /**
     * Runs in a fixed order: allowed attributes, form, local targetNamespace, name, ref,
     * placeholders for missing names, declaration properties, then occurrence bounds.
     */
    @Override
    protected void prepareAttributes() throws SchemaException {

        PreparedSchema schema = getSchema();
        AttributeMap atts = attributes();

        // Computed first because the name branch below uses it to choose its error and to skip the
        // global-name warning.
        isReference = atts.getValue(NamespaceUri.NULL, "ref") != null;

        // the element may be nameless or it may be a reference
        if (isTopLevel()) {
            // Top-level declarations may not carry ref, form, targetNamespace, minOccurs or
            // maxOccurs, and they must have a name.
            String[] allowed = {
                    "abstract", "block", "default", "final", "fixed", "id", "name", "nillable", "substitutionGroup", "type" };
            allowAttributes(atts, allowed);
            requireAttribute(atts, "name");
        } else {
            String[] allowed = {
                    "block", "default", "fixed", "form", "id", "maxOccurs", "minOccurs", "name", "nillable", "ref", "targetNamespace", "type" };
            allowAttributes(atts, allowed);
        }

        // An explicit form must be qualified or unqualified. Without one, a top-level element is
        // qualified and a local element takes the schema's elementFormDefault, or unqualified when
        // that is null.
        String form = atts.getValue(NamespaceUri.NULL, "form");
        if (form != null) {
            if (!(form.equals("qualified") || form.equals("unqualified"))) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
            }
        } else {
            if (isTopLevel()) {
                form = "qualified";
            } else {
                form = getXSDSchema().getElementFormDefault();
                if (form == null) {
                    form = "unqualified";
                }
            }
        }

        // A local targetNamespace is rejected under language version 10, needs @name, and may not
        // be combined with form.
        String localTargetNamespace = atts.getValue(NamespaceUri.NULL, "targetNamespace");
        if (localTargetNamespace != null) {
            if (getXSDSchema().getSchemaCompiler().getLanguageVersion() == 10) {
                error("The targetNamespace cannot be defined locally unless XSD 1.1 is enabled");
            }
            if (atts.getValue(NamespaceUri.NULL, "name") == null) {
                error("If there is no @name then there must be no @targetNamespace");
            }

            checkMutuallyExclusiveAttributes("targetNamespace", "form");

        }

        String attValue = atts.getValue(NamespaceUri.NULL, "name");

        // A named element always gets its own declaration, even when it is local.
        if (attValue != null) {
            element = new ElementDecl((EnterpriseConfiguration) getConfiguration(), isTopLevel(), this);
            element.setGeneratedId(Navigator.getPath(this));
            element.setNamespaceResolver(makeNamespaceContext());
            StructuredQName nc;
            try {
                // Example: a local element with no form under a schema with no elementFormDefault
                // gets form unqualified, so its name is resolved in mode 2. Any qualified form, or
                // an explicit targetNamespace, uses mode 1.
                if (localTargetNamespace == null && !("qualified".equals(form))) {
                    nc = getComponentName(attValue, 2);
                } else {
                    nc = getComponentName(attValue, 1);
                }
            } catch (SchemaException err) {
                // A bad name is replaced by a fixed placeholder so the declaration and particle
                // still get a name, and the message is reported as an error.
                nc = StandardNames.SQ_XS_INVALID_NAME;
                error(err.getMessage());
            }
            elementName = nc;
            element.setElementName(nc);
            if (!isTopLevel()) {
                // A named local element's particle points straight at its own declaration and is
                // registered as a schema component.
                elementParticle = new ElementParticle((EnterpriseConfiguration) getConfiguration(), this);
                elementParticle.setTargetComponentName(nc);
                elementParticle.setReference(element);
                schema.addComponent(elementParticle);

                // check if the local element name is the same as the name of a top-level element

                if (atts.getValue(NamespaceUri.NULL, "type") == null && !hasChildNodes() && !isReference) {
                    boolean existsAsTopLevel = schema.getElementDecl(nc) != null;
                    if (!existsAsTopLevel) {
                        // When the name is not yet a compiled declaration, the schema's XSDElement
                        // children are scanned by local name alone; only whether any match exists
                        // is used.
                        String localName = nc.getLocalPart();
                        XSDSchema s = getXSDSchema();
                        Iterator iterator = s.children(NodeSelector.of(
                                x -> x instanceof XSDElement &&
                                        localName.equals(x.getAttributeValue(NamespaceUri.NULL, "name")))).iterator();
                        if (iterator.hasNext()) {
                            NodeInfo ignored = (NodeInfo)iterator.next();
                            existsAsTopLevel = true;
                        }
                    }
                    if (existsAsTopLevel) {
                        warning("Local element declaration matches the name of a global element, and allows any content. " +
                                "Did you mean to write ref='" + attValue +
                                "' instead of name='" + attValue + "'? To suppress this warning, add type='xs:anyType'");
                    }
                }
            }
        } else if (!isReference) {
            error("Either the @name or the @ref attribute must be supplied");
        }

        attValue = atts.getValue(NamespaceUri.NULL, "ref");

        if (attValue != null) {
            StructuredQName nc;
            try {
                // A ref name is resolved in mode 0, and the particle gets only the target name,
                // with no declaration attached here.
                nc = getComponentName(attValue, 0);
            } catch (SchemaException err) {
                nc = StandardNames.SQ_XS_INVALID_NAME;
                error(err.getMessage());
            }
            elementName = nc;
            elementParticle = new ElementParticle((EnterpriseConfiguration) getConfiguration(), this);
            elementParticle.setTargetComponentName(nc);
            schema.addComponent(elementParticle);
            checkMutuallyExclusiveAttributes("ref", "name");
            checkMutuallyExclusiveAttributes("ref", "block");
            checkMutuallyExclusiveAttributes("ref", "default");
            checkMutuallyExclusiveAttributes("ref", "fixed");
            checkMutuallyExclusiveAttributes("ref", "form");
            checkMutuallyExclusiveAttributes("ref", "nillable");
            checkMutuallyExclusiveAttributes("ref", "type");
        }

        if (element == null && isTopLevel()) {
            // for top-level elements
            element = new ElementDecl((EnterpriseConfiguration) getConfiguration(), isTopLevel(), this);
            StringBuilder buff = new StringBuilder(64);
            generateId(buff);
            element.setGeneratedId(buff.toString());
            element.setNamespaceResolver(getAllNamespaces());
            element.setElementName(new StructuredQName("", NamespaceUri.NULL, "unnamed-error-element-at-line-" + getLineNumber()));
        }

        // Reached only by a local element with neither name nor ref. This placeholder particle is
        // linked to neither the declaration nor the schema, unlike the particles above.
        if (elementParticle == null && !isTopLevel()) {
            element = new ElementDecl((EnterpriseConfiguration) getConfiguration(), isTopLevel(), this);
            StringBuilder buff = new StringBuilder(64);
            generateId(buff);
            element.setGeneratedId(buff.toString());
            element.setNamespaceResolver(getAllNamespaces());

            StructuredQName nameCode = new StructuredQName("", NamespaceUri.NULL, "unnamed-error-element-at-line-" + getLineNumber());
            element.setElementName(nameCode);
            elementParticle = new ElementParticle((EnterpriseConfiguration) getConfiguration(), this);
            elementParticle.setTargetComponentName(nameCode);
        }

        processId();

        // Skipped only for local references, whose properties belong to the referenced
        // declaration.
        if (element != null) {

            attValue = atts.getValue(NamespaceUri.NULL, "abstract");
            if (attValue != null) {
                boolean isAbstract = parseBooleanAttribute("abstract", attValue);
                element.setAbstract(isAbstract);
            }

            attValue = atts.getValue(NamespaceUri.NULL, "block");
            // A missing block takes the schema's blockDefault; a present one is parsed against the
            // allowed set given by the third argument.
            if (attValue == null) {
                if (element != null) {
                    element.setBlock(getXSDSchema().getBlockDefault());
                }
            } else {
                int f = parseFinalOrBlock("block", attValue, 19);
                element.setBlock(f);
            }

            attValue = atts.getValue(NamespaceUri.NULL, "default");
            if (attValue != null) {
                element.setValueConstraint(new ValueConstraint(ValueConstraint.Variety.DEFAULT, StringView.tidy(attValue)));
            }

            attValue = atts.getValue(NamespaceUri.NULL, "final");
            // final follows the same pattern as block, with the schema's finalDefault and its own
            // allowed set.
            if (attValue == null) {
                if (element != null) {
                    element.setFinalProhibitions(getXSDSchema().getFinalDefault());
                }
            } else {
                int f = parseFinalOrBlock("final", attValue, 3);
                element.setFinalProhibitions(f);
            }

            attValue = atts.getValue(NamespaceUri.NULL, "fixed");
            if (attValue != null) {
                // When both default and fixed are present, the exclusion is reported and the
                // default constraint set above is kept.
                if (atts.getValue(NamespaceUri.NULL, "default") != null) {
                    mutuallyExclusiveAttributes("default", "fixed");
                } else {
                    element.setValueConstraint(new ValueConstraint(ValueConstraint.Variety.FIXED, StringView.tidy(attValue)));
                }
            }

            attValue = atts.getValue(NamespaceUri.NULL, "substitutionGroup");
            if (attValue != null) {
                // substitutionGroup may list several heads separated by whitespace. Each name is
                // resolved and caught separately, so one bad name does not stop the others from
                // being checked.
                StringTokenizer st = new StringTokenizer(attValue, " \t\r\n");
                while (st.hasMoreTokens()) {
                    String head = st.nextToken();
                    try {
                        StructuredQName qName = getComponentName(head, 0);
                        element.addSubstitutionGroupHead(qName);
                    } catch (SchemaException err) {
                        error(err.getMessage());
                    }
                }
            }

            attValue = atts.getValue(NamespaceUri.NULL, "type");
            if (attValue != null) {
                foundTypeReference = true;
                try {
                    // The type name is resolved to a fingerprint and checked as a permitted
                    // element type before being wrapped as a reference.
                    int fp = getFingerprint(attValue, 0);
                    checkPermittedType(fp, attValue, "an element type");
                    TypeReference ref = new TypeReference(fp, element.getConfiguration(), this);
                    element.setTypeReference(ref);
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }

            attValue = atts.getValue(NamespaceUri.NULL, "nillable");
            if (attValue != null) {
                boolean isNillable = parseBooleanAttribute("nillable", attValue);
                element.setNillable(isNillable);
            }
        }

        if (elementParticle != null) {
            attValue = atts.getValue(NamespaceUri.NULL, "minOccurs");
            // The local minOccurs defaults to 1 for the comparison below, but the particle is
            // updated only when the attribute is present.
            int minOccurs = 1;

            if (attValue != null) {
                minOccurs = processMinOccurs(attValue);
                elementParticle.setMinOccurs(minOccurs);
            }

            attValue = atts.getValue(NamespaceUri.NULL, "maxOccurs");
            if (attValue != null) {
                int maxOccurs = processMaxOccurs(attValue);
                // A negative maxOccurs skips the comparison. Example: minOccurs=3 with maxOccurs=2
                // is an error, while a negative maxOccurs is accepted.
                if (maxOccurs >= 0 && maxOccurs < minOccurs) {
                    error("maxOccurs is less than minOccurs");
                }
                elementParticle.setMaxOccurs(maxOccurs);
            } else {
                // With no maxOccurs attribute, maxOccurs is set to 1 whatever minOccurs is. For
                // example, minOccurs="3" gives maxOccurs 1, which is then reported as an error.
                elementParticle.setMaxOccurs(1);
                int maxOccurs = elementParticle.getMaxOccurs();
                if (maxOccurs != -1) {
                    if (elementParticle.getMinOccurs() > maxOccurs) {
                        error("maxOccurs must not be less than minOccurs");
                    }
                }
            }
        }
    }

    /**
     * Returns null for a local reference.
     */
    public ElementDecl getElementDeclaration() {
        return element;
    }

    /**
     * Returns null for a named top-level declaration.
     */
    public ElementParticle getElementParticle() {
        return elementParticle;
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {
        String localTargetNamespace = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
        // A local targetNamespace equal to the schema's own needs no further check.
        if (localTargetNamespace != null && !NamespaceUri.of(localTargetNamespace).equals(getXSDSchema().getTargetNamespace())) {
            checkLocalTargetNamespace("element");
        }
        // Every state is final, so any prefix of the allowed child order, including no children,
        // passes.
        checkContentModel(stateTerms, stateTargets, false);

        if (element != null) {
            // The nearest ancestor that is a complexType or a group wins, and only that one is
            // recorded.
            AxisIterator ancIter = iterateAxis(AxisInfo.ANCESTOR);
            NodeInfo anc;
            while ((anc = ancIter.next()) != null) {
                if (anc instanceof XSDComplexType) {
                    element.setContainingComplexType(((XSDComplexType) anc).getComplexType());
                    break;
                } else if (anc instanceof XSDGroup) {
                    element.setContainingModelGroup(((XSDGroup) anc).getGroupDeclaration());
                    break;
                }
            }
        }

        // Remembers the previous alternative, so an alternative without test is flagged as soon as
        // another alternative follows it.
        XSDAlternative lastAlternative = null;

        for (NodeInfo child : children()) {
            String childName = child.getLocalPart();
            int childfp = child.getFingerprint();
            // Identity constraints conflict only with ref, inline types conflict with both ref and
            // type, and alternatives need ref absent and language version other than 10.
            switch (childfp) {
                case 599:
                case 600:
                case 625:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute(childName, "ref");
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "ref");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
                case StandardNames.XS_COMPLEX_TYPE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "ref");
                    }
                    if (foundTypeReference) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case StandardNames.XS_ALTERNATIVE:
                    if (isReference) {
                        mutuallyExclusiveElementAndAttribute("alternative", "ref");
                    }
                    if (compiler.getLanguageVersion() == 10) {
                        error("Conditional Type Assignment requires XML Schema 1.1 to be enabled");
                        // Returning here leaves the remaining children unchecked after the first
                        // version error.
                        return;
                    } else {
                        if (lastAlternative != null && lastAlternative.getTypeAlternative().getCondition() == null) {
                            lastAlternative.error("The test attribute is required on all alternatives except the last");
                        }
                        lastAlternative = (XSDAlternative) child;
                    }
                    break;
                case StandardNames.XS_ANNOTATION:
                    break;
                default:
                    illegalElement(child);
                    break;
            }
        }
    }

    // STATES:
    // 0 initial
    // 1 after annotation
    // 2 after simpleType or complexType
    // 3 after an identity constraint
    // 4 after alternative
    private static final int[] state0terms = {
            StandardNames.XS_ANNOTATION,
            StandardNames.XS_SIMPLE_TYPE,
            599,
            StandardNames.XS_COMPLEX_TYPE, 600, 625, StandardNames.XS_ALTERNATIVE};
    /**
     * Parallel to state0terms: seeing term i moves to state targets[i]. Example: from state 0,
     * simpleType moves to state 2, where only alternatives or identity constraints may follow. The
     * order allowed is annotation, one type, alternatives, then identity constraints.
     */
    private static final int[] state0targets = {1, 2, 3, 2, 3, 3, 4};
    private static final int[] state1terms = {StandardNames.XS_SIMPLE_TYPE, 599, StandardNames.XS_COMPLEX_TYPE, 600, 625, StandardNames.XS_ALTERNATIVE};
    private static final int[] state1targets = {2, 3, 2, 3, 3, 4};
    private static final int[] state2terms = {599, 600, 625, StandardNames.XS_ALTERNATIVE};
    private static final int[] state2targets = {3, 3, 3, 4};
    private static final int[] state3terms = {599, 600, 625};
    private static final int[] state3targets = {3, 3, 3};
    private static final int[] state4terms = {599, 600, 625, StandardNames.XS_ALTERNATIVE};
    private static final int[] state4targets = {3, 3, 3, 4};

    /**
     * Indexed by state number, so row n gives the allowed children and next states from state n.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms, state3terms, state4terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets, state3targets, state4targets};

    @Override
    protected boolean isFinalState(int state) {
        // All five states accept, so an element may end after any valid child or have no children.
        return state == 0 || state == 1 || state == 2 || state == 3 || state == 4;
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // References have no declaration of their own to fill in.
        if (isReference) {
            return;
        }

        TypeAlternative lastAlternative = null;

        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();
            switch (childfp) {

                case 599:
                case 600:
                case 625:
                    // Children with these fingerprints are treated as identity constraints and
                    // added to the declaration in document order.
                    IdentityConstraintReference constraint = ((XSDIdentityConstraint) child).getIdentityConstraint();
                    element.addIdentityConstraint(constraint);
                    break;

                case StandardNames.XS_SIMPLE_TYPE:
                    // An inline type replaces any type reference with one already bound to its
                    // target, and records this element as its containing declaration.
                    UserDefinedType schemaType = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(schemaType.getFingerprint(), element.getConfiguration(), child);
                    ref.setTarget(schemaType);
                    element.setTypeReference(ref);
                    schemaType.setContainingDeclaration(elementName, true);
                    ((UserSimpleType) schemaType).setContextComponent(element);
                    break;

                case StandardNames.XS_COMPLEX_TYPE:
                    UserDefinedType schemaType2 = ((XSDComplexType) child).getComplexType();
                    TypeReference ref2 = new TypeReference(schemaType2.getFingerprint(), element.getConfiguration(), child);
                    ref2.setTarget(schemaType2);
                    element.setTypeReference(ref2);
                    schemaType2.setContainingDeclaration(elementName, true);
                    break;

                case StandardNames.XS_ALTERNATIVE:
                    // Alternatives are appended in document order, and the last one decides below
                    // whether a default is needed.
                    lastAlternative = ((XSDAlternative) child).getTypeAlternative();
                    element.addTypeAlternative(lastAlternative);
                    break;

                default:
                    break;
            }
        }

        // When the last alternative has a test, a default alternative is added at the end. It
        // uses the element's declared type, or xs:anyType when the element has none. An element
        // typed only through its substitution group gets its type later, in ElementDecl.validate,
        // so it gets no default here and the validator falls back to the declared type.
        if (lastAlternative != null && lastAlternative.getCondition() != null
                && (element.getTypeFingerprint() != -1
                        || getAttributeValue(NamespaceUri.NULL, "substitutionGroup") == null)) {
            // add a dummy alternative acting as the default
            EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
            // The null condition makes this appended alternative match whenever no earlier test
            // does.
            lastAlternative = new TypeAlternative(config, null, null);
            int typeRef = element.getTypeFingerprint();
            if (typeRef == -1) {
                typeRef = StandardNames.XS_ANY_TYPE;
            }
            lastAlternative.setTypeReference(new TypeReference(typeRef, config, element));
            // Uses this element as the locator, so problems with the added alternative are
            // reported at the element.
            lastAlternative.setLocator(this);
            element.addTypeAlternative(lastAlternative);
        }
    }


}
