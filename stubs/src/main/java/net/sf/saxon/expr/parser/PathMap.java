// Stand-in for the engine's path map.
package net.sf.saxon.expr.parser;

public class PathMap {
}
