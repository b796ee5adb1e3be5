// Stand-in for the engine's receiving content handler.
package net.sf.saxon.event;

public class ReceivingContentHandler {
}
