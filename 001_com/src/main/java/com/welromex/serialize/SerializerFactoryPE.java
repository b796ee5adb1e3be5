package com.welromex.serialize;

import com.welromex.config.ProfessionalConfiguration;

import java.net.URISyntaxException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.PreparedStylesheet;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceNormalizerWithSpaceSeparator;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.TransformerReceiver;
import net.sf.saxon.expr.instruct.GlobalParameterSet;
import net.sf.saxon.functions.ResolveURI;
import net.sf.saxon.lib.DirectResourceResolver;
import net.sf.saxon.lib.ResourceRequest;
import net.sf.saxon.lib.SaxonOutputKeys;
import net.sf.saxon.lib.SerializerFactory;
import net.sf.saxon.serialize.BinaryTextDecoder;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.ExpandedStreamResult;
import net.sf.saxon.serialize.HTML40Emitter;
import net.sf.saxon.serialize.HTML50Emitter;
import net.sf.saxon.serialize.HTMLEmitter;
import net.sf.saxon.serialize.HexCharacterReferenceGenerator;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.TEXTEmitter;
import net.sf.saxon.serialize.UnicodeWriterResult;
import net.sf.saxon.serialize.XHTML1Emitter;
import net.sf.saxon.serialize.XHTML5Emitter;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.style.Compilation;
import net.sf.saxon.trans.CompilerInfo;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.trans.XsltController;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * SerializerFactory for PE<br>
 * This is similar to the SA factory, except that it adds some PE-only output methods.
 *
 */
public class SerializerFactoryPE extends SerializerFactory {

    /**
     * Constructor
     *
     * @param config that implementation Configuration
     */
    public SerializerFactoryPE(ProfessionalConfiguration config) {
        super(config);
    }

    /**
     * Construct a serializer for one of the Saxon-specific output methods
     *
     * @param method       the expanded name of the output method, for example "Q{http://saxon.sf.net/}xquery"
     * @param serProps      the output properties
     * @param pipe         the pipeline configuration
     * @param characterMapExpander a CharacterMapExpander to be used to expand mapped characters
     * @param normalizer   Proxy receiver for the normalization that needs to be applied to empty-sequence()
     *                     and atomic values
     * @param expandedResult the expanded result, used to obtain the writer when the result is not a UnicodeWriterResult
     * @param result       a Result object that wraps the actual Writer or OutputStream to be used for
     *                     constructing the serializer
     * @return the Receiver that was constructed
     * @throws XPathException if the output method is unknown, or for various
     *                        errors in the output properties
     */
    @Override
    protected SequenceReceiver createSaxonSerializationMethod(String method, SerializationProperties serProps, PipelineConfiguration pipe, CharacterMapExpander characterMapExpander, ProxyReceiver normalizer, ExpandedStreamResult expandedResult, Result result) throws XPathException {
        // These properties are changed below (omit-xml-declaration) before each emitter receives
        // them.
        Properties props = serProps.getProperties();
        // The licence check runs before the method name is examined, so an unlicensed caller fails
        // here even for an unknown method.
        pipe.getConfiguration().checkLicensedFeature(8, "custom serialization", -1);

        if ("Q{http://saxon.sf.net/}xquery".equals(method)) {
            XMLEmitter emitter = new XQueryEmitter();
            emitter.setPipelineConfiguration(pipe);
            // A UnicodeWriterResult supplies its writer directly. Otherwise the expanded result
            // supplies the writer and also decides whether the emitter must close it.
            if (result instanceof UnicodeWriterResult) {
                emitter.setUnicodeWriter(((UnicodeWriterResult)result).getUnicodeWriter());
            } else {
                emitter.setUnicodeWriter(expandedResult.obtainUnicodeWriter());
                emitter.setMustClose(expandedResult.isMustCloseAfterUse());
            }
            // XQuery output never carries an XML declaration, whatever the caller asked for.
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            emitter.setOutputProperties(props);
            // Only this method is wrapped in the full XML serializer pipeline. The other methods
            // return their bare emitter.
            return createXMLSerializer(emitter, serProps);

        } else if ("Q{http://saxon.sf.net/}base64Binary".equals(method)) {
            // can't be done unless we have a StreamResult
            BinaryEmitter emitter = new Base64BinaryEmitter((StreamResult)result, pipe);
            // omit the XML declaration
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The binary emitter is returned directly, without the XML serializer pipeline stages.
            emitter.setOutputProperties(props);
            return emitter;

        } else if ("Q{http://saxon.sf.net/}hexBinary".equals(method)) {
            // can't be done unless we have a StreamResult
            Emitter emitter = new HexBinaryEmitter((StreamResult)result, pipe);
            emitter.setPipelineConfiguration(pipe);
            // omit the XML declaration
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            emitter.setOutputProperties(props);
            return emitter;

        } else if ("Q{http://saxon.sf.net/}xml-to-json".equals(method)) {
            // xml-to-json output goes through the plain text emitter. It chooses its writer the
            // same way as the xquery method.
            Emitter emitter = new TEXTEmitter();
            emitter.setPipelineConfiguration(pipe);
            if (result instanceof UnicodeWriterResult) {
                emitter.setUnicodeWriter(((UnicodeWriterResult)result).getUnicodeWriter());
            } else {
                emitter.setUnicodeWriter(expandedResult.obtainUnicodeWriter());
                emitter.setMustClose(expandedResult.isMustCloseAfterUse());
            }
            props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            emitter.setOutputProperties(props);
            return emitter;

        } else {
            // Any other Saxon-namespace method name fails with SXCH0004.
            throw new XPathException("Unknown serialization method " + method).withErrorCode("SXCH0004");
        }

    }

