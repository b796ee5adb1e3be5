// Stand-in for the engine's proxy outputter.
package net.sf.saxon.event;

public class ProxyOutputter {
}
