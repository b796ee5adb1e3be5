// Stand-in for the engine's outputter.
package net.sf.saxon.event;

public class Outputter {
}
