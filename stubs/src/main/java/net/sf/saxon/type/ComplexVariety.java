// Stand-in for the engine's complex variety.
package net.sf.saxon.type;

public class ComplexVariety {
}
