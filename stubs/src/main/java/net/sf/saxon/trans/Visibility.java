// Stand-in for the engine's visibility.
package net.sf.saxon.trans;

public class Visibility {
}
