// Stand-in for the engine's empty.
package net.sf.saxon.functions;

public class Empty {
}
