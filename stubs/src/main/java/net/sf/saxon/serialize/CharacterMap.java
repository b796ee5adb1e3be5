// Stand-in for the engine's character map.
package net.sf.saxon.serialize;

public class CharacterMap {
}
