// Stand-in for the engine's call of an integrated extension function.
package net.sf.saxon.lib;

public abstract class ExtensionFunctionCall {

    public Object getStreamingImplementation() {
        return null;
    }
}
