/*
 * Wraps a PreparedSchema as a JAXP Schema and builds validators from it. newValidator gives
 * ValidatorImpl a fresh pipeline set to the XML Schema host language. newValidatorHandler builds a
 * SAX chain: a ReceivingContentHandler feeds the configuration's document validator, which passes
 * checked events on to a TypedContentHandler around an XMLFilterImpl. Each call makes its own
 * pipeline, so validators share only the schema and its configuration.
 */
package com.welromex.ee.jaxp;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.PreparedSchema;

import javax.xml.validation.Schema;
import javax.xml.validation.Validator;
import javax.xml.validation.ValidatorHandler;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.ReceivingContentHandler;
import net.sf.saxon.lib.ParseOptions;
import net.sf.saxon.lib.Validation;
import net.sf.saxon.om.NoElementsSpaceStrippingRule;
import net.sf.saxon.s9api.HostLanguage;

import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Implementation of javax.xml.validation.Schema interface. This is an immutable representation of a
 * schema document. Client code uses this interface to create parsers that validate against the schema.
 * The SchemaReference wraps a {@link PreparedSchema}.
 */


public class SchemaReference extends Schema {

    /**
     * The configuration for every validator is taken from this schema, not from any factory.
     */
    private final PreparedSchema schema;

    public SchemaReference(PreparedSchema schema) {
        this.schema = schema;
    }

    /**
     * Get the PreparedSchema held inside this Schema object
     *
     * @return the underlying PreparedSchema
     */

    public PreparedSchema getPreparedSchema() {
        return schema;
    }

    public Validator newValidator() {
        PipelineConfiguration pipe = schema.getConfiguration().makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        return new ValidatorImpl(pipe, schema);
    }

    public ValidatorHandler newValidatorHandler() {
        EnterpriseConfiguration config = schema.getConfiguration();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        // The proxy is the end of the chain: the document validator writes to it.
        TypedContentHandler proxy = new TypedContentHandler(new XMLFilterImpl());
        proxy.setPipelineConfiguration(pipe);
        // Strict validation, no whitespace stripping for any element, and entity references
        // checked.
        ParseOptions options = new ParseOptions()
            .withSchemaValidationMode(Validation.STRICT)
            .withSpaceStrippingRule(NoElementsSpaceStrippingRule.getInstance())
            .withCheckEntityReferences(true);
        pipe.setParseOptions(options);
        // Lets validation go on after an invalid item instead of ending at the first error.
        pipe.setRecoverFromValidationErrors(true);
        Receiver realValidator = config.getDocumentValidator(proxy, proxy.getSystemId(), options, null);
        ReceivingContentHandler rch = new ReceivingContentHandler();
        // SAX events enter the chain here and go to the validator first.
        rch.setReceiver(realValidator);
        rch.setPipelineConfiguration(pipe);
        ValidatorHandlerImpl val = new ValidatorHandlerImpl();
        val.setPipelineConfiguration(pipe);
        val.setReceivingContentHandler(rch);
        val.setFinalProxy(proxy);
        return val;
    }

}
