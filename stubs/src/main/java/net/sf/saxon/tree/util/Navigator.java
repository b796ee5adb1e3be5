// Stand-in for the engine's navigator.
package net.sf.saxon.tree.util;

public class Navigator {
}
