// Stand-in for the engine's invalidity report generator.
package net.sf.saxon.lib;

public class InvalidityReportGenerator {
}
