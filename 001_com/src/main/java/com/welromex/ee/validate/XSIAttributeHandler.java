package com.welromex.ee.validate;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.SchemaCompiler;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.om.AttributeInfo;
import net.sf.saxon.om.AttributeMap;
import net.sf.saxon.om.NamespaceMap;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.SequenceTool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.str.StringView;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XmlProcessingException;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInListType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.BooleanValue;

/**
 * In the attribute list of an element, this class handles schema-related attributes in the xsi namespace
 * such as xsi:type and xsi:nil.
 */
public class XSIAttributeHandler extends ValidatingFilter {

    // Namespaces of the elements and attributes encountered so far in the document
    private final HashSet<NamespaceUri> namespacesEncountered;

    // The schema documents read in response to xsi:schemaLocation or xsi:noNamespaceSchemaLocation attributes.
    private final HashMap<NamespaceUri, URI> schemaDocumentsRead;

    private boolean useXsiSchemaLocation;

    /**
     * Processing errors received while processing xsi:type and xsi:nil
     * are accumulated in this list
     */

    private final List<ValidationFailure> xsiValidationErrors = new ArrayList<>(4);

    /**
     * Create a new XSIAttributeHandler to process schema-related attributes
     *
     * @param out the next receiver in the filter chain
     */

    public XSIAttributeHandler(ValidationStack out) {
        super(out);
        this.namespacesEncountered = new HashSet<NamespaceUri>(10);
        this.schemaDocumentsRead = new HashMap<>(10);
        // Read here and again in setPipelineConfiguration, because the pipeline can be replaced
        // after construction and the flag must follow the current one.
        useXsiSchemaLocation = getPipelineConfiguration().getParseOptions().isUseXsiSchemaLocation();
    }

    /**
     * Set the pipeline configuration
     *
     * @param pipe pipeline configuration
     */

