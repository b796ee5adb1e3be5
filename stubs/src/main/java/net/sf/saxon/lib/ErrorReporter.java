// Stand-in for the engine's error reporter hook.
package net.sf.saxon.lib;

import net.sf.saxon.s9api.XmlProcessingError;

public interface ErrorReporter {

    void report(XmlProcessingError error);
}
