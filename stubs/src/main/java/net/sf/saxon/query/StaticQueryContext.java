// Stand-in for the engine's static query context (the query compiler's settings).
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.trans.XPathException;

public class StaticQueryContext {
    private final Configuration config;

    public StaticQueryContext(Configuration config) {
        this.config = config;
    }

    /**
     * The initialize flag is ignored, so both constructors build the same object.
     */
    public StaticQueryContext(Configuration config, boolean initialize) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public FunctionLibrary getExtensionFunctionLibrary() {
        // The engine returns the registered extension functions here, but this stub always returns
        // null.
        return null;
    }

    public XQueryExpression compileQuery(String query) throws XPathException {
        throw new UnsupportedOperationException("StaticQueryContext.compileQuery");
    }

    public void compileLibrary(String query) throws XPathException {
        throw new UnsupportedOperationException("StaticQueryContext.compileLibrary");
    }

    /**
     * The engine copies the other context's settings here, but this stub copies nothing.
     */
    public void copyFrom(StaticQueryContext c) {
    }

    public void setSchemaAware(boolean aware) {
        if (aware) {
            throw new UnsupportedOperationException("Schema-awareness requires the licensed edition");
        }
    }

    public boolean isSchemaAware() {
        return false;
    }

    public void setStreaming(boolean option) {
        if (option) {
            throw new UnsupportedOperationException("Streaming requires the licensed edition");
        }
    }

    public boolean isStreaming() {
        return false;
    }

    private net.sf.saxon.type.ItemType requiredContextItemType = net.sf.saxon.type.AnyItemType.getInstance();

    public void setRequiredContextItemType(net.sf.saxon.type.ItemType type) {
        this.requiredContextItemType = type;
    }

    public net.sf.saxon.type.ItemType getRequiredContextItemType() {
        return requiredContextItemType;
    }

    public void compileLibrary(java.io.Reader source) throws XPathException, java.io.IOException {
        throw new UnsupportedOperationException("StaticQueryContext.compileLibrary");
    }

    public void compileLibrary(java.io.InputStream source, String encoding) throws XPathException, java.io.IOException {
        throw new UnsupportedOperationException("StaticQueryContext.compileLibrary");
    }

    public QueryLibrary getCompiledLibrary(net.sf.saxon.om.NamespaceUri namespace) {
        // No library is ever compiled, so the lookup is always null and the list below is always
        // empty.
        return null;
    }

    public Iterable<QueryLibrary> getCompiledLibraries() {
        return java.util.Collections.emptyList();
    }

    public net.sf.saxon.expr.instruct.Executable makeExecutable() {
        return new net.sf.saxon.expr.instruct.Executable(config);
    }

    private boolean updating;

    public void setUpdatingEnabled(boolean updating) {
        this.updating = updating;
    }

    public boolean isUpdating() {
        return updating;
    }

    private net.sf.saxon.expr.parser.CodeInjector codeInjector;

    public net.sf.saxon.expr.parser.CodeInjector getCodeInjector() {
        return codeInjector;
    }

    public void setCodeInjector(net.sf.saxon.expr.parser.CodeInjector injector) {
        this.codeInjector = injector;
    }
}
