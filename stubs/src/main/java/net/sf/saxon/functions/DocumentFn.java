// Stand-in for the engine's document fn.
package net.sf.saxon.functions;

public class DocumentFn {
}
