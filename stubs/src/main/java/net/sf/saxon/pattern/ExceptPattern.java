// Stand-in for the engine's except pattern.
package net.sf.saxon.pattern;

public class ExceptPattern {
}
