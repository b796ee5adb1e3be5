// Stand-in for the engine's content handler proxy.
package net.sf.saxon.event;

public class ContentHandlerProxy {
}
