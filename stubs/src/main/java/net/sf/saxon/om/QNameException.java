// Stand-in for the engine's Q name exception.
package net.sf.saxon.om;

public class QNameException extends Exception {

    public QNameException(String message) {
        super(message);
    }
}
