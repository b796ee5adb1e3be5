// Stand-in for the engine's missing component exception.
package net.sf.saxon.type;

public class MissingComponentException extends RuntimeException {

    public MissingComponentException(String message) {
        super(message);
    }
}
