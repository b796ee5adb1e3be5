// Stand-in for the engine's declared streamability of a stylesheet function.
package net.sf.saxon.trans;

public enum FunctionStreamability {
    UNCLASSIFIED, ABSORBING, INSPECTION, FILTER, SHALLOW_DESCENT, DEEP_DESCENT, ASCENT;

    public boolean isStreaming() {
        return this != UNCLASSIFIED;
    }
}
