// Stand-in for the engine's JP converter.
package net.sf.saxon.expr;

public class JPConverter {
    /**
     * Throws here; Saxon picks a converter for the class.
     */
    public static JPConverter allocate(Class<?> javaClass, java.lang.reflect.Type genericType, net.sf.saxon.Configuration config) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("JPConverter.allocate");
    }

    public net.sf.saxon.om.Sequence convert(Object object, XPathContext context) throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("JPConverter.convert");
    }
}
