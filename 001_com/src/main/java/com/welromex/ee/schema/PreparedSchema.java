package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.instruct.GlobalParam;
import net.sf.saxon.om.Action;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NotationSet;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntIterator;

/**
 * A PreparedSchema is a schema document after it has been parsed. It is a container for the top level
 * components part of the Prepared Schema Component model. This includes element declarations, attribute
 * declarations, model group definitions, attribute group definitions, complex and simple type definitions.
 */

public class PreparedSchema implements NotationSet {

    /**
     * Container for all elements, attribute decls etc whose target namespace is UNKNOWN
     */
    public final static int NAMESPACE_UNKNOWN = 1;
    /**
     * Container for all elements, attribute decls etc whose target namespace has been seen (top-level definition) but the definitions aren't complete yet
     * Usually an included, only document
     */
    public final static int NAMESPACE_UNDER_CONSTRUCTION = 2;

    /**
     * Container for all elements, attribute decls etc whose target namespace is KNOWN and the parsing is done, but the namespace is not yet sealed.
     * (Or if the namespace is the XSD namespace, where the definitions are being incrementally added later)
     * Normal during the time schema documents as loaded
     */
    public final static int NAMESPACE_KNOWN = 3;

    /**
     * Container for all elements, attribute decls etc whose target namespace is sealed, no more definitions can be added to it.
     * The namespace needs to go through this stage to be recognized as a valid namespace for import into another PreparedSchema
     */

    public final static int NAMESPACE_SEALED = 4;

    private EnterpriseConfiguration config;

    /**
     * Each named component has an associated target namespace, which may be null (represented as
     * the empty string). The set of target namespaces is the set of namespaces containing the components
     * in this PreparedSchema.
     */

    private final Set<NamespaceUri> targetNamespaces = new HashSet<NamespaceUri>();

    /**
     * Map containing the global attribute declarations in a namespace, identified by the expanded name
     * of the declaration (Note: with schema to schema import, the attribute could have a different
     * local name, so a Map is more appropriate than a Set)
     */

    private Map<StructuredQName, AttributeDecl> attributesByName = null;
    private IntHashMap<AttributeDecl> attributesByFingerprint = null;

    /**
     * Map containing the global attribute groups in a namespace that have been included into the
     * schema, identified by the expanded name of the group itself
     */

    private Map<StructuredQName, AttributeGroupDecl> attributeGroups = null;

    /**
     * Map containing the global model groups in a namespace that have been included into the
     * schema, identified by the expanded name of the group itself
     */

    private Map<StructuredQName, ModelGroupDefinition> groups = null;

    /**
     * The global simple and complex types that are part of this schema
     */

    private Map<StructuredQName, SchemaType> typesByName = null;
    private Map<StructuredQName, SchemaType> anonymousTypesByName = null;

    /**
     * The global element declarations
     */

    private Map<StructuredQName, ElementDecl> elementsByName = null;
    private IntHashMap<ElementDecl> elementsByFingerprint = null;

    /**
     * The global identity constraints. These are included in the scope of an element declaration,
     * but they are global in the sense that they have a name, and keyref points to the corresponding key
     */

    private Map<StructuredQName, IdentityConstraint> identityConstraints;

    /**
     * The global notations
     */

    private Map<StructuredQName, Notation> notations;


    /**
     * The namepool for identity of the atomic type, etc, objects within this ExecutionPlan
     */

    private NamePool namePool;

    /**
     * list of user-defined components. This is used only for the first fragment
     * of the prepared schema, which contains the user components accumulated during
     * schema compilation. For subsequent stages in the compilation the PreparedSchema is empty.
     */

    private transient List<UserSchemaComponent> components;

    /**
     * Global variable declarations, only present when there are saxon:param declarations
     */

    private HashMap<StructuredQName, GlobalParam> params;


    /**
     * Map used to identify all the extensions of the built-in types
     */

    private IntHashMap<Set<UserComplexType>> extensionsOfBuiltInTypes;


    /**
     * This stays -1 until a license id is set.
     */
    private int localLicenseId = -1;


    /**
     * Leaves every map null, so most methods here would fail until the fields are filled in.
     */
    protected PreparedSchema() {
    }

    public PreparedSchema(EnterpriseConfiguration config) {
        namePool = config.getNamePool();
        this.config = config;
        attributesByName = new HashMap<StructuredQName, AttributeDecl>(10);
        attributesByFingerprint = new IntHashMap<AttributeDecl>(10);

        attributeGroups = new HashMap<StructuredQName, AttributeGroupDecl>(20);
        groups = new HashMap<StructuredQName, ModelGroupDefinition>(20);
        typesByName = new HashMap<StructuredQName, SchemaType>(100);
        elementsByName = new HashMap<StructuredQName, ElementDecl>(100);
        elementsByFingerprint = new IntHashMap<ElementDecl>(100);

        anonymousTypesByName = new HashMap<StructuredQName, SchemaType>(100);
        params = new HashMap<StructuredQName, GlobalParam>(10);
    }


