// Stand-in for the engine's key fn.
package net.sf.saxon.functions;

public class KeyFn {
}
