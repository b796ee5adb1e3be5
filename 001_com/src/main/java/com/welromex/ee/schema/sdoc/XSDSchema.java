/*
 * Handles an xs:schema element while a schema document is compiled. prepareAttributes reads the
 * root attributes, works out the target namespace (inheriting it for a chameleon include, redefine
 * or override), and records defaults and enabled extensions. validate checks the children against
 * the state tables and resolves the default attribute group again. postValidate then moves each
 * top-level component, and the components of imported, included and redefined documents, into the
 * shared SingleNamespaceSchema, reporting duplicates. setSchema and setReferrer are needed before
 * prepareAttributes; other elements read the stored defaults through the getters, and global
 * parameters are gathered in a map keyed by name.
 */
package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.AttributeDecl;
import com.welromex.ee.schema.AttributeGroupDecl;
import com.welromex.ee.schema.AttributeGroupReference;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ModelGroupDefinition;
import com.welromex.ee.schema.Notation;
import com.welromex.ee.schema.PreparedSchema;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;
import com.welromex.ee.schema.UserComplexType;
import com.welromex.ee.schema.Wildcard;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeSelector;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:schema elements in a schema document
*/

public class XSDSchema  extends SchemaElement {

    /**
     * Null until setSchema is called; prepareAttributes dereferences it when a target namespace is
     * given, and postValidate dereferences it for every component it adds.
     */
    private SingleNamespaceSchema schema = null;
    private SchemaCompiler compiler;
    /**
     * Counted only through incrementErrorCount; this is separate from the compiler's error count
     * that postValidate consults.
     */
    private int errorCount = 0;
    /**
     * Created anew in prepareAttributes, so getExecutable returns null before that has run.
     */
    private Executable executable;
    /**
     * Global parameters keyed by their QName; addGlobalParam reports a second declaration of the
     * same name.
     */
    private final HashMap<StructuredQName, GlobalParam> params = new HashMap<>();

    @Override
    public SingleNamespaceSchema getSchema() {
        return schema;
    }

    public Executable getExecutable() {
        return executable;
    }

    /**
     * Returns the field itself, holding the tokens of the extensions attribute in the Saxon
     * namespace, so callers see later additions and can modify it.
     */
    public Set<String> getAllowedExtensions() {
        return saxonExtensionEnabled;
    }

    private SchemaElement referrer;           // element that created this schemaDocument.
    private String attributeFormDefault = null;
     /**
      * Stays 0 unless a blockDefault attribute is present, in which case it holds the int from
      * parseFinalOrBlock.
      */
     private int blockDefault = 0;
    private String elementFormDefault = null;
    private int finalDefault = 0;
    /**
     * Set by prepareAttributes; getTargetNamespace fills it from the attribute if it is still null
     * when asked.
     */
    private NamespaceUri targetNamespace;
    private boolean chameleon = false;
    /**
     * Cache for isImportedNamespace; null until that method first builds it.
     */
    private Set<NamespaceUri> importedNamespaces = null;
    private Wildcard openContentWildcard;
    private String openContentMode;
    private boolean openContentAppliesToEmpty = false;
    /**
     * Defaults to ##local; validate treats any other value as an XSD 1.1 feature under XSD 1.0.
     */
    private String xpathDefaultNamespace = "##local";
    /**
     * Name from defaultAttributes; resolved once in prepareAttributes and again in validate, and
     * stays null if the first resolution failed.
     */
    private StructuredQName defaultAttributeGroup = null;
    /**
     * Cached result of getDefaultAttributeGroupReference.
     */
    private AttributeGroupReference defaultAttributeGroupReference = null;
    private final Set<String> saxonExtensionEnabled = new HashSet<>();

    /**
     * Set the unique SchemaDocument created for this schemaDocument. There is a one-to-one
     * correspondence between a SchemaDocument and a Schema. If there are two xs:schema elements
     * with the same target namespace, there is nevertheless one SchemaDocument for each of them,
     * which are combined into a single Schema. The SchemaDocument classes
     * provide the capability to track everything that goes on during schema loading and preparation,
     * all of which information is discarded when the Schema is created.
     *
     * @param schema the unique SchemaDocument corresponding to this schemaDocument.
     */

