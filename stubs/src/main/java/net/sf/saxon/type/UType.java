// Stand-in for the engine's U type.
package net.sf.saxon.type;

public class UType {
}
