// Stand-in for the engine's HTML 4 serializer.
package net.sf.saxon.serialize;

public class HTML40Emitter extends HTMLEmitter {
}
