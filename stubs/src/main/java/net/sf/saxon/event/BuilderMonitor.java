// Stand-in for the engine's builder monitor.
package net.sf.saxon.event;

public class BuilderMonitor {
}
