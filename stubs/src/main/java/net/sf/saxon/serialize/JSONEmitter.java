// Stand-in for the engine's JSON emitter.
package net.sf.saxon.serialize;

public class JSONEmitter {
}
