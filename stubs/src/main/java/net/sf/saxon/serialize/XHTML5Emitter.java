// Stand-in for the engine's XHTML 5 serializer.
package net.sf.saxon.serialize;

public class XHTML5Emitter extends XMLEmitter {
}
