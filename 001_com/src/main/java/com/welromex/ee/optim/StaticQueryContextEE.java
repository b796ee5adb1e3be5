package com.welromex.ee.optim;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.expr.QueryLibraryImpl;
import com.welromex.expr.StaticQueryContextPE;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.instruct.Executable;
import net.sf.saxon.functions.ExecutableFunctionLibrary;
import net.sf.saxon.functions.FunctionLibraryList;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.query.QueryLibrary;
import net.sf.saxon.query.QueryReader;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryParser;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;

public class StaticQueryContextEE extends StaticQueryContextPE {

    /**
     * Compiled library modules, keyed by module namespace. Compiling a second module with the same
     * namespace replaces the first entry.
     */
    private final Map<NamespaceUri, QueryLibrary> compiledLibraries = new ConcurrentHashMap<>();
    private boolean schemaAware;
    private boolean streaming;

    public StaticQueryContextEE(Configuration config) {
        super(config);
    }

    public StaticQueryContextEE(EnterpriseConfiguration config, boolean initialize) {
        super(config, initialize);
    }

    /**
     * Copy the contents of a StaticQueryContext to this one.
     *
     * @param other the StaticContext whose contents are injected into this one.
     */
    @Override
    public void copyFrom(StaticQueryContext other) {
        super.copyFrom(other);
        // The EE flags are copied only from another EE context. Otherwise this context keeps its
        // own schemaAware and streaming values.
        if (other instanceof StaticQueryContextEE) {
            schemaAware = ((StaticQueryContextEE) other).schemaAware;
            streaming = ((StaticQueryContextEE) other).streaming;
        }
    }

    @Override
    public void setSchemaAware(boolean aware) {
        // Only enabling is licence-checked. The check comes before the assignment, so an exception
        // from it leaves schemaAware unchanged.
        if (aware) {
            getConfiguration().checkLicensedFeature(4,
                                                    "schema-awareness", -1);
        }
        schemaAware = aware;
    }

    @Override
    public boolean isSchemaAware() {
        return schemaAware;
    }

    /**
     * Set whether the query is to be executed in streaming mode. Enabling streaming requires
     * the feature to be licensed, and sets the required context item type to a document node.
     *
     * @param option true if the query is to be executed in streaming mode, false if streaming is to be suppressed;
     */
    @Override
    public void setStreaming(boolean option) {
        streaming = option;
        // Turning streaming off does not reset the required context item type set by an earlier
        // call with true.
        if (option) {
            getConfiguration().checkLicensedFeature(4,
                                                    "streaming", -1);
            setRequiredContextItemType(NodeKindTest.DOCUMENT);
        }
    }

    @Override
    public boolean isStreaming() {
        return streaming;
    }

    @Override
    public void compileLibrary(final String query) throws XPathException {
        try {
            Configuration config = getConfiguration();
            getConfiguration().checkLicensedFeature(4,
                                                    "separate XQuery compilation", -1);

            // Each library gets its own executable. Its function library list holds only an
            // ExecutableFunctionLibrary over the configuration.
            Executable executable = makeExecutable();
            FunctionLibraryList libList = new FunctionLibraryList();
            libList.addFunctionLibrary(new ExecutableFunctionLibrary(config));
            executable.setFunctionLibrary(libList);

            QueryLibrary topModule = new QueryLibraryImpl(this);
            executable.setTopLevelPackage(topModule.getPackageData());
            topModule.setExecutable(executable);
            // The module is parsed as a library, not a main module.
            topModule.setIsMainModule(false);

            // Parse the library module

            XQueryParser qp =
                    (XQueryParser) config.newExpressionParser("XQ", isUpdating(), topModule);
            // The injector is passed on only when one is set; otherwise the parser keeps its own
            // default.
            if (getCodeInjector() != null) {
                qp.setCodeInjector(getCodeInjector());
            }
            qp.parseLibraryModule(query, topModule);

            // Bind all references to variables and functions

            topModule.bindUnboundFunctionCalls();
            // Binding must follow the parse, because the calls and references only exist once the
            // module is parsed. It also comes before the module is published for import by other
            // modules.
            topModule.bindUnboundVariables();

            // Save the query library so it can be used for imports by other modules
            compiledLibraries.put(topModule.getModuleNamespace(), topModule);

            // Fix up the module and register it with the executable
            executable.fixupQueryModules(topModule);
            executable.addQueryLibraryModule(topModule);

        } catch (UncheckedXPathException e) {
            // Unchecked XPath errors raised inside parsing or binding are unwrapped, so callers
            // see a checked XPathException. Other runtime exceptions pass through.
            throw e.getXPathException();
        }

    }

    /**
     * Compile a library module, adding the functions and global variables to those already available
     * for use
     *
     * @param source the source Reader holding the query that is to be compiled.
     * @throws net.sf.saxon.trans.XPathException
     *          if the query has static errors
     */
    @Override
    public void compileLibrary(Reader source)
            throws XPathException, IOException {
        // The whole reader is buffered in memory in 4096-char chunks before compiling. The reader
        // is not closed here.
        char[] buffer = new char[4096];
        StringBuilder sb = new StringBuilder(4096);
        while (true) {
            int n = source.read(buffer);
            // Reader.read returns -1 at end of input. A zero count is not treated as the end; it
            // just appends nothing.
            if (isFinished(n)) {
                break;
            }
            sb.append(buffer, 0, n);
        }
        compileLibrary(sb.toString());
    }

    /**
     * Just for clarity -- this method encapsulates the logic that a negative value means end of file.
     * @param indicator result code of a method call.
     * @return true if the call indicates end-of-file.
     */
    private boolean isFinished(int indicator) {
        return indicator < 0;
    }

    /**
     * Compile a library module, adding the functions and global variables to those already available
     * for use
     *
     * @param source  the source file holding the query that is to be compiled.
     * @param encoding the encoding to be used if this is known externally. It may be null.
     * @throws net.sf.saxon.trans.XPathException
     *          if the query has static errors
     * @throws java.io.IOException       if the query cannot be read
     */
    @Override
    public void compileLibrary(InputStream source, String encoding)
            throws XPathException, IOException {

        // When encoding is null, the decoding is left to QueryReader. Characters are checked
        // against the configuration's valid-character checker.
        String query = QueryReader.readInputStream(source, encoding, getConfiguration().getValidCharacterChecker());
        compileLibrary(query);
    }

    /**
     * Get the previously-compiled library module corresponding to a given module URI
     *
     * @param namespace the URI of the required module
     * @return the library module, or null if none has been compiled
     */
    @Override
    public QueryLibrary getCompiledLibrary(NamespaceUri namespace) {
        // Returns null when no library with this namespace has been compiled.
        return compiledLibraries.get(namespace);
    }

    @Override
    public Iterable<QueryLibrary> getCompiledLibraries() {
        // A live view of the map values, not a snapshot. Iterating is weakly consistent with
        // concurrent compiles.
        return compiledLibraries.values();
    }
}
