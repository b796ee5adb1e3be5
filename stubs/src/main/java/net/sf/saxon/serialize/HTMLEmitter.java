// Stand-in for the engine's HTML serializer.
package net.sf.saxon.serialize;

public abstract class HTMLEmitter extends XMLEmitter {
}
