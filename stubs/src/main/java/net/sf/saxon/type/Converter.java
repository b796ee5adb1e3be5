// Stand-in for the engine's converter.
package net.sf.saxon.type;

public class Converter {
}
