// Stand-in for the engine's factory of serialization pipelines.
package net.sf.saxon.lib;

import java.util.Comparator;
import java.util.Properties;

import javax.xml.transform.Result;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.serialize.CharacterMapExpander;
import net.sf.saxon.serialize.Emitter;
import net.sf.saxon.serialize.ExpandedStreamResult;
import net.sf.saxon.serialize.SerializationProperties;
import net.sf.saxon.serialize.XMLEmitter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * Every pipeline builder, emitter factory and property check throws UnsupportedOperationException
 * in this stub, so no serializer can be built through it. Saxon builds the receiver chains and
 * validates output property values.
 */
public class SerializerFactory {

    private final Configuration config;

    public SerializerFactory(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    private static UnsupportedOperationException unsupported(String member) {
        return new UnsupportedOperationException("SerializerFactory." + member);
    }

    public Receiver getReceiver(Result result, SerializationProperties params, PipelineConfiguration pipe) throws XPathException {
        throw unsupported("getReceiver");
    }

    protected SequenceReceiver createSaxonSerializationMethod(String method, SerializationProperties params, PipelineConfiguration pipe,
                                                              CharacterMapExpander characterMapExpander, ProxyReceiver normalizer,
                                                              ExpandedStreamResult expandedResult, Result result) throws XPathException {
        throw unsupported("createSaxonSerializationMethod");
    }

    protected SequenceReceiver createXMLSerializer(XMLEmitter emitter, SerializationProperties params) throws XPathException {
        throw unsupported("createXMLSerializer");
    }

    protected ProxyReceiver newHTMLIndenter(Receiver next, Properties outputProperties) {
        throw unsupported("newHTMLIndenter");
    }

    protected ProxyReceiver newXHTMLIndenter(Receiver next, Properties outputProperties) {
        throw unsupported("newXHTMLIndenter");
    }

    protected ProxyReceiver newXMLIndenter(XMLEmitter next, Properties outputProperties) {
        throw unsupported("newXMLIndenter");
    }

    protected Emitter newXMLEmitter(Properties properties) {
        throw unsupported("newXMLEmitter");
    }

    protected Emitter newHTMLEmitter(Properties properties) {
        throw unsupported("newHTMLEmitter");
    }

    protected Emitter newXHTMLEmitter(Properties properties) {
        throw unsupported("newXHTMLEmitter");
    }

    protected ProxyReceiver newAttributeSorter(Receiver next, Properties outputProperties) {
        throw unsupported("newAttributeSorter");
    }

    protected Receiver newNamespaceSorter(Receiver next, Properties outputProperties) {
        throw unsupported("newNamespaceSorter");
    }

    public Receiver addTextOutputFilter(Receiver next, Properties properties) throws XPathException {
        throw unsupported("addTextOutputFilter");
    }

    public SequenceReceiver prepareNextStylesheet(PipelineConfiguration pipe, String href, String baseURI, Result result) throws XPathException {
        throw unsupported("prepareNextStylesheet");
    }

    /**
     * Saxon checks the value against the rules for that key and returns it normalized. This stub
     * throws.
     */
    public String checkOutputProperty(String key, String value) throws XPathException {
        throw unsupported("checkOutputProperty");
    }

    protected void checkExtensions(String key) throws XPathException {
        throw unsupported("checkExtensions");
    }

    protected Comparator<AtomicValue> getPropertySorter(String propertyOrder) {
        throw unsupported("getPropertySorter");
    }

    /**
     * Saxon accepts the boolean spellings and returns "yes" or "no". This stub throws.
     */
    protected static String checkYesOrNo(String key, String value) throws XPathException {
        throw unsupported("checkYesOrNo");
    }

    protected static void checkNonNegativeInteger(String key, String value) throws XPathException {
        throw unsupported("checkNonNegativeInteger");
    }

    protected String checkListOfEQNames(String key, String value) throws XPathException {
        throw unsupported("checkListOfEQNames");
    }

    protected String checkListOfEQNamesAllowingStar(String key, String value) throws XPathException {
        throw unsupported("checkListOfEQNamesAllowingStar");
    }
}