    public void setConfiguration(EnterpriseConfiguration config) {
        this.config = config;
    }

    public EnterpriseConfiguration getConfiguration() {
        return config;
    }


    /**
     * Set the license id used by this prepared schema.
     *
     * @param id The license id
     */

    public void setLocalLicenseId(int id) {
        localLicenseId = id;
    }


    /**
     * Get the license id used by this prepared schema.
     *
     * @return localLicenseId
     */

    public int getLocalLicenseId() {
        return localLicenseId;
    }

    /**
     * Add an object such as a group, type, element declaration, attribute declaration, etc to the
     * list of components of this schema.
     *
     * @param obj the schema structure to be added to the contents of this prepared schema. The object
     *            must be an element declaration, attribute declaration, model group definition,
     *            attribute group, type definition, notation or identity constraint.
     */

    public void addComponent(UserSchemaComponent obj) {
        // The list is created on first use and set back to null by validate().
        if (components == null) {
            components = new ArrayList<UserSchemaComponent>(20);
        }
        components.add(obj);
    }

    private void fixupComponentReferences(SchemaCompiler compiler)
            throws SchemaException {
        int errors = 0;
        if (components != null) {
            for (UserSchemaComponent component : components) {                
                try {
                    boolean b = component.fixup(compiler);
                    // A false return from fixup counts as an error only when dangling references
                    // are disallowed. A thrown SchemaException is reported and always counted.
                    if (!b && !compiler.isAllowDanglingReferences()) {
                        errors++;
                    }
                } catch (SchemaException err) {
                    errors++;
                    compiler.getErrorReporter().report(new XmlProcessingException(err));
                }
            }
            // All components are fixed up and every failure is reported before the single summary
            // exception is thrown.
            if (errors > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }


    /**
     * Is a namespace known to be in one of the built-in namespaces (xml:, fn:, xsi:)
     *
     * @param namespace the namespace name
     * @return true if we know the schema already (without needing to read it)
     **/

    private boolean isBuiltInNamespace(NamespaceUri namespace) {
        return namespace.equals(NamespaceUri.XML) ||
                namespace.equals(NamespaceUri.FN) ||
                namespace.equals(NamespaceUri.SCHEMA_INSTANCE);
    }


    /**
     * Get an attribute declaration by name.
     * <p/>
     * (used in XPath static analysis of the attribute() function)
     *
     * @param name the qualified name of the declaration to be found
     * @return the declaration, if found, otherwise null.
     */

    public AttributeDecl getAttributeDecl(StructuredQName name) {
        AttributeDecl decl = attributesByName.get(name);
        // Schemas for the XML, FN and XSI namespaces are loaded only when a lookup first misses.
        // The configuration is expected to add the declarations to this schema, so the map is read
        // again.
        if (decl == null && isBuiltInNamespace(name.getNamespaceUri())) {
            config.addSchemaForBuiltInNamespace(name.getNamespaceUri());
            decl = attributesByName.get(name);
        }
        return decl;
    }


    /**
     * Get an attribute declaration by fingerprint.
     *
     * @param fingerprint in the name pool
     * @return the declaration, if found, otherwise null.
     */

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return attributesByFingerprint.get(fingerprint);
    }


    /**
     * Get all declared attributes in this schema
     *
     * @return the global AttributeDecl objects in this schema
     */

    public Iterable<AttributeDecl> getAttributeDeclarations() {
        return attributesByName.values();
    }


    /**
     * Add an attribute declaration
     *
     * @param attribute The attribute declaration
     */

    public void addAttributeDecl(AttributeDecl attribute) {
        // The name map is always updated, but the fingerprint map, component list and namespaces
        // are touched only when a different object replaces the old one. Re-adding the same
        // declaration therefore does not list it twice.
        AttributeDecl oldDecl = attributesByName.put(attribute.getComponentName(), attribute);
        if (oldDecl != attribute) {
            attributesByFingerprint.put(attribute.getFingerprint(), attribute);
            addComponent(attribute);
            targetNamespaces.add(attribute.getTargetNamespace());
        }
    }


    /**
     * Get an attribute group by name
     *
     * @param name the qualified name of the group to be found
     * @return the attribute group, if found, otherwise null
     */

    public AttributeGroupDecl getAttributeGroup(StructuredQName name) {
        return attributeGroups.get(name);
    }

    /**
     * Get all attribute groups defined in this schema
     *
     * @return the global AttributeGroupDecl objects in this schema
     */

    public Iterable<AttributeGroupDecl> getAllAttributeGroups() {
        return attributeGroups.values();
    }


    /**
     * Add an attribute group (used internally for schema-to-schema import)
     *
     * @param attributeGroup the attributeGroupDeclaration
     */

    public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
        AttributeGroupDecl existing = attributeGroups.get(attributeGroup.getAttributeGroupName());
        // A same-named group replaces the existing one only when its redefinition level is equal
        // or higher. Types and elements require a strictly higher level.
        if (existing == null || existing.getRedefinitionLevel() <= attributeGroup.getRedefinitionLevel()) {
            attributeGroups.put(attributeGroup.getAttributeGroupName(), attributeGroup);
            if (existing != attributeGroup) {
                addComponent(attributeGroup);
                targetNamespaces.add(attributeGroup.getTargetNamespace());
            }
        }
    }


