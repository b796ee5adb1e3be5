// Stand-in for the engine's resolver that fetches a resource directly from its URI.
package net.sf.saxon.lib;

import net.sf.saxon.Configuration;

public class DirectResourceResolver implements ResourceResolver {

    private final Configuration config;

    public DirectResourceResolver(Configuration config) {
        this.config = config;
    }
}