    public void setSchema(SingleNamespaceSchema schema) {
        this.schema = schema;

    }

    /**
     * Set the SchemaCompiler used to build this schemaDocument. Note that each schemaDocument has its own
     * unique SchemaCompiler, unlike the Schema itself, which is reused in the case of a namespace
     * that is both imported and included.
     *
     * @param manager the schema compiler used to compile this schemaDocument.
     */

    public void setSchemaCompiler(SchemaCompiler manager) {
        this.compiler = manager;
    }

    /**
     * Get the SchemaCompiler used to build this schemaDocument.
     */

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Set the SchemaElement that acted as a referrer to this schemaDocument, for example if this
     * schemaDocument was brought in using the xs:include element from another schemaDocument; or null
     * if the schemaDocument was created directly from outside, for example as a top-level schemaDocument
     * or by an xs:import.
     *
     * @param referrer the referring SchemaElement.
     */

    public void setReferrer(SchemaElement referrer) {
        // Must be set before prepareAttributes, which tests the referrer's class to decide whether
        // the namespace must match or be inherited.
        this.referrer = referrer;
    }

    /**
     * Ask if this is a chameleon schemaDocument, that is, one with no target namespace, brought in using
     * the xs:include element
     *
     */

    public boolean isChameleon() {
        // True only after prepareAttributes found no targetNamespace on a document brought in by
        // include, redefine or override.
        return chameleon;
    }

    @Override
    protected void prepareAttributes() throws SchemaException {
        Configuration config = getConfiguration();
        // A new Executable on each call; this is the one getExecutable returns.
        executable = new Executable(config);
        AttributeMap atts = attributes();
        String[] allowed = {"attributeFormDefault", "blockDefault", "defaultAttributes", "elementFormDefault", "finalDefault", "id", "targetNamespace", "version", "xpathDefaultNamespace"};
        // Checks the attributes present against this list before any of them is read.
        allowAttributes(atts, allowed);

        String nsURIatt = atts.getValue(NamespaceUri.NULL, "targetNamespace");
        // An empty targetNamespace is reported and then treated as absent, so the document falls
        // through to the chameleon or no-namespace branch below.
        if (nsURIatt != null && nsURIatt.isEmpty()) {
            error("The zero-length string is not a legal namespace URI");
            nsURIatt = null;
        }

        if (nsURIatt != null) {
            NamespaceUri nsURI = NamespaceUri.of(nsURIatt);
            // For include and redefine the stated namespace must equal the including document's;
            // including a document that declares urn:b from one declaring urn:a reports an error.
            if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine) {
                // the namespace we're including or redefining must match the current namespace
                NamespaceUri includingNamespace = referrer.getXSDSchema().getTargetNamespace();
                if (!includingNamespace.equals(nsURI)) {
                    error("The target namespace of the included schema must be the same as the target namespace of the including schema");
                    // Returning here leaves targetNamespace unset and skips the extensions, id and
                    // default attributes below.
                    return;
                }
            }
            schema.setTargetNamespace(nsURI);
            ((EnterpriseConfiguration) config).addSurrogateSchema(nsURI);
            targetNamespace = nsURI;
        } else if (referrer instanceof XSDInclude || referrer instanceof XSDRedefine || referrer instanceof XSDOverride) {
            targetNamespace = referrer.getXSDSchema().getTargetNamespace();
            chameleon = true;
        } else {
            // Top-level or imported document without a namespace: it takes NamespaceUri.NULL.
            targetNamespace = NamespaceUri.NULL;
            ((EnterpriseConfiguration) config).addSurrogateSchema(NamespaceUri.NULL);
        }

