// Stand-in for the engine's outputter event.
package net.sf.saxon.event;

public class OutputterEvent {
}
