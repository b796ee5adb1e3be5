// Stand-in for the engine's resource loader (opens URLs).
package net.sf.saxon.resource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import net.sf.saxon.Configuration;

public class ResourceLoader {
    public static URLConnection urlConnection(URL url) throws IOException {
        return url.openConnection();
    }

    public static InputStream urlStream(Configuration config, String url) throws IOException {
        return urlConnection(new URL(url)).getInputStream();
    }
}
