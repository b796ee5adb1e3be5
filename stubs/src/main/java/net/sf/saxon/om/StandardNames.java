// Stand-in for the engine's standard names.
package net.sf.saxon.om;

public class StandardNames {
}