    /**
     * Get a model group definition by name
     *
     * @param name the expanded name of the group to be found
     * @return the model group component, if found, otherwise null
     */

    public ModelGroupDefinition getGroup(StructuredQName name) {
        return groups.get(name);
    }

    /**
     * Get all named model groups defined in this schema
     *
     * @return the global ModelGroupDefinition objects in this schema
     */

    public Iterable<ModelGroupDefinition> getAllModelGroups() {
        return groups.values();
    }


    /**
     * Add a model group definition (used internally for schema-to-schema import)
     *
     * @param group the model group definition to be added
     */

    public void addGroup(ModelGroupDefinition group) {
        ModelGroupDefinition existing = groups.get(group.getModelGroupName());
        if (existing == null || existing.getRedefinitionLevel() <= group.getRedefinitionLevel()) {
            groups.put(group.getModelGroupName(), group);
            if (existing != group) {
                addComponent(group);
                targetNamespaces.add(group.getTargetNamespace());
            }
        }
    }

    /**
     * Get a type definition by name.
     *
     * @param name the (qualified) name of the type definition to be found
     * @return the type definition, if found, otherwise null
     */

    public SchemaType getSchemaType(StructuredQName name) {
        // Names in the XSD namespace are answered from the built-in types first, without storing
        // them here. Only names unknown there fall through to the user map.
        if (name.hasURI(NamespaceUri.SCHEMA)) {
            // avoid fetching all the built-ins into this schema
            SchemaType type = BuiltInType.getSchemaTypeByLocalName(name.getLocalPart());
            if (type != null) {
                return type;
            }
        }
        return typesByName.get(name);
    }


    /**
     * Get a simple type definition by name.
     *
     * @param name the qualified name
     * @return the simple type definition, if found, otherwise null
     */

    public SimpleType getSimpleType(StructuredQName name) {
        SchemaType t = getSchemaType(name);
        if (t instanceof SimpleType) {
            return (SimpleType) t;
        } else {
            return null;
        }
    }


    /**
     * Get all types defined in this schema
     *
     * @return all SchemaType objects in this schema, both simple and complex
     */

    public Iterable<SchemaType> getAllTypes() {
        return typesByName.values();
    }


    /**
     * Add a type definition (used internally for schema-to-schema import)
     *
     * @param type the type definition to be added
     */

    public void addType(SchemaType type) {
        SchemaType existing = typesByName.get(type.getStructuredQName());
        // A type replaces an existing one only at a strictly higher redefinition level. On a tie
        // the first type added is kept.
        if (existing == null || existing.getRedefinitionLevel() < type.getRedefinitionLevel()) {
            typesByName.put(type.getStructuredQName(), type);
            // Built-in types passed in are stored for lookup but never listed as components, since
            // they are not UserSchemaComponents and need no fixup or validation.
            if (existing != type && type instanceof UserSchemaComponent) {
                addComponent((UserSchemaComponent)type);
                targetNamespaces.add(type.getTargetNamespace());
            }
        }
    }


    /**
     * Add an anonymous type definition to the map of type definitions
     *
     * @param type the type definition to be added
     */

    public void addAnonymousType(SchemaType type) {
        // Anonymous types are kept apart from named types, so getSchemaType and getAllTypes never
        // return them. Only getType falls back to this map.
        anonymousTypesByName.put(type.getStructuredQName(), type);
    }


    /**
     * Get a type (simple named or complex named/anonymous) by name.
     *
     * @param name the qualified name of the type definition to be found
     * @return the type definition, if found, otherwise null
     */

    public SchemaType getType(StructuredQName name) {
        SchemaType type = getSchemaType(name);
        if (type == null) {
            type = anonymousTypesByName.get(name);
        }
        return type;
    }

    /**
     * Register a derived type as an extension type of a built-in type
     *
     * @param fp the fingerprint of the built-in type
     * @param extension the user-defined complex type that extends the built-in type
     */

    public void registerExtensionOfBuiltInType(int fp, UserComplexType extension) {
        // This map is created only on the first registration. Schemas without such extensions
        // leave it null.
        if (extensionsOfBuiltInTypes == null) {
            extensionsOfBuiltInTypes = new IntHashMap<Set<UserComplexType>>(20);
        }

        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            set = new HashSet<UserComplexType>(4);
            extensionsOfBuiltInTypes.put(fp, set);
        }

