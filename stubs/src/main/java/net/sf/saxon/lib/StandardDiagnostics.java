// Stand-in for the engine's diagnostics (stack traces of the evaluation context).
package net.sf.saxon.lib;

import net.sf.saxon.expr.XPathContext;

public class StandardDiagnostics {
    public void logStackTrace(XPathContext context, Logger out, int detailLevel) {
        // Throws here, unlike Saxon, which writes the trace.
        throw new UnsupportedOperationException("StandardDiagnostics.logStackTrace");
    }
}
