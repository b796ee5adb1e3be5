// Stand-in for the engine's schema manager.
package net.sf.saxon.s9api;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;

import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.lib.SchemaURIResolver;

/**
 * Every method throws UnsupportedOperationException, so this stub can neither load schemas nor
 * make validators.
 */
public class SchemaManager {

    public void setXsdVersion(String version) {
        throw new UnsupportedOperationException("SchemaManager.setXsdVersion");
    }

    public String getXsdVersion() {
        throw new UnsupportedOperationException("SchemaManager.getXsdVersion");
    }

    public void setErrorListener(ErrorListener listener) {
        throw new UnsupportedOperationException("SchemaManager.setErrorListener");
    }

    public ErrorListener getErrorListener() {
        throw new UnsupportedOperationException("SchemaManager.getErrorListener");
    }

    public void setErrorReporter(ErrorReporter reporter) {
        throw new UnsupportedOperationException("SchemaManager.setErrorReporter");
    }

    public ErrorReporter getErrorReporter() {
        throw new UnsupportedOperationException("SchemaManager.getErrorReporter");
    }

    public void setSchemaURIResolver(SchemaURIResolver resolver) {
        throw new UnsupportedOperationException("SchemaManager.setSchemaURIResolver");
    }

    public SchemaURIResolver getSchemaURIResolver() {
        throw new UnsupportedOperationException("SchemaManager.getSchemaURIResolver");
    }

    public void load(Source source) throws SaxonApiException {
        throw new UnsupportedOperationException("SchemaManager.load");
    }

    public void importComponents(Source source) throws SaxonApiException {
        throw new UnsupportedOperationException("SchemaManager.importComponents");
    }

    public void exportComponents(Destination destination) throws SaxonApiException {
        throw new UnsupportedOperationException("SchemaManager.exportComponents");
    }

    public SchemaValidator newSchemaValidator() {
        throw new UnsupportedOperationException("SchemaManager.newSchemaValidator");
    }
}

