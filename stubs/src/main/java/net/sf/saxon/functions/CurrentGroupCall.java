// Stand-in for the engine's current group call.
package net.sf.saxon.functions;

public class CurrentGroupCall {
}
