/*
 * Writes the whole compiled schema held by the configuration as an XML document of scm-namespace
 * elements. Events pass through a ComplexContentOutputter, then a CheckSumFilter and a
 * NamespaceReducer, to the given receiver. serialize() walks the top-level types, declarations,
 * groups and notations, and each component writes itself back through startElement, emitAttribute,
 * endElement, getId and getTypeLink. Components that are only referenced get an ID and are queued,
 * then written after the top-level pass. An identity set keeps any component from being written
 * twice, and the inStartTag flag records whether attributes may still be added to the current
 * element.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;

import java.util.IdentityHashMap;
import java.util.LinkedList;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CheckSumFilter;
import net.sf.saxon.event.ComplexContentOutputter;
import net.sf.saxon.event.NamespaceReducer;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.Feature;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NoNamespaceName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.str.BMPString;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.QualifiedNameValue;

public class SchemaModelSerializer {

    private final EnterpriseConfiguration config;
    /**
     * Head of the event chain below cco; serialize() reads its checksum and digest once the root
     * element has closed.
     */
    private final Receiver receiver;
    private final ComplexContentOutputter cco;
    /**
     * Components that were given an ID as a reference but not yet written; serialize() drains them
     * first-in first-out, and writing one may append more.
     */
    private final LinkedList<SchemaComponent> pendingComponents = new LinkedList<SchemaComponent>();
    /**
     * Keyed by identity, so two distinct but equal components still get separate IDs such as C0
     * and C1.
     */
    private final IdentityHashMap<SchemaComponent, String> componentToIdMap = new IdentityHashMap<SchemaComponent, String>(200);
    /**
     * Used as an identity set: the value is always the empty string and only presence matters.
     */
    private final IdentityHashMap<SerializableSchemaComponent, String> serializedComponents = new IdentityHashMap<SerializableSchemaComponent, String>(200);
    private int nextComponent = 0;
    private NamespaceMap namespaceMap = NamespaceMap.emptyMap();
    /**
     * True from startElement until a child element starts or the element ends; attributes are only
     * accepted while it is true.
     */
    private boolean inStartTag = false;

    /**
     * The cast requires an EnterpriseConfiguration, and the chain is built so that events flow
     * cco, checksum filter, namespace reducer, out.
     */
    public SchemaModelSerializer(Configuration config, Receiver out) {
        config.checkLicensedFeature(1, "schema processing", -1);
        this.config = (EnterpriseConfiguration)config;
        NamespaceReducer reducer = new NamespaceReducer(out);
        receiver = new CheckSumFilter(reducer);
        cco = new ComplexContentOutputter(receiver);
    }

    public void serialize() throws XPathException {
        cco.open();
        cco.startDocument(0);
        startElement("schema");
        // Because this is a timestamp, two runs over the same schema give different output.
        emitAttribute("generatedAt", DateTimeValue.getCurrentDateTime(null).getStringValue());
        emitAttribute("xsdVersion", config.getConfigurationProperty(Feature.XSD_VERSION));
        // The dmk attribute is written only when the configuration returns a value for that
        // licence feature.
        String dmk = config.getLicenseFeature("DMK");
        if (dmk != null) {
            emitAttribute("dmk", dmk);
        }

        PreparedSchema schema = config.getSuperSchema();
        // A SimpleTypeDefinition is swapped for its working type before the check, and types that
        // do not implement SerializableSchemaComponent are skipped.
        for (SchemaType type : schema.getAllTypes()) {
            SchemaType sType = type;
            if (sType instanceof SimpleTypeDefinition) {
                sType = ((SimpleTypeDefinition) type).getWorkingType();
            }
            if (sType instanceof SerializableSchemaComponent) {
                serializeComponent((SerializableSchemaComponent) sType);
            }
        }
        for (ElementDecl decl : schema.getElementDeclarations()) {
            serializeComponent(decl);
        }
        for (AttributeDecl decl : schema.getAttributeDeclarations()) {
            serializeComponent(decl);
        }
        for (ModelGroupDefinition decl : schema.getAllModelGroups()) {
            serializeComponent(decl);
        }
        for (AttributeGroupDecl group : schema.getAllAttributeGroups()) {
            serializeComponent(group);
        }
        for (Notation notation : schema.getAllNotations()) {
            serializeComponent(notation);
        }

        // The head is only peeked and is removed after it is written; getId calls made while
        // writing it append to the tail, so the loop runs until no new references appear.
        while (!pendingComponents.isEmpty()) {
            SerializableSchemaComponent component = (SerializableSchemaComponent) pendingComponents.getFirst();
            serializeComponent(component);
            pendingComponents.removeFirst();
        }

        endElement();
        if (receiver instanceof CheckSumFilter) {
            // The checksum is written in hex, so a checksum of 255 becomes the data "ff".
            int c = ((CheckSumFilter) receiver).getChecksum();
            cco.processingInstruction("Σ",
                    BMPString.of(Integer.toHexString(c)),
                    Loc.NONE,
                    0);
            String digest = ((CheckSumFilter) receiver).getDigest();
            cco.processingInstruction("Σ2",
                    BMPString.of(digest),
                    Loc.NONE,
                    0);
        }
        cco.endDocument();
        cco.close();
    }

    /**
     * If the parent's start tag is still open, the empty prefix is bound to no namespace on it and
     * its content begins; the new element then stays open for attributes.
     */
    public void startElement(String elementName) throws XPathException {
        if (inStartTag) {
            cco.namespace("", NamespaceUri.NULL, 0);
            cco.startContent();
        }
        inStartTag = true;
        NodeName nc = new FingerprintedQName("scm", NamespaceUri.SCM, elementName);
        cco.startElement(nc, Untyped.getInstance(), Loc.NONE, 0);
    }

    /**
     * If the element is still in its start tag, that tag is closed first. The end event then goes
     * through cco, like the start event.
     */
    public void endElement() throws XPathException {
        // Clearing the flag keeps a following startElement from trying to close this tag a second
        // time.
        if (inStartTag) {
            cco.startContent();
            inStartTag = false;
        }
        cco.endElement();
    }

    /**
     * The resolver is flattened into a NamespaceMap and written as one nsContext attribute, so an
     * element start tag must still be open.
     */
    public void emitNamespaceContext(NamespaceResolver resolver) throws XPathException {
        NamespaceMap namespaces = NamespaceMap.fromNamespaceResolver(resolver);
        String nsDisplay = ExpressionPresenter.getNamespacesAsString(namespaces, false);
        emitAttribute("nsContext", nsDisplay);
    }

    public void declareNamespace(String prefix, NamespaceUri uri) throws XPathException {
        cco.namespace(prefix, uri, 0);
    }

    /**
     * Throws IllegalStateException once the element's content has begun; "xml:base" maps to the
     * XML namespace, every other name is unqualified, and every value is typed as untypedAtomic.
     */
    public void emitAttribute(String attributeName, String value) throws XPathException {
        if (!inStartTag) {
            throw new IllegalStateException("Attribute emitted when not in start tag");
        }
        NodeName nc;
        if (attributeName.equals("xml:base")) {
            nc = XML_BASE;
        } else {
            nc = new NoNamespaceName(attributeName);
        }
        cco.attribute(nc,
                BuiltInAtomicType.UNTYPED_ATOMIC,
                value,
                Loc.NONE,
                0);
    }

    private final static FingerprintedQName XML_BASE =
            new FingerprintedQName("xml", NamespaceUri.XML, "base", 385);

    /**
     * Marks a component as written, so later serializeComponent calls for it, top-level or queued,
     * do nothing.
     */
    public void setIsSerialized(SerializableSchemaComponent component) {
        serializedComponents.put(component, "");
    }

    /**
     * Returns the existing ID, or allocates the next one, so the first call gives "C0". With
     * forSelf false the component is also queued so it gets written later; rejected kinds throw.
     */
    public String getId(SchemaComponent component, boolean forSelf) {
        if (component instanceof SimpleTypeDefinition) {
            throw new IllegalStateException("Unresolved SimpleTypeDefinition found");
        } else if (component instanceof AttributeUse) {
            throw new IllegalStateException("AttributeUse has no ID");
        } else if (component instanceof SerializableSchemaComponent) {
            String existing = componentToIdMap.get(component);
            if (existing != null) {
                return existing;
            } else {
                String id = "C" + nextComponent++;
                componentToIdMap.put(component, id);
                if (!forSelf) {
                    pendingComponents.add(component);
                }
                return id;
            }
        } else {
            throw new UnsupportedOperationException(component.getClass().getName());
        }
    }

    /**
     * The marker is added only after serialize returns; references made during that call go
     * through getId, which reuses the ID rather than recursing.
     */
    private void serializeComponent(SerializableSchemaComponent component) throws XPathException {
        if (serializedComponents.get(component) == null) {
            component.serialize(this);
            serializedComponents.put(component, "");
        }
    }

    /**
     * Writes one item element per atom, so two integers give two items with type "#" plus the
     * primitive type's name; an empty sequence writes nothing.
     */
    public void emitTypedValue(AtomicSequence value) throws XPathException {
        for (AtomicValue atom : value) {
            startElement("item");
            AtomicType type = atom.getPrimitiveType();
            emitAttribute("type", "#" + type.getName());
            emitAttribute("value", atom.getUnicodeStringValue().toString());
            if (atom instanceof QualifiedNameValue) {
                emitAttribute("namespace", ((QualifiedNameValue)atom).getNamespaceURI().toString());
            }
            endElement();
        }
    }

    /**
     * User-defined types are linked by ID and queued for output; any other type is written as "#"
     * plus its name and is not serialized.
     */
    public String getTypeLink(SchemaType type) {
        if (type instanceof UserSimpleType || type instanceof UserComplexType) {
            return getId(type, false);
        } else {
            return "#" + type.getName();
        }
    }


}
