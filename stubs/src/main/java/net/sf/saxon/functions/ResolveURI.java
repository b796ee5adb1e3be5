// Stand-in for the engine's fn:resolve-uri (its static resolver only).
package net.sf.saxon.functions;

import java.net.URI;
import java.net.URISyntaxException;

public class ResolveURI {

    public static URI makeAbsolute(String relativeURI, String base) throws URISyntaxException {
        return base == null ? new URI(relativeURI) : new URI(base).resolve(relativeURI);
    }
}
