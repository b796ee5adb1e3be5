// Stand-in for the engine's invalidity handler wrapping error reporter.
package net.sf.saxon.lib;

public class InvalidityHandlerWrappingErrorReporter {
}
