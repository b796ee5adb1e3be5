// Stand-in for the engine's X path factory impl.
package net.sf.saxon.xpath;

public class XPathFactoryImpl {
}
