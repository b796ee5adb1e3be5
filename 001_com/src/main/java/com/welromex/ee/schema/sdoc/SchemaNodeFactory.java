package com.welromex.ee.schema.sdoc;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SingleNamespaceSchema;

import java.util.HashMap;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.linked.ElementImpl;
import net.sf.saxon.tree.linked.NodeFactory;
import net.sf.saxon.tree.linked.TextImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * SchemaNodeFactory is a NodeFactory that creates nodes of enhanced classes
 * such as SchemaElement
 */

public class SchemaNodeFactory implements NodeFactory {

    private final PipelineConfiguration pipe;
    private final SchemaCompiler compiler;
    private final EnterpriseConfiguration config;
    /**
     * There is one table per factory, so IDs are checked for uniqueness only among elements built
     * by this factory.
     */
    private final HashMap<String, SchemaElement> idTable = new HashMap<>(32);
    // Maps IDs to SchemaElements.
    // These IDs must be unique over all elements created by this factory
    private final SchemaElement referrer;

    /**
     * Create a SchemaNodeFactory
     * @param compiler the schema compiler
     * @param pipe the pipeline configuration
     * @param referrer the referring schema element
     */

    public SchemaNodeFactory(SchemaCompiler compiler,
                             PipelineConfiguration pipe,
                             SchemaElement referrer) {
        this.compiler = compiler;
        this.pipe = pipe;
        // The pipeline's configuration must be an EnterpriseConfiguration, or this cast throws
        // ClassCastException.
        config = (EnterpriseConfiguration)pipe.getConfiguration();
        this.referrer = referrer;
    }

    /**
     * Get the pipeline configuration
     *
     * @return the configuration.
     */
    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    /**
     * Get the SchemaCompiler.
     */

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Produces a SchemaElement of the specified name.
     *
     *
     * @return the node which was created.
     */

    @Override
    public ElementImpl makeElementNode(
            NodeInfo parent,
            NodeName elemName,
            SchemaType elemType,
            boolean isNilled,
            AttributeMap attlist,
            NamespaceMap namespaces,
            PipelineConfiguration pipe,
            Location locationId,
            int sequence) {
        String baseURI = null;
        int lineNumber = -1;
        int columnNumber = -1;
        baseURI = locationId.getSystemId();
        lineNumber = locationId.getLineNumber();
        columnNumber = locationId.getColumnNumber();

        // Elements are dispatched by name-pool fingerprint, so names match by namespace and local
        // name whatever the prefix. The pipe used here is the parameter, not the field.
        int f = elemName.obtainFingerprint(pipe.getConfiguration().getNamePool());
        // The parent fingerprint matters only for choosing which xs:restriction class to build.
        SchemaElement e = makeXSDElement(f, parent.getFingerprint());
        if (e instanceof XSDSchema) {
            // feature 1: schema processing
            config.checkLicensedFeature(1, "schema processing", -1);
        }
        e.setSchemaNodeFactory(this);
        e.setNamespaceMap(namespaces);
        e.initialise(elemName, elemType, attlist, parent, sequence);
        e.setLocation(baseURI, lineNumber, columnNumber);
        return e;
    }

    // The cases are name pool fingerprints of the saxon: and xs: element names
    private SchemaElement makeXSDElement(int f, int parent) {
        // Names not listed, including foreign elements, become UnknownElement instead of failing
        // here.
        switch (f) {
            case 276: // saxon:param
                return new SaxonParam();
            case 277: // saxon:preprocess
                return new SaxonPreprocess();
            case 278:
            case 279:
                return new XSDFacet();
            // facets
            case 531:
            case 592:
            case 595:
            case 601:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610:
            case 614:
            case 622:
            case 623:
            case 626:
                return new XSDFacet();
            case 576: // xs:all
                return new XSDCompositor();
            case 577: // xs:alternative
                return new XSDAlternative();
            case 578: // xs:annotation
                return new XSDAnnotation();
            case 579: // xs:any
                return new XSDAny();
            case 580: // xs:anyAttribute
                return new XSDAnyAttribute();
            case 581: // xs:appinfo
            case 590: // xs:documentation
                return new XSDDocumentation();
            case 582: // xs:assert
                return new XSDAssert();
            case 583: // xs:assertion
                return new XSDAssert();
            case 584: // xs:attribute
                return new XSDAttribute();
            case 585: // xs:attributeGroup
                return new XSDAttributeGroup();
            case 586: // xs:choice
                return new XSDCompositor();
            case 587: // xs:complexContent
                return new XSDComplexContent();
            case 588: // xs:complexType
                return new XSDComplexType();
            case 589: // xs:defaultOpenContent
                return new XSDDefaultOpenContent();
            case 591: // xs:element
                return new XSDElement();
            case 593: // xs:extension
                return new XSDExtension();
            case 594: // xs:field
            case 618: // xs:selector
                return new XSDFieldOrSelector();
            case 596: // xs:group
                return new XSDGroup();
            case 597: // xs:import
                return new XSDImport();
            case 598: // xs:include
                return new XSDInclude();
            case 599: // xs:key
                return new XSDIdentityConstraint();
            case 600: // xs:keyref
                return new XSDIdentityConstraint();
            case 602: // xs:list
                return new XSDList();
            case 611: // xs:notation
                return new XSDNotation();
            case 612: // xs:openContent
                return new XSDOpenContent();
            case 613: // xs:override
                return new XSDOverride();
            case 615: // xs:redefine
                return new XSDRedefine();
            case 616: // xs:restriction
                // Any parent other than xs:simpleType or xs:simpleContent gives the
                // complex-content variant.
                if (parent == 621) { // xs:simpleType
                    return new XSDSimpleTypeRestriction();
                } else if (parent == 620) { // xs:simpleContent
                    return new XSDSimpleContentRestriction();
                } else { // it's complexContent
                    return new XSDComplexContentRestriction();
                }

            case 617: { // xs:schema
                XSDSchema s = new XSDSchema();
                // Each xs:schema element gets its own prepared schema, created here with
                // NamespaceUri.NULL; the targetNamespace attribute is not read at this point.
                SingleNamespaceSchema preparedSchema = new SingleNamespaceSchema(config, NamespaceUri.NULL);
                s.setSchema(preparedSchema);
                s.setSchemaCompiler(compiler);
                // Every xs:schema element built by this factory receives the same referrer.
                s.setReferrer(referrer);
                return s;
            }

            case 619: // xs:sequence
                return new XSDCompositor();
            case 620: // xs:simpleContent
                return new XSDSimpleContent();
            case 621: // xs:simpleType
                return new XSDSimpleType();
            case 624: // xs:union
                return new XSDUnion();
            case 625: // xs:unique
                return new XSDIdentityConstraint();

            default:
                return new UnknownElement();
        }
    }

    @Override
    public TextImpl makeTextNode(
            NodeInfo parent,
            UnicodeString content) {
        // Text nodes get no schema-specific class, and parent is not used.
        return new TextImpl(content);
    }

    /**
     * Register an id value
     * @param id the value of the xs:id attribute
     * @param element the element containing this attribute
     * @return a SchemaException if the id is invalid or not unique, otherwise null
     */
    /*@Nullable*/
    public SchemaException registerId(String id, SchemaElement element) {
        // NCName syntax is checked first, then uniqueness; the element is recorded only when both
        // checks pass.
        if (!NameChecker.isValidNCName(id))
            return new SchemaException("Invalid id value " + Err.wrap(id));
        SchemaElement e = idTable.get(id);
        if (e != null)
            return new SchemaException("Non-unique id value " + Err.wrap(id));
        idTable.put(id, element);
        return null;
    }


}