    @Override
    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        super.setPipelineConfiguration(pipe);
        // Re-read so that a pipeline set after construction overrides the value taken in the
        // constructor.
        useXsiSchemaLocation = pipe.getParseOptions().isUseXsiSchemaLocation();
    }


    /**
     * Notify the start of an element.
     *
     * @param elemName   the element name
     * @param type       the element's type annotation
     * @param attributes Details of the element's attributes
     * @param namespaces the in-scope namespace bindings of the element
     * @param location   the location of the element in the source document
     * @param properties properties of the element node
     */

    @Override
    public void startElement(NodeName elemName, SchemaType type, AttributeMap attributes,
                             NamespaceMap namespaces, Location location, int properties)
            throws XPathException {

        boolean nilled = false;
        // Errors belong to one element only. The list is emptied here, and the same list object is
        // handed on below, so its contents change at the next startElement.
        xsiValidationErrors.clear();
        SchemaType xsiType = null;

        boolean hasXsiAttributes = false;
        // This scan comes first so that an element with no xsi attributes keeps its original
        // AttributeMap and nothing is copied.
        for (AttributeInfo att : attributes) {
            if (att.getNodeName().hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                hasXsiAttributes = true;
                break;
            }
        }

        // If the element has attributes in the xsi namespace then we process them and create a copy of the
        // AttributeMap in which those attributes are annotated with their built-in types.

        AttributeMap attMap2 = attributes;
        if (hasXsiAttributes) {
            String xsiTypeValue = null;
            List<AttributeInfo> list = new ArrayList<>(attributes.size());
            // Schema locations are processed in this loop, before this element's own namespace is
            // added to namespacesEncountered below. An element may therefore name a schema for its
            // own namespace without raising the "already appeared" error.
            for (AttributeInfo att : attributes) {
                NodeName attName = att.getNodeName();
                SimpleType attType = att.getType();
                if (attName.hasURI(NamespaceUri.SCHEMA_INSTANCE)) {
                    String value = att.getValue();
                    int fingerprint = attName.obtainFingerprint(getNamePool());
                    if (fingerprint == 644) {
                        // xsi:noNamespaceSchemaLocation
                        attType = BuiltInAtomicType.ANY_URI;
                        if (useXsiSchemaLocation) {
                            processXsiNoNamespaceSchemaLocation(value, location);
                        }
                    } else if (fingerprint == 643) {
                        // xsi:schemaLocation
                        attType = BuiltInListType.ANY_URIS;
                        if (useXsiSchemaLocation) {
                            processXsiSchemaLocation(value, location);
                        }
                    } else if (fingerprint == 641) {
                        // xsi:type
                        attType = BuiltInAtomicType.QNAME;
                        xsiTypeValue = value;
                    } else if (fingerprint == 642) {
                        // xsi:nil
                        attType = BuiltInAtomicType.BOOLEAN;
                        nilled = processXsiNil(value);
                    }
                    // The xsi attribute is rebuilt with its built-in type annotation, keeping
                    // name, value, location and properties. Other xsi attributes keep their
                    // original type but are copied as well.
                    list.add(new AttributeInfo(att.getNodeName(), attType, att.getValue(), att.getLocation(), att.getProperties()));
                } else {
                    list.add(att);
                }
            }
            // xsi:type is resolved only after every attribute has been seen. A schema loaded by a
            // schema-location attribute on the same element is then available whatever the
            // attribute order.
            if (xsiTypeValue != null) {
                xsiType = processXsiType(xsiTypeValue, namespaces);
            }
            attMap2 = SequenceTool.attributeMapFromList(list);
        }

        // If there is a next pipeline stage (specifically an instance of ValidationStack)
        // we need to inform it now whether the current element has been xsi:nil'ed
        if (nextReceiver instanceof ValidationStack) {
            ((ValidationStack) nextReceiver).setValidationContext(getValidationContext());
            ((ValidationStack) nextReceiver).setIsNilled(nilled);
            ((ValidationStack) nextReceiver).setXsiValidationErrors(xsiValidationErrors);
        }

        // Save the namespace to the list of namespaces used in this document
        namespacesEncountered.add(elemName.getNamespaceUri());

        // Also record the namespaces of any attributes defined on this element
        for (AttributeInfo att : attributes) {
            // An attribute without a namespace adds NamespaceUri.NULL. An unprefixed attribute on
            // any element therefore counts as a no-namespace appearance for
            // xsi:noNamespaceSchemaLocation.
            NamespaceUri uri = att.getNodeName().getNamespaceUri();
            namespacesEncountered.add(uri);
        }

        // Inform the ValidationContext of the xsi:type attribute, if any

        getValidationContext().setXSIType(xsiType);

        nextReceiver.startElement(elemName, type, attMap2, namespaces, location, properties);
    }

    /**
     * Process the xsi:schemaLocation attribute
     *
     * @param value      The value of the attribute, namely (URI, URL)* pairs.
     * @param locationId the information about the source file/line number
     * @throws XPathException if a serious error occurs
     */

    private void processXsiSchemaLocation(String value, Location locationId)
            throws XPathException {

        // Tokens alternate between namespace and location, and a null targetNS means the next
        // token is a namespace. For example, "urn:a a.xsd urn:b b.xsd" gives two pairs, while
        // "urn:a a.xsd urn:b" leaves urn:b unpaired.
        StringTokenizer tokenizer = new StringTokenizer(value, " \t\n\r", false);
        NamespaceUri targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS == null) {
                targetNS = NamespaceUri.of(tok);
            } else {
                URI absoluteLocation = null;
                boolean ignore = false;
                try {
                    absoluteLocation = ResolveURI.makeAbsolute(tok,
                                                               locationId.getSystemId());
                    // Only the latest location per namespace is remembered. A repeat of the same
                    // absolute URI is skipped, and a different one replaces the entry and is
                    // loaded. If resolution fails, the map is unchanged and nothing is loaded.
                    ignore = absoluteLocation.equals(schemaDocumentsRead.get(targetNS));
                    schemaDocumentsRead.put(targetNS, absoluteLocation);
                } catch (URISyntaxException err) {
                    // a location that is not a valid URI names no schema document to load
                    ignore = true;
                }
                if (!ignore) {
                    // The late-appearance error applies only when the configuration is not XSD
                    // 1.1.
                    if (namespacesEncountered.contains(targetNS) &&
                            getConfiguration().getXsdVersion() != Configuration.XSD11) {
                        String message = "xsi:schemaLocation namespace " + Err.wrap(targetNS.toUnicodeString()) +
                                " has already appeared earlier in the instance document";
                        ValidationFailure ve = new ValidationFailure(message);
                        ve.setConstraintReference(1, "schema-loc", "4");
                        reportValidationError(ve, false, locationId);
                    }

                    loadSchema(absoluteLocation, targetNS);
                }
                // Reset so that the next token is read as a namespace again.
                targetNS = null;
            }
        }


        // A non-null targetNS after the loop means an odd token count. The error is reported, but
        // the complete pairs before it have already been processed.
        if (targetNS != null) {
            String message = "xsi:schemaLocation must contain an even number of URIs";
            ValidationFailure ve = new ValidationFailure(message);
            reportValidationError(ve, false, locationId);
        }

        // Having loaded the schemas, seal all the namespaces for which we know a targetNamespace has been specified
        tokenizer = new StringTokenizer(value, " \t\n\r", false);
        targetNS = null;
        while (tokenizer.hasMoreTokens()) {
            String tok = tokenizer.nextToken();
            if (targetNS == null) {
                targetNS = NamespaceUri.of(tok);
            } else {
                getConfiguration().sealNamespace(targetNS);
                targetNS = null;
            }
        }

    }

    /**
     * Process the xsi:noNamespaceSchemaLocation attribute
     *
     * @param value      the value of the attribute
     * @param locationId the information about the source file/line number
     * @throws XPathException if a serious error occurs
     */

    private void processXsiNoNamespaceSchemaLocation(String value, Location locationId)
            throws XPathException {

        URI absoluteLocation = null;
        boolean ignore = false;
        try {
            absoluteLocation = ResolveURI.makeAbsolute(value,
                                                       locationId.getSystemId());
            // This follows the same repeat rule as xsi:schemaLocation, keyed on NamespaceUri.NULL.
            ignore = absoluteLocation.equals(schemaDocumentsRead.get(NamespaceUri.NULL));
            schemaDocumentsRead.put(NamespaceUri.NULL, absoluteLocation);
        } catch (URISyntaxException err) {
            // a location that is not a valid URI names no schema document to load
            ignore = true;
        }

        if (!ignore) {
            // Unlike xsi:schemaLocation, this check applies whatever the XSD version.
            if (namespacesEncountered.contains(NamespaceUri.NULL)) {
                String message = "xsi:noNamespaceSchemaLocation cannot appear after the first no-namespace element or attribute";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "schema-loc", "4");
                reportValidationError(ve, false, locationId);
            }
            loadSchema(absoluteLocation, NamespaceUri.NULL);
        }
    }

    /**
     * Process the xsi:nil attribute
     *
     * @param value the value of the attribute
     * @return true if xsi:nil is set to true
     */

    private boolean processXsiNil(String value) {
        // The value is tidied before conversion. An invalid value records an error and the element
        // is treated as not nilled.
        ConversionResult v = StringConverter.StringToBoolean.INSTANCE.convertString(StringView.of(value).tidy());
        if (v instanceof ValidationFailure) {
            String message = "The value of xsi:nil must be a boolean";
            ValidationFailure ve = new ValidationFailure(message);
            xsiValidationErrors.add(ve);
        }
        // This is an identity test against the shared BooleanValue.TRUE instance returned by the
        // converter.
        return v == BooleanValue.TRUE;
    }

    /**
     * Process the xsi:type attribute
     *
     * @param value      The value of the attribute, which must be a QName
     * @param nsResolver the namespace resolver to be used for interpreting the prefix
     *                   in the QName
     * @return the schema type identified by the attribute value, or null if it is not found or is abstract
     */

    private SchemaType processXsiType(String value, NamespaceResolver nsResolver) {
        Configuration config = getConfiguration();
        try {
            // Each failure below records exactly one error and returns null, so no xsi:type is
            // then set on the validation context.
            StructuredQName qName = StructuredQName.fromLexicalQName(value, true, false, nsResolver);
            SchemaType type = config.getSchemaType(qName);
            if (type == null) {
                String message = "Unknown type " + Err.wrap(value) + " specified in xsi:type attribute";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-elt", "4.2");
                xsiValidationErrors.add(ve);
                return null;
            } else if (type instanceof ComplexType && ((ComplexType) type).isAbstract()) {
                String message = "Type " + Err.wrap(value) + " specified in xsi:type attribute is abstract";
                ValidationFailure ve = new ValidationFailure(message);
                ve.setConstraintReference(1, "cvc-type", "2");
                xsiValidationErrors.add(ve);
                return null;
            } else {
                return type;
            }
        } catch (XPathException de) {
            String message = "Invalid QName " + Err.wrap(value) + " specified in xsi:type attribute: " + de.getMessage();
            ValidationFailure ve = new ValidationFailure(message);
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            xsiValidationErrors.add(ve);
            return null;
        }
    }

    /**
     * End of the document. After forwarding the event, any accumulated validation errors are reported.
     *
     * @throws XPathException if an error occurs
     */

    @Override
    public void endDocument() throws XPathException {
        // The event is forwarded first so that downstream stages finish the document before the
        // accumulated errors are reported.
        super.endDocument();
        reportIfInvalid();
    }

    /**
     * Load a schema document named in the xsi:schemaLocation or xsi:noNamespaceSchemaLocation attribute.
     * Nothing is loaded unless the namespace status of the target namespace is 1 or 2. If the schema
     * document is invalid, the existing schema is revalidated and warnings are reported, so that
     * validation continues without the schema document.
     */
    private void loadSchema(URI value, NamespaceUri targetNS) throws XPathException {
        int status = ((EnterpriseConfiguration)getConfiguration()).getNamespaceStatus(targetNS);

        // Any other status means no load at all, and no error is raised.
        if (status != 1 && status != 2) {
            return;
        }

        try {
            // A copy of the pipeline is used, so swapping in the error reporter below leaves the
            // shared pipeline untouched.
            PipelineConfiguration pipe = new PipelineConfiguration(getPipelineConfiguration());
            InvalidityHandler handler = getValidationContext().getInvalidityHandler();
            // When the invalidity handler wraps an error reporter, schema-reading errors go to
            // that same reporter.
            if (handler instanceof InvalidityHandlerWrappingErrorReporter) {
                ErrorReporter listener = ((InvalidityHandlerWrappingErrorReporter) handler).getErrorReporter();
                pipe.setErrorReporter(listener);
            }
            EnterpriseConfiguration config = (EnterpriseConfiguration) pipe.getConfiguration();
            config.readSchema(pipe, null, value.toString(), targetNS);
        } catch (SchemaException e) {
            try {

                // The existing super schema is revalidated so that validation can go on without
                // the failed document. Both warnings go to the pipeline's own error reporter.
                PipelineConfiguration pipe = new PipelineConfiguration(getPipelineConfiguration());
                EnterpriseConfiguration config = (EnterpriseConfiguration) pipe.getConfiguration();
                SchemaCompiler compiler = config.newSchemaCompiler();
                compiler.setPreparedSchema(config.getSuperSchema());
                (config.getSuperSchema()).validate(compiler);
                ErrorReporter reporter = pipe.getErrorReporter();
                reporter.report(new XmlProcessingException(e).asWarning());
                reporter.report(new XmlProcessingIncident("Validation will continue without the schema at " + value).asWarning());
            } catch (SchemaException err) {
                // If revalidation also fails, the original schema error e is the one rethrown.
                throw XPathException.makeXPathException(e);
            }
        }
    }


}
