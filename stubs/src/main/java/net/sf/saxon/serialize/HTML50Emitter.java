// Stand-in for the engine's HTML 5 serializer.
package net.sf.saxon.serialize;

public class HTML50Emitter extends HTMLEmitter {
}
