// Stand-in for the engine's XHTML 1 serializer.
package net.sf.saxon.serialize;

public class XHTML1Emitter extends XMLEmitter {
}
