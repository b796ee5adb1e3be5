// Stand-in for the engine's XPath compiler: compiles and evaluates through Jaxen over the DOM.
package net.sf.saxon.s9api;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import net.sf.saxon.Configuration;
import net.sf.saxon.lib.ErrorReporter;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

import org.jaxen.SimpleNamespaceContext;

public class XPathCompiler {

    private final Processor processor;
    private final SimpleNamespaceContext namespaces = new SimpleNamespaceContext();
    private final Map<String, XPathExecutable> cache = new HashMap<>();
    private boolean caching;

    XPathCompiler(Processor processor) {
        this.processor = processor;
    }

    public void setCaching(boolean caching) {
        this.caching = caching;
    }

    public void declareNamespace(String prefix, String uri) {
        namespaces.addNamespace(prefix, uri);
    }

    public XPathExecutable compile(String source) throws SaxonApiException {
        XPathExecutable executable = caching ? cache.get(source) : null;
        if (executable == null) {
            try {
                executable = new XPathExecutable(new XPathExpression(source, namespaces));
            } catch (XPathException e) {
                throw fail(e);
            }
            if (caching) {
                cache.put(source, executable);
            }
        }
        return executable;
    }

    /**
     * The engine accepts a null context item here, but this stub reads it without a check and
     * fails on null.
     */
    public XdmValue evaluate(String expression, XdmItem contextItem) throws SaxonApiException {
        XPathExpression compiled = compile(expression).getUnderlyingExpression();
        try {
            return XdmValue.wrapAll(compiled.evaluate(compiled.createDynamicContext(contextItem.getUnderlyingValue())));
        } catch (XPathException e) {
            throw fail(e);
        }
    }

    private SaxonApiException fail(XPathException e) {
        Configuration config = processor.getUnderlyingConfiguration();
        Function<Configuration, ErrorReporter> factory = config.getErrorReporterFactory();
        if (factory != null) {
            factory.apply(config).report(() -> e);
        }
        return new SaxonApiException(e.getMessage(), e);
    }
}
