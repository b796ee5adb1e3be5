// Stand-in for the engine's streaming function argument pattern.
package net.sf.saxon.pattern;

public class StreamingFunctionArgumentPattern extends Pattern {

    private static final StreamingFunctionArgumentPattern THE_INSTANCE = new StreamingFunctionArgumentPattern();

    public static StreamingFunctionArgumentPattern getInstance() {
        return THE_INSTANCE;
    }
}
