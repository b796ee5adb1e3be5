// Stand-in for the engine's valve.
package net.sf.saxon.event;

public class Valve {
}
