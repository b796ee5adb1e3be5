// Stand-in for the engine's static query context factory.
package net.sf.saxon.lib;

public class StaticQueryContextFactory {
    public net.sf.saxon.query.StaticQueryContext newStaticQueryContext(net.sf.saxon.Configuration config, boolean copyFromDefault) {
        return new net.sf.saxon.query.StaticQueryContext(config, copyFromDefault);
    }
}
