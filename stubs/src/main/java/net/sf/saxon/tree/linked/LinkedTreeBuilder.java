// Stand-in for the engine's linked tree builder.
package net.sf.saxon.tree.linked;

public class LinkedTreeBuilder {
}
