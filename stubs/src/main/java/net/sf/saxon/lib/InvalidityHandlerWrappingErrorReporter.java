// Stand-in for the engine's invalidity handler wrapping error reporter.
package net.sf.saxon.lib;

import net.sf.saxon.om.Sequence;

public class InvalidityHandlerWrappingErrorReporter implements InvalidityHandler {

    private final ErrorReporter errorReporter;

    public InvalidityHandlerWrappingErrorReporter(ErrorReporter reporter) {
        this.errorReporter = reporter;
    }

    public ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    @Override
    public void startReporting(String systemId) {
    }

    @Override
    public void reportInvalidity(Invalidity failure) {
        if (errorReporter != null && failure instanceof net.sf.saxon.type.ValidationFailure) {
            errorReporter.report(new net.sf.saxon.trans.XmlProcessingException(
                    ((net.sf.saxon.type.ValidationFailure) failure).makeException()));
        }
    }


    @Override
    public Sequence endReporting() {
        return null;
    }
}

