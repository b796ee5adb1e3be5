// Stand-in for the engine's sink outputter.
package net.sf.saxon.event;

public class SinkOutputter {
}
