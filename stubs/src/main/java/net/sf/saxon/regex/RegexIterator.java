// Stand-in for the engine's regex iterator.
package net.sf.saxon.regex;

public class RegexIterator {
}