        String extensions = atts.getValue(NamespaceUri.SAXON, "extensions");
        if (extensions != null) {
            // Split on whitespace, so a value of two tokens separated by spaces or newlines
            // enables both; a repeated token is kept once by the set.
            StringTokenizer st = new StringTokenizer(extensions, " \t\n\r");
            while (st.hasMoreTokens()) {
                saxonExtensionEnabled.add(st.nextToken());
            }
        }

        processId();

        String attValue = atts.getValue(NamespaceUri.NULL, "version");

        attValue = atts.getValue(NamespaceUri.NULL, "attributeFormDefault");
        if (attValue != null) {
            // Only these two literal values are accepted; anything else is reported and the stored
            // default stays null.
            if (!(attValue.equals("qualified") || attValue.equals("unqualified"))) {
                invalidAttributeValue("attributeFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            } else {
                setAttributeFormDefault(attValue);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "defaultAttributes");
        if (attValue != null) {
            try {
                // A resolution failure is reported without stopping the remaining attributes;
                // validate resolves the same text again with a different second argument.
                defaultAttributeGroup = getComponentName(attValue, 3);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "elementFormDefault");
        if (attValue != null) {
            if (!(attValue.equals("qualified") || attValue.equals("unqualified"))) {
                invalidAttributeValue("elementFormDefault", attValue, "Must be 'qualified' or 'unqualified'");
            } else {
                setElementFormDefault(attValue);
            }
        }

        attValue = atts.getValue(NamespaceUri.NULL, "blockDefault");
        if (attValue != null) {
            // parseFinalOrBlock turns the token list into the int stored as the block default;
            // finalDefault below uses the same helper with another third argument.
            int v = parseFinalOrBlock("blockDefault", attValue, 19);
            setBlockDefault(v);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "finalDefault");
        if (attValue != null) {
            int v = parseFinalOrBlock("finalDefault", attValue, 15);
            setFinalDefault(v);
        }

        attValue = atts.getValue(NamespaceUri.NULL, "xpathDefaultNamespace");
        if (attValue != null) {
            // Stored as given; validate rejects any value other than ##local under XSD 1.0.
            xpathDefaultNamespace = attValue;
        }

    }


    /**
     * Ask whether a target namespace has been imported
     *
     * @param uri the namespace in question (NamespaceUri.NULL represents the non-namespace)
     * @return true if the namespace has been imported, or if implicit schema imports are enabled
     */

    public boolean isImportedNamespace(NamespaceUri uri) {
        // The cache is built on the first call, but when implicit imports are enabled the method
        // returns true before building it, so the property is read again on each call.
        if (importedNamespaces == null) {
            if (getConfiguration().getBooleanProperty(Feature.IMPLICIT_SCHEMA_IMPORTS)) {
                return true;
            }
            importedNamespaces = new HashSet<>(10);
            // Only direct XSDImport children count, so the children must already exist on the
            // first call; imports added afterwards would not enter the cache.
            for (NodeInfo child : children()) {
                if (child instanceof XSDImport) {
                    NamespaceUri targetNamespace = ((XSDImport) child).getTargetNamespace();
                    importedNamespaces.add(targetNamespace);
                }
            }
        }
        // With one import of urn:b, asking for urn:b gives true and asking for NamespaceUri.NULL
        // gives false.
        return importedNamespaces.contains(uri);
    }

    @Override
    public void validate(SchemaCompiler compiler) throws SchemaException {

        // XSD10 denotes XSD 1.0
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            // Under XSD 1.0 each of the two XSD 1.1 root attributes is reported, but validation
            // goes on to the content model check.
            if (!xpathDefaultNamespace.equals("##local")) {
                error("The xpathDefaultNamespace attribute requires XSD 1.1 to be enabled");
            }
            if (defaultAttributeGroup != null) {
                error("The defaultAttributes attribute requires XSD 1.1 to be enabled");
            }
        }

        // Empty schema documents are allowed

        checkContentModel(stateTerms, stateTargets, false);

        // Runs only when the resolution in prepareAttributes succeeded; it reads the attribute
        // text again and replaces the stored name with the new result.
        if (defaultAttributeGroup != null) {
            String attValue = getAttributeValue(NamespaceUri.NULL, "defaultAttributes");
            try {
                defaultAttributeGroup = getComponentName(attValue, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
    }

    /**
     * Validate the children, handling any xs:defaultOpenContent child before all the others.
     */

    @Override
    protected void validateChildren(SchemaCompiler compiler) throws SchemaException {
        // Any defaultOpenContent child is validated before the rest so that whatever it sets up
        // exists when its siblings are validated; the second loop excludes it so it is not
        // validated twice.
        for (NodeInfo child : children(NodeSelector.of(c -> c instanceof XSDDefaultOpenContent))) {
            ((SchemaElement) child).validateSubtree(compiler);
        }
        for (NodeInfo child : children()) {
            if (child instanceof SchemaElement && !(child instanceof XSDDefaultOpenContent)) {
                ((SchemaElement) child).validateSubtree(compiler);
            }
        }
    }

    // Content model state tables; the terms are fingerprints of xs:* element names
    private final static int[] state0terms = new int[]{613, 597, 589, 621, 578, 585, 588, 598, 611, 591, 584, 596, 615};
    /**
     * Transition tables for checkContentModel: entry i of a terms array is a child fingerprint and
     * entry i of the matching targets array is the next state. States 0 and 2 hold the same
     * transitions, as do 1 and 4, and 3 and 5; in states 1, 3, 4 and 5 the last term leads to 4 or
     * 5 and every other term back to 1.
     */
    private final static int[] state0targets = new int[]{2, 2, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 2};
    private final static int[] state1terms = new int[]{591, 596, 621, 588, 611, 585, 584, 578};
    private final static int[] state1targets = new int[]{1, 1, 1, 1, 1, 1, 1, 4};
    private final static int[] state2terms = new int[]{613, 597, 589, 621, 578, 585, 588, 598, 611, 591, 584, 596, 615};
    private final static int[] state2targets = new int[]{2, 2, 3, 1, 2, 1, 1, 2, 1, 1, 1, 1, 2};
    private final static int[] state3terms = new int[]{591, 596, 621, 588, 611, 585, 584, 578};
    private final static int[] state3targets = new int[]{1, 1, 1, 1, 1, 1, 1, 5};
    private final static int[] state4terms = new int[]{591, 596, 621, 588, 611, 585, 584, 578};
    private final static int[] state4targets = new int[]{1, 1, 1, 1, 1, 1, 1, 4};
    private final static int[] state5terms = new int[]{591, 596, 621, 588, 611, 585, 584, 578};
    private final static int[] state5targets = new int[]{1, 1, 1, 1, 1, 1, 1, 5};
    private final static int[][] stateTerms = new int[][]{state0terms, state1terms, state2terms, state3terms, state4terms, state5terms};
    private final static int[][] stateTargets = new int[][]{state0targets, state1targets, state2targets, state3targets, state4targets, state5targets};

    @Override
    protected boolean isFinalState(int state) {
        // Every state is accepting, so the children may end after any accepted sequence, including
        // none at all, which lets an empty schema document pass.
        return (state == 0 || state == 1 || state == 2 || state == 3 || state == 4 || state == 5);
    }

    @Override
    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // Children are handled in document order by fingerprint; any child whose fingerprint has
        // no case falls to default and is ignored.
        for (NodeInfo child : children()) {
            int childfp = child.getFingerprint();
            switch (childfp) {
                case 584: { // xs:attribute
                    AttributeDecl att = ((XSDAttribute) child).getAttributeDeclaration();
                    // A null declaration means nothing was built for this child, so it is skipped.
                    if (att == null) {
                        break;
                    }

                    // A name already present is reported, and the declaration is still added
                    // afterwards.
                    if (schema.getAttributeDecl(att.getComponentName()) != null) {
                        duplicate("attribute declaration",
                                att.getDisplayName());
                    }

                    schema.addAttributeDecl(att);

                    break;
                }

                case 585: { // xs:attributeGroup
                    AttributeGroupDecl ag = ((XSDAttributeGroup) child).getAttributeGroupDecl();
                    if (ag == null) {
                        break;
                    }

                    // A name already present is reported and the attribute group is not added.
                    if (schema.getAttributeGroup(ag.getAttributeGroupName()) != null) {
                        duplicate("attribute group",
                                ag.getDisplayName());
                    } else {
                        schema.addAttributeGroup(ag);
                    }

                    break;
                }
                case 588: { // xs:complexType
                    UserComplexType complexType = ((XSDComplexType) child).getComplexType();
                    int fpt = complexType.getFingerprint();
                    // A duplicate is reported only when a type of that name exists and the
                    // fingerprint exceeds 1023; otherwise addType is called even if the name is
                    // already present.
                    if (schema.getSchemaType(complexType.getTypeName()) != null && fpt > 1023) {
                        duplicate("complex type",
                                complexType.getName());
                    } else {
                        schema.addType(complexType);
                    }
                    break;
                }

                case 591: { // xs:element
                    ElementDecl element = ((XSDElement) child).getElementDeclaration();
                    String elname = element.getName();
                    // A name already present is reported, and the element declaration is still
                    // added afterwards.
                    if (schema.getElementDecl(element.getComponentName()) != null) {
                        duplicate("element declaration",
                                elname);
                    }
                    schema.addElementDecl(element);
                    break;
                }
                case 596: { // xs:group
                    ModelGroupDefinition group = ((XSDGroup) child).getGroupDeclaration();
                    String groupName = group.getName();
                    // A group without a name is skipped entirely.
                    if (groupName == null) {
                        break;
                    }

                    if (schema.getGroup(group.getModelGroupName()) != null) {
                        duplicate("group",
                                groupName);
                    } else {
                        schema.addGroup(group);
                    }

                    break;
                }
                case 597: { // xs:import
                    PreparedSchema importedSchema = ((XSDImport) child).getImportedSchema();
                    if (importedSchema != null) {
                        // Copies the imported components into this schema; a nonzero compiler
                        // error count afterwards is reported on the import element.
                        importedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDImport) child).error("The imported schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                case 598: { // xs:include
                    PreparedSchema includedSchema = ((XSDInclude) child).getIncludedSchema();
                    if (includedSchema != null) {
                        // If the compiler already has errors, the included components are not
                        // copied and the include element reports it.
                        if (compiler.getErrorCount() > 0) {
                            ((XSDInclude) child).error("Errors were found in the included schema document");

                        } else {
                            includedSchema.copyTo(schema, compiler);
                            if (compiler.getErrorCount() > 0) {
                                ((XSDInclude) child).error("The included schema document resulted in conflicting components");
                            }
                        }
                    }
                    break;
                }
                case 611: { // xs:notation
                    Notation n = ((XSDNotation) child).getNotation();
                    if (schema.getNotation(n.getNotationName()) != null) {
                        duplicate("notation",
                                n.getNotationName().getDisplayName());
                    } else {
                        schema.addNotation(n);
                    }
                    break;
                }

                case 615: { // xs:redefine
                    PreparedSchema redefinedSchema = ((XSDRedefine) child).getRedefinedSchema();
                    if (redefinedSchema != null) {
                        // Copies the redefined components into this schema; a nonzero compiler
                        // error count afterwards is reported on the redefine element.
                        redefinedSchema.copyTo(schema, compiler);
                        if (compiler.getErrorCount() > 0) {
                            ((XSDRedefine) child).error("The redefined schema document resulted in conflicting components");
                        }
                    }
                    break;
                }
                case 621: { // xs:simpleType
                    SimpleTypeDefinition typeDef;
                    try {
                        typeDef = ((XSDSimpleType) child).getSimpleTypeDefinition();
                    } catch (SchemaException e) {
                        error(e.getMessage());
                        // Returning ends postValidate, so children after this one are never added
                        // to the schema.
                        return; // if schema-for-schemas fails, we can't recover
                    }
                    int fingerprint = typeDef.getFingerprint();
                    // Same rule as for complex types: a duplicate is reported only for a
                    // fingerprint above 1023.
                    if (schema.getSchemaType(typeDef.getTypeName()) != null && fingerprint > 1023) {
                        duplicate("simple type",
                                typeDef.getDisplayName());
                    } else {

                        schema.addType(typeDef);
                    }
                    break;
                }

                default:
                    break;
            }
        }
    }

    /**
     * Get the (explicit or implied) target namespace of this schema document
     */

    public NamespaceUri getTargetNamespace() {
        // Used when prepareAttributes has not set the field; a missing attribute gives
        // NamespaceUri.NULL, and no chameleon inheritance happens on this path.
        if (targetNamespace == null) {
            String tn = getAttributeValue(NamespaceUri.NULL, "targetNamespace");
            targetNamespace = tn == null ? NamespaceUri.NULL : NamespaceUri.of(tn);
        }
        return targetNamespace;
    }


    public String getAttributeFormDefault() {
        return this.attributeFormDefault;
    }

    public int getBlockDefault() {
        return this.blockDefault;
    }

    public String getElementFormDefault() {
        return this.elementFormDefault;
    }

    public int getFinalDefault() {
        return this.finalDefault;
    }

    public Wildcard getDefaultOpenContentWildcard() {
        return this.openContentWildcard;
    }

    public String getDefaultOpenContentMode() {
        return this.openContentMode;
    }

    public boolean defaultOpenContentAppliesToEmpty() {
        return this.openContentAppliesToEmpty;
    }


    public void setAttributeFormDefault(String attributeFormDefault) {
        this.attributeFormDefault = attributeFormDefault;
    }

    public void setBlockDefault(int value) {
        this.blockDefault = value;
    }

    public void setElementFormDefault(String elementFormDefault) {
        this.elementFormDefault = elementFormDefault;
    }

    public void setFinalDefault(int value) {
        this.finalDefault = value;
    }

    /**
     * Stores all three open-content settings together, read back through the three getters above.
     */
    public void setDefaultOpenContent(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        openContentMode = mode;
        openContentAppliesToEmpty = appliesToEmpty;
    }

    /**
     * Get the XPath default namespace. This will be one of the special strings
     * ##local, ##targetNamespace, or ##defaultNamespace, or a namespace URI
     */

    public String getXPathDefaultNamespace() {
        return xpathDefaultNamespace;
    }

    public AttributeGroupReference getDefaultAttributeGroupReference() {
        // Built once from defaultAttributeGroup and cached; null when no defaultAttributes was
        // given or its first resolution failed, and a call made before validate caches the name
        // from prepareAttributes.
        if (defaultAttributeGroupReference != null) {
            return defaultAttributeGroupReference;
        }
        if (defaultAttributeGroup == null){
            return null;
        }
        defaultAttributeGroupReference =
                new AttributeGroupReference((EnterpriseConfiguration) getConfiguration(),
                        defaultAttributeGroup);

        return defaultAttributeGroupReference;
    }


    /**
     * Get the number of errors reported
     * @return the number of errors
     */
    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Increment the error count
     */

    public void incrementErrorCount() {
        errorCount++;
    }

    public void addGlobalParam(GlobalParam param) throws SchemaException {
        // put replaces any earlier parameter of the same name, so after the error is reported the
        // later declaration is the one getGlobalParam returns.
        GlobalParam prev = params.put(param.getVariableQName(), param);
        if (prev != null) {
            error("Duplicate declaration of parameter " + param.getVariableQName().getEQName());
        }
    }

    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    public Collection<GlobalParam> getGlobalParams() {
        // A view of the map's values, so later calls to addGlobalParam show up in it.
        return params.values();
    }
}
