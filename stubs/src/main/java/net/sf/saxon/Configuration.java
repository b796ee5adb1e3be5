// Stand-in for the engine's configuration: holds the factory for error reporters.
package net.sf.saxon;

import java.util.function.Function;

import net.sf.saxon.lib.ErrorReporter;

public class Configuration {

    private Function<Configuration, ErrorReporter> errorReporterFactory;

    public void setErrorReporterFactory(Function<Configuration, ErrorReporter> factory) {
        this.errorReporterFactory = factory;
    }

    public Function<Configuration, ErrorReporter> getErrorReporterFactory() {
        return errorReporterFactory;
    }
}
