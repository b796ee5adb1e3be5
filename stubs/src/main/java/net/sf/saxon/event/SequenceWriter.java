// Stand-in for the engine's sequence writer.
package net.sf.saxon.event;

public class SequenceWriter {
}
