// Stand-in for the engine's loader of classes by name, with a table of known classes.
package net.sf.saxon.trans;

import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.lib.IDynamicLoader;

public class DynamicLoader implements IDynamicLoader {

    protected Map<String, Class<?>> knownClasses = new HashMap<>();

    public DynamicLoader() {
        registerKnownClasses();
    }

    protected void registerKnownClasses() {
    }

    @Override
    public Class<?> getClass(String className, ClassLoader classLoader) throws XPathException {
        Class<?> known = knownClasses.get(className);
        if (known != null) {
            return known;
        }
        try {
            return classLoader == null ? Class.forName(className) : classLoader.loadClass(className);
        } catch (ClassNotFoundException | LinkageError e) {
            throw new XPathException("Failed to load " + className, e);
        }
    }

    @Override
    public Object getInstance(String className, ClassLoader classLoader) throws XPathException {
        try {
            return getClass(className, classLoader).getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new XPathException("Failed to instantiate class " + className, e);
        }
    }
}
