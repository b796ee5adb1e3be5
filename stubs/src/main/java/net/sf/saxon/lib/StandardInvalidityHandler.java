// Stand-in for the engine's standard invalidity handler.
package net.sf.saxon.lib;

public class StandardInvalidityHandler {
}
