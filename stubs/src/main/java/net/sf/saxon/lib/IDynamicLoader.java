// Stand-in for the engine's loader of classes by name.
package net.sf.saxon.lib;

import net.sf.saxon.trans.XPathException;

public interface IDynamicLoader {

    Class<?> getClass(String className, ClassLoader classLoader) throws XPathException;

    Object getInstance(String className, ClassLoader classLoader) throws XPathException;
}
