// Stand-in for the engine's error reporter to listener.
package net.sf.saxon.lib;

public class ErrorReporterToListener {
}