        set.add(extension);
    }

    /**
     * Get the extensions of a built-in type
     *
     * @param fp The fingerprint of the built-in type
     * @return an empty set if there are none
     */

    public Set<UserComplexType> getExtensionsOfBuiltInType(int fp) {
        // Callers always receive a set and never null; the shared empty set must not be modified.
        if (extensionsOfBuiltInTypes == null) {
            return Collections.emptySet();
        }

        Set<UserComplexType> set = extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            return Collections.emptySet();
        }
        return set;

    }

    /**
     * Add an element declaration to the schema. This is used during schema to schema
     * import, to copy the element declarations from an imported schema to the importing schema.
     *
     * @param elementDecl an ElementDecl object to be added into this schema
     */

    public void addElementDecl(ElementDecl elementDecl) {
        ElementDecl existing = elementsByName.get(elementDecl.getComponentName());
        // An element is replaced only at a strictly higher redefinition level. The fingerprint map
        // is updated together with the name map so the two stay consistent.
        if (existing == null || existing.getRedefinitionLevel() < elementDecl.getRedefinitionLevel()) {
            // add it. Again, whether it overrides depends on later processing. We try to assume a valid
            // schema and not check too much - bad schema errors won't be detected.
            elementsByName.put(elementDecl.getComponentName(), elementDecl);
            elementsByFingerprint.put(elementDecl.getFingerprint(), elementDecl);
            if (existing != elementDecl) {
                addComponent(elementDecl);
                targetNamespaces.add(elementDecl.getTargetNamespace());
            }
        }
    }


    /**
     * Get an element declaration by name. For the built-in namespaces, the schema for the
     * namespace is loaded on demand if the declaration is not yet present.
     *
     * @param name the qualified name of the element declaration
     * @return the corresponding ElementDecl object for the element, or null if not found
     */

    public ElementDecl getElementDecl(StructuredQName name) {
        ElementDecl decl = elementsByName.get(name);
        if (decl == null && isBuiltInNamespace(name.getNamespaceUri())) {
            config.addSchemaForBuiltInNamespace(name.getNamespaceUri());
            decl = elementsByName.get(name);
        }
        return decl;
    }

    /**
     * Get an element declaration by fingerprint.
     *
     * @param fingerprint the fingerprint (in the name pool) of the required element declaration
     * @return the element declaration object, or null if not found
     */

    public ElementDecl getElementDecl(int fingerprint) {
        return elementsByFingerprint.get(fingerprint);
    }

    /**
     * Get all declared elements in this schema
     *
     * @return the global ElementDecl objects in this schema
     */

    public Iterable<ElementDecl> getElementDeclarations() {
        return elementsByName.values();
    }


    /**
     * Add a notation to the schema. (Used during schema to schema import).
     *
     * @param notation the notation to be added
     */

    public void addNotation(Notation notation) {
        if (notations == null) {
            notations = new HashMap<StructuredQName, Notation>(20);
        }
        // The notation and identity-constraint maps are created lazily. Their getters treat null
        // as empty.
        Notation oldNotation = notations.put(notation.getNotationName(), notation);
        if (oldNotation != notation) {
            addComponent(notation);
            targetNamespaces.add(notation.getTargetNamespace());
        }
    }

    /**
     * Get a notation by name
     *
     * @param notationName the name of the notation to be found
     * @return the notation if found, else null
     */

    public Notation getNotation(StructuredQName notationName) {
        if (notations == null) {
            return null;
        }
        return notations.get(notationName);
    }

    /**
     * Get all notations defined in this schema
     *
     * @return the Notation objects defined in this schema
     */

    public Iterable<Notation> getAllNotations() {
        if (notations == null) {
            return Collections.emptyList();
        }
        return notations.values();
    }


    /**
     * Add an identity constraint to the schema. (Used during schema to schema import).
     *
     * @param constraint the identity constraint to be added
     */

    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (identityConstraints == null) {
            identityConstraints = new HashMap<StructuredQName, IdentityConstraint>(20);
        }
        IdentityConstraint oldConstraint = identityConstraints.put(constraint.getConstraintName(), constraint);
        if (oldConstraint != constraint) {
            addComponent(constraint);
            targetNamespaces.add(constraint.getTargetNamespace());
        }
    }

    /**
     * Get an identity constraint by name. Used internally to resolve a keyref reference
     * to the corresponding key.
     *
     * @param name the name of the identity constraint (key/keyref/unique) to be found
     * @return null if not found, or if no identity constraint has this name
     */

    public IdentityConstraint getIdentityConstraint(StructuredQName name) {
        if (identityConstraints == null) {
            return null;
        }
        return identityConstraints.get(name);
    }

    /**
     * Get all the identity constraints in the schema component model
     *
     * @return a collection containing all the identity constraints
     *         (key, keyref, unique elements)
     */

    public Iterable<IdentityConstraint> getIdentityConstraints() {
        if (identityConstraints == null) {
            return Collections.emptyList();
        }
        return identityConstraints.values();
    }

    /**
     * Get the set of target namespaces represented in this schema
     *
     * @return the set of targetNamespaces.
     */

    public Set<NamespaceUri> getTargetNamespaces() {
        return targetNamespaces;
    }

    /**
     * Get the NamePool for this prepared schema.
     *
     * @return the NamePool
     */

    public NamePool getNamePool() {
        return namePool;
    }

    public void addGlobalParam(GlobalParam param) throws SchemaException {
        GlobalParam prev = params.put(param.getVariableQName(), param);
        // Re-adding the same param object is allowed; a different param with the same name is a
        // duplicate.
        if (prev != null && prev != param) {
            throw new SchemaException("Duplicate declaration of parameter " + param.getVariableQName().getEQName());
        }
    }

    public GlobalParam getGlobalParam(StructuredQName name) {
        return params.get(name);
    }

    public Collection<GlobalParam> getGlobalParams() {
        return params.values();
    }


    /**
     * Copy a schema definitions from this PreparedSchema object to another (used during schema-to-schema import)
     *
     * @param destination the PreparedSchema object to receive copies of all the declaration from this schema
     * @param compiler    The schema compiler
     * @throws net.sf.saxon.type.SchemaException for example if there are duplicate declarations
     */

    public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {

        // check for conflicts first, then copy, then run any fix-up actions collected during the check

        List<Action> fixupActions = new ArrayList<Action>();
        // All conflicts are checked against the destination before anything is copied. A schema
        // with duplicates therefore throws before the destination is changed.
        checkConsistency(destination, compiler, fixupActions);
        // Fix-up actions run only after the copy, so they can see the components that were just
        // added to the destination.
        copyWithoutChecking(destination);

        for (Action action : fixupActions) {
            try {
                action.doAction();
            } catch (XPathException e) {
                // A failing fix-up action is rethrown as a SchemaException, and the remaining
                // actions are skipped. By then the components have already been copied into the
                // destination.
                throw new SchemaException(e);
            }
        }
    }

    private void copyWithoutChecking(PreparedSchema destination) {
        for (StructuredQName name : typesByName.keySet()) {
            SchemaType type = typesByName.get(name);
            destination.addType(type);
        }
        for (SchemaType schemaType : anonymousTypesByName.values()) {
            UserDefinedType type = (UserDefinedType) schemaType;
            destination.addAnonymousType(type);
        }
        for (ElementDecl el : elementsByName.values()) {
            destination.addElementDecl(el);
        }
        for (AttributeDecl at : attributesByName.values()) {
            destination.addAttributeDecl(at);
        }
        for (ModelGroupDefinition mg : groups.values()) {
            destination.addGroup(mg);
        }
        for (AttributeGroupDecl ag : attributeGroups.values()) {
            destination.addAttributeGroup(ag);
        }
        if (notations != null) {
            for (Notation n : notations.values()) {
                destination.addNotation(n);
            }
        }
        if (identityConstraints != null) {
            for (IdentityConstraint ic : identityConstraints.values()) {
                destination.addIdentityConstraint(ic);
            }
        }
        // A hash set of the destination's existing components makes the membership test constant
        // time. The add methods above may already have appended many of these components, and this
        // step avoids appending them a second time.
        HashSet<UserSchemaComponent> destinationComponents = new HashSet<UserSchemaComponent>();
        if (destination.components != null) {
            destinationComponents.addAll(destination.components);
        }
        if (components != null) {
            for (UserSchemaComponent comp : components) {
                if (!destinationComponents.contains(comp)) {
                    destination.addComponent(comp);
                }
            }
        }
        if (extensionsOfBuiltInTypes != null) {
            IntIterator fingerprints = extensionsOfBuiltInTypes.keyIterator();
            while (fingerprints.hasNext()) {
                int fp = fingerprints.next();
                Set<UserComplexType> types = getExtensionsOfBuiltInType(fp);
                for (UserComplexType type : types) {
                    destination.registerExtensionOfBuiltInType(fp, type);
                }
            }
        }
        // checkConsistency has already rejected any param name present in the destination. A
        // SchemaException here is therefore unexpected, and it is surfaced as an
        // IllegalStateException rather than a schema error.
        for (GlobalParam param : params.values()) {
            try {
                destination.addGlobalParam(param);
            } catch (SchemaException err) {
                throw new IllegalStateException(err);
            }
        }
    }

    private void checkConsistency(
            PreparedSchema destination, 
            SchemaCompiler compiler,
            List<Action> fixupActions)
    throws SchemaException {

        boolean conflicts = false;
        for (StructuredQName name : typesByName.keySet()) {
            SchemaType type = typesByName.get(name);
            // Lookup goes through getSchemaType, so names in the XSD namespace resolve to built-in
            // types. A user type with such a name is then compared against the built-in type.
            SchemaType existing = destination.getSchemaType(name);
            if (existing != null) {
                // Same-named types at different redefinition levels are not a conflict; addType
                // later keeps the one with the higher level.
                if (type.getRedefinitionLevel() == existing.getRedefinitionLevel() &&
                        !type.isSameType(existing)) {
                    String loc = "";
                    if (existing instanceof SourceLocator) {
                        loc = existingLocation((SourceLocator)existing);
                    }
                    compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc,
                     type instanceof Location ? (Location) type : null);
                    conflicts = true;
                }
            }
        }

        for (SchemaType schemaType : anonymousTypesByName.values()) {
            UserDefinedType type = (UserDefinedType) schemaType;
            SchemaType existing = destination.getSchemaType(type.getTypeName());
            if (existing != null) {
                if (!type.isSameType(existing)) {
                    String loc = "";
                    if (existing instanceof SourceLocator) {
                        loc = existingLocation((SourceLocator)existing);
                    }
                    compiler.error("Duplicate type " + Err.wrap(type.getName()) + loc, type);
                    conflicts = true;
                }
            }
        }

        for (ElementDecl decl : elementsByName.values()) {
            ElementDecl existing = destination.getElementDecl(decl.getComponentName());
            if (existing != null) {
                if (!existing.isSameDeclaration(decl)) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) + loc , decl);
                    conflicts = true;
                }
            }
        }

        for (AttributeDecl decl : attributesByName.values()) {
            AttributeDecl existing = destination.getAttributeDecl(decl.getComponentName());
            if (existing != null) {
                if (!existing.isSameDeclaration(decl)) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
                    conflicts = true;
                }
            }
        }

        for (ModelGroupDefinition decl : groups.values()) {
            ModelGroupDefinition existing = destination.getGroup(decl.getModelGroupName());
            // Groups and attribute groups conflict only at equal redefinition levels. A redefined
            // group legitimately shares its name with the original.
            if (existing != null && existing.getRedefinitionLevel() == decl.getRedefinitionLevel()) {
                if (!existing.isSameGroup(decl)) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate group declaration " + Err.wrap(decl.getName()) + loc, decl);
                    conflicts = true;
                }
            }
        }

        for (AttributeGroupDecl decl : attributeGroups.values()) {
            AttributeGroupDecl existing = destination.getAttributeGroup(decl.getAttributeGroupName());
            if (existing != null && existing.getRedefinitionLevel() == decl.getRedefinitionLevel()) {
                if (!existing.isSameDeclaration(decl)) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate attribute group declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
                    conflicts = true;
                }
            }
        }

        if (notations != null) {
            for (Notation decl : notations.values()) {
                Notation existing = destination.getNotation(decl.getNotationName());
                if (existing != null) {
                    // An identical notation object is skipped before the deeper comparison; a
                    // notation with the same declaration content is also accepted.
                    if (existing != decl) {
                        if (!decl.isSameDeclaration(existing)) {
                            String loc = existingLocation(existing);
                            compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) + loc, decl);
                            conflicts = true;
                        }
                    }
                }
            }
        }

        if (identityConstraints != null) {
            for (IdentityConstraint decl : identityConstraints.values()) {
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getConstraintName());
                if (existing != null) {
                    if (!existing.isSameDeclaration(decl)) {
                        String loc = existingLocation(existing);
                        compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) + loc, decl);
                        conflicts = true;
                    }
                }
            }
        }

        // Any param name already present in the destination is an error, even if it is the same
        // GlobalParam object. This differs from addGlobalParam, which tolerates re-adding the
        // identical object.
        for (GlobalParam param : params.values()) {
            if (destination.getGlobalParam(param.getVariableQName()) != null) {
                compiler.error("Duplicate saxon:param declaration " + param.getVariableQName().getEQName(), param);
                conflicts = true;
            }
        }

        if (conflicts) {
            throw new SchemaException("Duplicated components found in schema");
        }
    }


    private String existingLocation(SourceLocator existing) {
        // A line number below 1 means no source location is recorded, so the message cannot name a
        // line and file.
        if (existing.getLineNumber() < 1) {
            return " - previously defined in imported component";
        }
        return " - previously defined on line " + existing.getLineNumber() + " of " + existing.getSystemId();
    }

    /**
     * Fix up the references between components, validate the components, and if they are valid,
     * add this schema to the configuration
     *
     * @param compiler The compiler to be used
     * @return true for success otherwise false
     * @throws SchemaException if failure occurs
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        boolean result = true;
        // First fixup all the references to components
        fixupComponentReferences(compiler);
        for (ElementDecl elementDecl : elementsByName.values()) {
            elementDecl.fixupSubstitutionGroup(compiler);
        }
        // Then validate all components

        if (components != null) {
            for (UserSchemaComponent s : components) {
                // The result keeps accumulating false after the first failure, but every component
                // is still validated so that all errors get reported.
                result &= s.validate(compiler);
                if (result && s instanceof SimpleTypeDefinition) {
                    // Once a simple type definition validates, its working type replaces the entry
                    // held under the same name.
                    UserSimpleType st = ((SimpleTypeDefinition)s).getWorkingType();
                    typesByName.put(st.getTypeName(), st);
                    // If we're in the process of building the system schema, and this type is a system-defined type,
                    // and we're calling validate() twice (which can happen if there are saxon:schema-component elements
                    // in the source schema), then we need to preserve the promise that the system schema only contains
                    // the original types, not the types that derive from them.

                    PreparedSchema superSchema = compiler.getConfiguration().getSuperSchema();
                    // The super schema's entry is replaced only when it currently holds this very
                    // definition object, so the super schema never gains types it did not already
                    // have.
                    if (superSchema.getSchemaType(st.getTypeName()) == s) {
                        superSchema.typesByName.put(st.getTypeName(), st);
                    }
                }
            }
        }

        if (result) {
            compiler.typeCheckIdentityConstraints();
        }

        // The component list is cleared whether or not validation succeeded. A later call will not
        // revisit these components, and addComponent starts a new list.
        components = null;
        if (result) {
            // add this schema to the configuration. We now trust it enough to add to configuration so it can be used by other schemas.
            config.addSchema(this);
        }
        return result;
    }


    /**
     * Validate that a ComponentReference can be resolved to a target.
     *
     * @param ref      The reference to resolve.
     * @param compiler The compiler to be used.
     * @param fatal    true if an unresolved reference is always fatal, regardless of whether the compiler allows dangling references
     * @return the target of the reference if resolved else null if not resolved.
     * @throws SchemaException when a failure occurs.
     */

    public static SchemaComponent validateReference(
            ComponentReference ref,
            SchemaCompiler compiler,
            boolean fatal)
    throws SchemaException {
        // A reference already marked dangling is returned as it stands, possibly with a null
        // target, without retrying resolution or reporting again.
        if (ref.isDangling()) {
            return ref.getTarget();
        }
        ref.tryToResolve(compiler, fatal);
        if (ref.isResolved()) {
            return ref.getTarget();
        }
        String componentType = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());
        String reason = "has not been declared";
        // A name in the XSD namespace gets a separate reason, because such names cannot be
        // declared by a user schema.
        if (ref.getTargetComponentName().hasURI(NamespaceUri.SCHEMA)) {
            reason = "is not defined in the XML Schema namespace";
        }
        String message = "The " + componentType + ' ' +
                Err.wrap(ref.getTargetComponentName().getDisplayName()) +
                " is referenced, but " + reason;
        // The compiler decides whether this missing component is reported at all. When it
        // declines, null is returned silently.
        if (compiler.reportMissingComponent(componentType, ref.getTargetComponentName())) {
            // A fatal reference is an error even when dangling references are allowed. Otherwise
            // the missing component only draws warning SXSD1007, and the reference is not marked
            // dangling.
            if (fatal || !compiler.isAllowDanglingReferences()) {
                compiler.error(message,ref);
            } else {
                // We'll only get here if the compiler allows missing components. Return null without throwing an exception.
                // Note, we only report a warning; we don't mark the schema component as dangling.
                compiler.warning(message, "SXSD1007", ref);
            }
        }
        return null;
    }

    /**
     * Merge two schemas. The underlying components are not copied, it's simply a merger
     * of their respective HashMaps: a lightweight operation.
     *
     * @param ps1 the first schema document
     * @param ps2 the second schema document
     * @return a new schema document which contains the contents of the two input PreparedSchema
     *         objects
     * @throws net.sf.saxon.type.SchemaException
     *         if the two schemas define components with the same name
     */


    public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2) throws SchemaException {

        // Only schemas sharing one configuration can be merged, because the fingerprint maps are
        // keyed by that configuration's NamePool. Fingerprints from two pools would collide or
        // mismatch when combined.
        if (ps1.config != ps2.config) {
            throw new SchemaException("The two schemas to be merged must use the same EnterpriseConfiguration");
        }

        NamePool pool = ps1.config.getNamePool();

        // The constructor allocates fresh maps, but all except params and the component list are
        // replaced below. The params of ps1 and ps2 are not carried into the result.
        PreparedSchema result = new PreparedSchema(ps1.config);
        result.attributesByName = combine(ps1.attributesByName, ps2.attributesByName, "Attribute declaration");
        result.attributesByFingerprint = combine(ps1.attributesByFingerprint, ps2.attributesByFingerprint, pool, "Attribute declaration");
        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, "Attribute group");
        result.groups = combine(ps1.groups, ps2.groups, "Model group");
        result.typesByName = combine(ps1.typesByName, ps2.typesByName, "Type");
        result.anonymousTypesByName = combine(ps1.anonymousTypesByName, ps2.anonymousTypesByName, "Anonymous type");
        result.elementsByName = combine(ps1.elementsByName, ps2.elementsByName, "Element declaration");
        result.elementsByFingerprint = combine(ps1.elementsByFingerprint, ps2.elementsByFingerprint, pool, "Element declaration");
        result.notations = combine(ps1.notations, ps2.notations, "Notation");
        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, "Identity constraint");
        // The component list is kept only while compilation is in progress; validate() nulls it.
        // Both halves are concatenated so that a later validate() on the merged schema fixes up
        // and validates every pending component.
        if (ps1.components != null || ps2.components != null) {
            result.components = new ArrayList<UserSchemaComponent>((ps1.components == null ? 0 : ps1.components.size()) + (ps2.components == null ? 0 : ps2.components.size()));
            if (ps1.components != null) {
                result.components.addAll(ps1.components);
            }
            if (ps2.components != null) {
                result.components.addAll(ps2.components);
            }
        }
        result.targetNamespaces.addAll(ps1.targetNamespaces);
        result.targetNamespaces.addAll(ps2.targetNamespaces);

        return result;

    }

    private static <T extends SchemaComponent> Map<StructuredQName, T> combine(
            Map<StructuredQName, T> m1,
            Map<StructuredQName, T> m2,
            String kind) throws SchemaException {
        // A null map on either side returns the other map itself rather than a copy. The merged
        // schema and the source schema may then share, and jointly mutate, the same map instance.
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        // Keys of m1 come first and keys of m2 are then put over them. When both maps hold a
        // different object under the same name but the same identification string, the entry from
        // m2 ends up in the result.
        Map<StructuredQName, T> result = new HashMap<StructuredQName, T>(m1.size() + m2.size());
        for (StructuredQName k1 : m1.keySet()) {
            T v1 = m1.get(k1);
            T v2 = m2.get(k1);
            // A name present in both maps is a conflict only when the two entries are different
            // objects from different locations. The same object, or two objects identified
            // identically (for example the same line of the same document), is accepted.
            if (v2 != null && v2 != v1) {
                String loc1 = identify(v1);
                String loc2 = identify(v2);
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + " " + k1.getDisplayName() +
                            " is defined in more than one schema document (" + loc1 + ", " + loc2 + ")");
                }
            }
            result.put(k1, v1);
        }
        for (StructuredQName k2 : m2.keySet()) {
            result.put(k2, m2.get(k2));
        }
        return result;
    }

    /**
     * Identify a schema component. Usually, this will be the location of the declaration. In the case of
     * "holders" such as ExtensionAttributeTest, we don't hold a location; in this case we identify a type
     * by its name, and other objects by their class.
     *
     * @param component a component of a schema
     * @return a string identifying the component with sufficient accuracy for diagnostic purposes
     */

    private static String identify(SchemaComponent component) {
        // Located structures are identified by line and system id, so two distinct objects from
        // the same place compare equal here. Types without a location fall back to their EQName,
        // and anything else falls back to its class name.
        if (component instanceof SchemaStructure) {
            SchemaStructure ss = (SchemaStructure) component;
            return "line " + ss.getLineNumber() + " of " + ss.getSystemId();
        } else if (component instanceof SchemaType) {
            return ((SchemaType) component).getEQName();
        } else {
            return component.getClass().getName();
        }
    }

    private static <T extends SchemaStructure> IntHashMap<T> combine(
            IntHashMap<T> m1,
            IntHashMap<T> m2,
            NamePool pool,
            String kind) throws SchemaException {
        // A null map on either side returns the other map itself rather than a copy, so the result
        // may share it with the source schema.
        if (m1 == null) {
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        IntHashMap<T> result = new IntHashMap<T>(m1.size() + m2.size());
        IntIterator keys1 = m1.keyIterator();
        while (keys1.hasNext()) {
            // Conflict checking matches the name-keyed combine above. The message uses the
            // NamePool to turn the fingerprint back into an EQName.
            int k1 = keys1.next();
            T v1 = m1.get(k1);
            T v2 = m2.get(k1);
            if (v2 != null && v2 != v1) {
                String loc1 = identify(v1);
                String loc2 = identify(v2);
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + " " + pool.getEQName(k1) +
                            " is defined in more than one schema document (" + loc1 + ", " + loc2 + ")");
                }
            }
            result.put(k1, v1);
        }
        IntIterator keys2 = m2.keyIterator();
        while (keys2.hasNext()) {
            int k2 = keys2.next();
            result.put(k2, m2.get(k2));
        }
        return result;
    }

    /**
     * Determine if a notation is declared.
     *
     * @param uri The uri of the namespace, "" if none.
     * @param local The local name of the notation.
     * @return true if found, else false.
     */

    @Override
    public boolean isDeclaredNotation(NamespaceUri uri, String local) {
        // The prefix is empty because the StructuredQName is used only as a lookup key. This
        // relies on its equality ignoring the prefix.
        return notations != null && notations.get(new StructuredQName("", uri, local)) != null;
    }
}
