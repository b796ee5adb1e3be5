// Stand-in for the engine's empty type xs:error.
package net.sf.saxon.type;

public class ErrorType extends net.sf.saxon.pattern.NodeTest implements SimpleType {
    private static final ErrorType THE_INSTANCE = new ErrorType();

    public static ErrorType getInstance() {
        return THE_INSTANCE;
    }

    @Override
    public String toString() {
        return "xs:error";
    }
}