    /** Add the HTML indenter (if required) to the start of the output pipeline
     * @param next the Receiver to send HTML elements to
     * @param outputProperties the serialization properties (where any necessary information is held)
     * @return the resulting Receiver
     */

    @Override
    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {
        // HTML indentation always uses the "html" level. Indent spaces and line length come from
        // the properties.
        HTMLIndenterPE r = new HTMLIndenterPE(next, "html");
        r.setOutputProperties(outputProperties);
        return r;
    }

    /** Add the XHTML indenter (if required) to the start of the output pipeline
     * @param next the Receiver to send HTML elements to
     * @param outputProperties the serialization properties (where any reqd information is held)
     * @return the resulting Receiver
     */

    @Override
    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {
        // For XHTML 5, use the xhtml5 indentation method
        String method = "xhtml";
        // Any html-version starting with "5", such as "5" or "5.0", selects xhtml5 indentation. A
        // null value or "1.0" keeps xhtml.
        String htmlVersion = outputProperties.getProperty(SaxonOutputKeys.HTML_VERSION);
        if (htmlVersion != null && htmlVersion.startsWith("5")) {
            method = "xhtml5";
        }
        HTMLIndenterPE r = new HTMLIndenterPE(next, method);
        r.setOutputProperties(outputProperties);
        return r;
    }

