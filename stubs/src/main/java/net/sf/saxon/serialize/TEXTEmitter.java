// Stand-in for the engine's text serializer.
package net.sf.saxon.serialize;

public class TEXTEmitter extends XMLEmitter {
}
