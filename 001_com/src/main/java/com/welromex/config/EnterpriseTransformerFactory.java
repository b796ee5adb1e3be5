package com.welromex.config;

import com.welromex.config.pe.ConfigurationReaderPE;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.sdoc.SchemaDocument;
import com.welromex.ee.schema.sdoc.SchemaReader;

import java.io.File;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.lib.FeatureKeys;
import net.sf.saxon.s9api.HostLanguage;
import net.sf.saxon.trans.XPathException;

/**
* This class implements the JAXP TransformerFactory interface
*/

public class EnterpriseTransformerFactory extends ProfessionalTransformerFactory {

    /**
     * The factory registers itself as the configuration's processor so the configuration can refer
     * back to it.
     */
    public EnterpriseTransformerFactory() {
        super(new EnterpriseConfiguration());
        EnterpriseConfiguration config = (EnterpriseConfiguration) getConfiguration();
        config.setProcessor(this);
    }

    /**
     * Create a TransformerFactory using a specific EnterpriseConfiguration
     * @param config the supplied EnterpriseConfiguration
     */

    public EnterpriseTransformerFactory(EnterpriseConfiguration config) {
        // This constructor does not call setProcessor on the supplied configuration.
        setConfiguration(config);
    }

    /**
     * Compile and add a schema. Once this has been done, Source objects passed to Transformers
     * will be validated against the new schemas, unless any of them specifies getSchemaType() == null.
     * @param schemaSource A JAXP Source object representing an XML schema document or a schema component
     * document.
     */

    public void addSchema(Source schemaSource) throws TransformerException {

        // Throws ClassCastException if the configuration was replaced by one that is not an
        // EnterpriseConfiguration.
        EnterpriseConfiguration config = (EnterpriseConfiguration)getConfiguration();
        SchemaCompiler compiler = config.newSchemaCompiler();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // Marks the pipeline as reading a schema so errors are reported in that context.
        pipe.setHostLanguage(HostLanguage.XML_SCHEMA);
        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        // Validating the schema document is what makes its components part of the configuration's
        // schema set.
        compiler.validate(schemadoc);
    }

    /**
     * Set an attribute of the factory. A configuration file attribute replaces the
     * configuration with one built from the named file; other attributes are passed
     * to the superclass.
     *
     * @param name  the name of the attribute
     * @param value the value of the attribute
     * @throws IllegalArgumentException if the argument is invalid for any reason
     */

    @Override
    public void setAttribute(String name, Object value) throws IllegalArgumentException {
        // The value must be a String file name; any other type throws ClassCastException before
        // the file is read.
        if (name.equals(FeatureKeys.CONFIGURATION_FILE)) {
            ConfigurationReaderPE reader = new ConfigurationReaderPE();
            try {
                setConfiguration(
                        reader.makeConfiguration(new StreamSource(new File((String) value))));
            } catch (XPathException err) {
                // Configuration-file errors surface as IllegalArgumentException, as the JAXP
                // setAttribute contract allows.
                throw new IllegalArgumentException(err);
            }
        } else {
            super.setAttribute(name, value);
        }
    }    

}
