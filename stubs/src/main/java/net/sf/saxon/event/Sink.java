// Stand-in for the engine's sink.
package net.sf.saxon.event;

public class Sink {
}
