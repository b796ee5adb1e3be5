// Stand-in for the engine's JAXP transformer factory.
package net.sf.saxon;

public class TransformerFactoryImpl {

    public TransformerFactoryImpl(Configuration config) {
    }
}
