// Stand-in for the engine's resource resolver delegate.
package net.sf.saxon.lib;

public class ResourceResolverDelegate implements ResourceResolver {
    private final java.util.function.Function<ResourceRequest, javax.xml.transform.Source> function;

    public ResourceResolverDelegate(java.util.function.Function<ResourceRequest, javax.xml.transform.Source> function) {
        this.function = function;
    }

    @Override
    public javax.xml.transform.Source resolve(ResourceRequest request) throws net.sf.saxon.trans.XPathException {
        return function.apply(request);
    }
}
