// Stand-in for the engine's affinity.
package net.sf.saxon.type;

public class Affinity {
}
