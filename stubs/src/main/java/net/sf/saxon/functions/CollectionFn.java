// Stand-in for the engine's collection fn.
package net.sf.saxon.functions;

public class CollectionFn {
}
