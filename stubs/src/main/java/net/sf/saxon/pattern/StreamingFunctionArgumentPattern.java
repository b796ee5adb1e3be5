// Stand-in for the engine's streaming function argument pattern.
package net.sf.saxon.pattern;

public class StreamingFunctionArgumentPattern {
}