    @Override
    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        // With canonical set to "yes", no indentation is done. Only newlines around top-level
        // comments and PIs are added.
        if ("yes".equals(outputProperties.getProperty(SaxonOutputKeys.CANONICAL))) {
            return new OuterNewlineInserter(next);
        }
        XMLIndenterPE r = new XMLIndenterPE(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    @Override
    protected Emitter newXMLEmitter(Properties properties) {
        XMLEmitter emitter = new XMLEmitter();
        // For XML, only the trimmed value "decimal" is recognized. Any other value, including a
        // pair such as "entity;decimal", keeps the emitter's default generator.
        String rep = properties.getProperty(SaxonOutputKeys.CHARACTER_REPRESENTATION);
        rep = Whitespace.trim(rep);
        if ("decimal".equals(rep)) {
            emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
        }
        return emitter;
    }

    @Override
    protected Emitter newHTMLEmitter(Properties properties) {
        HTMLEmitter emitter;
        if (SaxonOutputKeys.isHtmlVersion5(properties)){
            emitter = new HTML50Emitter();
        } else {
            emitter = new HTML40Emitter();
        }
        // HTML and XHTML share the character-representation parsing below. XML uses the simpler
        // rule in newXMLEmitter.
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    @Override
    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties) {
        AttributeSorter r = new AttributeSorter(next);
        r.setOutputProperties(outputProperties);
        return r;
    }

    @Override
    protected Receiver newNamespaceSorter(Receiver next, Properties outputProperties) {
        // namespaces are not sorted
        return next;
    }

    /**
     * The value is "nonASCII;excluded" or a single word that applies to both. For example,
     * "entity;decimal" selects HTMLEntityReferenceGenerator.DECIMAL, and "hex" selects hexadecimal
     * references.
     */
    private void setCharacterRepresention(XMLEmitter emitter, Properties properties) {
        String rep = properties.getProperty(SaxonOutputKeys.CHARACTER_REPRESENTATION);
        // A null value leaves escaping and the reference generator at the emitter's defaults.
        if (rep != null) {
            String nonASCIIrep;
            String excludedRep;
            int semi = rep.indexOf(';');
            if (semi<0) {
                nonASCIIrep = Whitespace.trim(rep);
                excludedRep = nonASCIIrep;
            } else {
                nonASCIIrep = Whitespace.trim(rep.substring(0, semi));
                excludedRep = Whitespace.trim(rep.substring(semi+1));
            }
            // "native" for the second part is treated as "entity". That choice then falls to the
            // hex entity variant below.
            if ("native".equals(excludedRep)) {
                excludedRep = "entity";
            }

            // With "native" for non-ASCII, escaping stays off and the second part is never
            // consulted.
            if (!"native".equals(nonASCIIrep)) {
                emitter.setEscapeNonAscii(true);
                // The second part only matters here: "decimal" picks the decimal entity variant,
                // and anything else picks the hex one.
                if ("entity".equals(nonASCIIrep)) {
                    if ("decimal".equals(excludedRep)) {
                        emitter.setCharacterReferenceGenerator(HTMLEntityReferenceGenerator.DECIMAL);
                    } else {
                        emitter.setCharacterReferenceGenerator(HTMLEntityReferenceGenerator.HEX);
                    }
                } else if ("decimal".equals(nonASCIIrep)) {
                    emitter.setCharacterReferenceGenerator(DecimalCharacterReferenceGenerator.THE_INSTANCE);
                } else  {
                    emitter.setCharacterReferenceGenerator(HexCharacterReferenceGenerator.THE_INSTANCE);
                }
            }
        }
    }

    @Override
    protected Emitter newXHTMLEmitter(Properties properties) {
        boolean is5 = SaxonOutputKeys.isXhtmlHtmlVersion5(properties);
        XMLEmitter emitter = is5 ? new XHTML5Emitter() : new XHTML1Emitter();
        setCharacterRepresention(emitter, properties);
        return emitter;
    }

    /**
     * Add the Text Output Filter to the configuration if required. This method checks if the
     * output properties define the feature <code>SaxonOutputKeys#RECOGNIZE_BINARY</code>
     * and, if so, adds the required filter to the configuration. Returns the next receiver unchanged
     * if that feature is not requested.
     *
     * @param next             the next receiver in the pipeline
     * @param properties       the Output Properties
     * @return the next receiver in the pipeline, or a BinaryTextDecoder wrapping it
     * @throws net.sf.saxon.trans.XPathException
     *                             if anything goes wrong.
     */

    @Override
    public Receiver addTextOutputFilter(Receiver next, Properties properties)
            throws XPathException {
        // Only the exact string "yes" inserts the BinaryTextDecoder. Any other value, or none,
        // returns next unchanged.
        boolean recognize = "yes".equals(properties.getProperty(SaxonOutputKeys.RECOGNIZE_BINARY));
        if (recognize) {
            return new BinaryTextDecoder(next, properties);
        }
        return next;
    }

    /**
     * Prepare a receiving application to receive the output of an XSLT transformation
     * to be performed by a downstream stylesheet
     *
     * @param pipe The pipeline configuration
     * @param href relative URI of the next stylesheet
     * @param baseURI base URI used to resolve href
     * @param result the destination for the output of the next stylesheet
     *
     * @return a new Receiver (owned by the SerializerFactory) that acts as a Transformer:
     *         that is, it applies the specified transformation to the XML stream sent to it,
     *         sends the result to the specified destination, and sends the final result tree
     *         to the destination Receiver.
     * @throws net.sf.saxon.trans.XPathException
     *          if errors occur in putting the application chain together
     */

    @Override
    public SequenceReceiver prepareNextStylesheet(
            PipelineConfiguration pipe, String href, String baseURI, Result result) throws XPathException {

        Configuration config = pipe.getConfiguration();
        // The licence check comes before any stylesheet is resolved or compiled.
        config.checkLicensedFeature(8, "saxon:next-in-chain", -1);

        // First prepare the next stylesheet

        PreparedStylesheet thisStylesheet = (PreparedStylesheet) pipe.getController().getExecutable();

        // Use a cached copy of the next stylesheet if one is available
        PreparedStylesheet next = thisStylesheet.getCachedStylesheet(href, baseURI);
        // Compiled stylesheets are cached on the current stylesheet under href and base URI, so
        // repeated use skips resolution and compilation.
        if (next == null) {

            Source source = null;
            try {
                ResourceRequest request = new ResourceRequest();
                request.relativeUri = href;
                try {
                    // Without a base URI, href is used as the request URI as it stands.
                    if (baseURI == null) {
                        request.uri = href;
                    } else {
                        request.baseUri = baseURI;
                        // relativeUri keeps the original href, while uri holds the resolved
                        // absolute form.
                        request.uri = ResolveURI.makeAbsolute(href, baseURI).toString();
                    }
                } catch (URISyntaxException e) {
                    // A malformed href or base URI is reported here, before any resolver is
                    // called.
                    throw new XPathException("Cannot resolve URI supplied for next-in-chain", e);
                }
                // The configured resolver and a DirectResourceResolver are both passed, in that
                // order.
                source = request.resolve(config.getResourceResolver(), new DirectResourceResolver(config));
            } catch (TransformerException e) {
                // Resolver failures are rethrown as XPathException.
                throw XPathException.makeXPathException(e);
            }
            // A CompilerInfo built from the configuration default receives this configuration's
            // edition and JIT setting.
            CompilerInfo compilerInfo = new CompilerInfo(config.getDefaultXsltCompilerInfo());
            compilerInfo.setTargetEdition(config.getEditionCode());
            compilerInfo.setJustInTimeCompilation(config.isJITEnabled());
            next = Compilation.compileSingletonPackage(config, compilerInfo, source);
            // The compiled stylesheet is stored so later calls with the same href and base URI
            // reuse it.
            thisStylesheet.putCachedStylesheet(href, baseURI, next);
        }

        // Get a receiver for the final result of the transformation
        Receiver destination = next.getConfiguration().getSerializerFactory()
                .getReceiver(result, next.getDeclaredSerializationProperties(), pipe);

        // Construct a controller to run the second transformation in the chain
        XsltController nextController = next.newController();
        TransformerReceiver nextTransformer = new TransformerReceiver(nextController);
        // The next stylesheet starts with an empty parameter set, so no global parameters pass
        // along the chain.
        nextController.initializeController(new GlobalParameterSet());
        // The next transformation's system ID is the current controller's base output URI.
        nextTransformer.setSystemId(pipe.getController().getBaseOutputURI());
        // The next transformer gets its own PipelineConfiguration, built from the current one.
        nextTransformer.setPipelineConfiguration(new PipelineConfiguration(pipe));
        nextTransformer.setDestination(destination);

        // Wrap the TransformerReceiver in a sequence normalizer so that atomic values are normalized

        return new SequenceNormalizerWithSpaceSeparator(nextTransformer);
    }


    @Override
    public String checkOutputProperty(String key, String value) throws XPathException {
        // Only keys in the Saxon namespace, in {uri}local form, are checked here. All other keys
        // go to the superclass.
        if (key.startsWith("{http://saxon.sf.net/}")) {
            switch (key) {
                case "{http://saxon.sf.net/}attribute-order":
                    // A null value skips both the licence check and validation, and null is
                    // returned.
                    if (value != null) {
                        checkExtensions(key);
                        // The value is replaced by the checked form returned for the list.
                        value = checkListOfEQNamesAllowingStar(key, value);
                    }
                    break;
                case "{http://saxon.sf.net/}character-representation":
                case "{http://saxon.sf.net/}internal-dtd-subset":
                case "{http://saxon.sf.net/}next-in-chain":
                case "{http://saxon.sf.net/}next-in-chain-base-uri":
                case "{http://saxon.sf.net/}newline":
                case "{http://saxon.sf.net/}property-order":
                    if (value != null) {
                        checkExtensions(key);
                    }
                    break;
                case "{http://saxon.sf.net/}canonical":
                case "{http://saxon.sf.net/}recognize-binary":
                case "{http://saxon.sf.net/}require-well-formed":
                case "{http://saxon.sf.net/}wrap-result-sequence":
                case "{http://saxon.sf.net/}single-quotes":
                    if (value != null) {
                        checkExtensions(key);
                        // The value is replaced by the form returned from the yes/no check.
                        value = checkYesOrNo(key, value);
                    }
                    break;
                case "{http://saxon.sf.net/}indent-spaces":
                case "{http://saxon.sf.net/}line-length":
                    if (value != null) {
                        checkExtensions(key);
                        // The check only validates: the value is returned exactly as supplied.
                        checkNonNegativeInteger(key, value);
                    }
                    break;
                case "{http://saxon.sf.net/}double-space":
                    if (value != null) {
                        checkExtensions(key);
                        // The value is validated but returned unchanged.
                        checkListOfEQNames(key, value);
                    }
                    break;
                // These keys are accepted with any value, null included.
                case "{http://saxon.sf.net/}parameter-document-base-uri":
                case "{http://saxon.sf.net/}stylesheet-version":
                    // these properties don't require a license and are not checked
                    break;
                case "{http://saxon.sf.net/}supply-source-locator":
                case "{http://saxon.sf.net/}unfailing":
                    // these properties don't require a license
                    if (value != null) {
                        // These yes/no keys are validated without a licence check.
                        value = checkYesOrNo(key, value);
                    }
                    break;
                default:
                    // Any other key in the Saxon namespace fails with XQST0109.
                    throw new XPathException("Unknown serialization parameter " + Err.wrap(key), "XQST0109");
            }
        } else {
            // Check it's a standard serialization property
            value = super.checkOutputProperty(key, value);
        }
        return value;
    }

    @Override
    protected void checkExtensions(final String key) {
        // The key is added to the feature name so a failure identifies the property.
        getConfiguration().checkLicensedFeature(8, "custom serialization " + key, -1);
    }

    @Override
    protected Comparator<AtomicValue> getPropertySorter(String propertyOrder) {
        // Construct list in the specified order
        // Each listed key gets its position, and "*" advances the position past MIDDLE_GROUND. For
        // "a * b", a=0 and b=10000002, and unlisted keys rank as 10000000, between them.
        Map<String, Integer> knownKeys = new HashMap<>();
        int pos = 0;
        for (StringTokenizer st2 = new StringTokenizer(propertyOrder, " \t\n\r", false); st2.hasMoreTokens(); ) {
            String key = st2.nextToken();
            if (key.equals("*")) {
                pos += PropertyComparator.MIDDLE_GROUND + 1;
            } else {
                // If a key is listed twice, its last position overwrites the earlier one.
                knownKeys.put(key, pos++);
            }
        }
        return new PropertyComparator(knownKeys);
    }

    private static class PropertyComparator implements Comparator<AtomicValue> {

        public static final int MIDDLE_GROUND = 10000000;
        private final Map<String, Integer> knownKeys;
    
        public PropertyComparator(Map<String, Integer> knownKeys) {
            this.knownKeys = knownKeys;
        }
    
        @Override
        public int compare(AtomicValue n0, AtomicValue n1) {
            // -1 marks a key absent from the property-order list.
            int r0 = knownKeys.getOrDefault(n0.getStringValue(), -1);
            int r1 = knownKeys.getOrDefault(n1.getStringValue(), -1);
            if (r0 == -1) {
                if (r1 == -1) {
                    // Two unlisted keys are ordered by String.compareTo, which compares UTF-16
                    // code units.
                    return n0.getStringValue().compareTo(n1.getStringValue());
                } // unlisted keys sort at the position of "*"
                // Without "*" in the list, every listed key is below 10000000, so unlisted keys
                // sort after all listed ones.
                return Integer.compare(MIDDLE_GROUND, r1);
            }
            if (r1 == -1) {
                return Integer.compare(r0, MIDDLE_GROUND);
            }
            return Integer.compare(r0, r1);
        }
    }
}
