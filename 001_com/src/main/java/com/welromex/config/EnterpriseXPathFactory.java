package com.welromex.config;

import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * JAXP XPathFactory, enterprise edition
 */
public class EnterpriseXPathFactory extends XPathFactoryImpl {

    /**
     * Create an EnterpriseXPathFactory with the default configuration.
     */
    public EnterpriseXPathFactory() {
        // Schema validation mode 2 is set only on the default configuration; a supplied
        // configuration keeps its own mode.
        Configuration config = new EnterpriseConfiguration();
        config.setSchemaValidationMode(2);
        config.setProcessor(this);
        setConfiguration(config);
    }

    /**
     * Create an EnterpriseXPathFactory using a specific EnterpriseConfiguration
     * @param config the supplied Configuration
     */

    public EnterpriseXPathFactory(EnterpriseConfiguration config) {
        setConfiguration(config);
    }

    /**
     * Compile and add a schema. Once this has been done, Source objects passed to Transformers
     * will be validated against the new schemas, unless any of them specifies getSchemaType() == null.
     * @param schemaSource A JAXP Source object representing an XML schema document or a schema component
     * document.
     */

    public void addSchema(Source schemaSource) throws TransformerException {

        // The schema goes into the shared configuration, so it affects every XPath object created
        // from this factory.
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler compiler = config.newSchemaCompiler();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // Marks the pipeline as reading a schema so errors are reported in that context.
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        compiler.validate(schemadoc);
    }


}
