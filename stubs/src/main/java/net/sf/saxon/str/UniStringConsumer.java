// Stand-in for the engine's uni string consumer.
package net.sf.saxon.str;

public interface UniStringConsumer {

    default void open() throws net.sf.saxon.trans.XPathException {
    }

    UniStringConsumer accept(UnicodeString chars) throws net.sf.saxon.trans.XPathException;

    default void close() throws net.sf.saxon.trans.XPathException {
    }
}
