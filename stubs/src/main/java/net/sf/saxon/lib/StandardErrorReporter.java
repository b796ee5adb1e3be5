// Stand-in for the engine's standard error reporter.
package net.sf.saxon.lib;

public class StandardErrorReporter {
}
