// Stand-in for the engine's outputter event buffer.
package net.sf.saxon.event;

public class OutputterEventBuffer {
}
