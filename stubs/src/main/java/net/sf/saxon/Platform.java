// Stand-in for the engine's platform services.
package net.sf.saxon;

import java.io.InputStream;
import java.util.List;

import net.sf.saxon.lib.IDynamicLoader;
import net.sf.saxon.trans.DynamicLoader;

public interface Platform {

    default void initialize(Configuration config) {
    }

    default boolean isJava() {
        return true;
    }

    default boolean hasICUNumberer() {
        return false;
    }

    default IDynamicLoader getDefaultDynamicLoader() {
        return new DynamicLoader();
    }

    default InputStream locateResource(String filename, List<String> messages) {
        return Platform.class.getClassLoader().getResourceAsStream(filename);
    }
}
