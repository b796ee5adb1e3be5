// Stand-in for the engine's source document.
package net.sf.saxon.expr.instruct;

public class SourceDocument {
}
