// Stand-in for the engine's standard URI checker.
package net.sf.saxon.lib;

public class StandardURIChecker {
}
