// Stand-in for the engine's streaming transformer impl.
package net.sf.saxon.jaxp;

public class StreamingTransformerImpl {
}
