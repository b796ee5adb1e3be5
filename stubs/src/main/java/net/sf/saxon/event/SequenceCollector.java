// Stand-in for the engine's sequence collector.
package net.sf.saxon.event;

public class SequenceCollector {
}
