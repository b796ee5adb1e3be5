// Stand-in for the engine's insert before.
package net.sf.saxon.functions;

public class InsertBefore {
}
