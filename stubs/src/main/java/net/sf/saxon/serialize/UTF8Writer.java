// Stand-in for the engine's UTF 8 writer.
package net.sf.saxon.serialize;

public class UTF8Writer {
}
