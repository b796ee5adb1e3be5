// Stand-in for the engine's type of wrapped objects of one Java class.
package net.sf.saxon.type;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;

public class JavaExternalObjectType extends AnyExternalObjectType {
    private final Class<?> javaClass;

    public JavaExternalObjectType(Class<?> javaClass) {
        this.javaClass = javaClass;
    }

    public static JavaExternalObjectType of(Class<?> javaClass) {
        return new JavaExternalObjectType(javaClass);
    }

    public Class<?> getJavaClass() {
        return javaClass;
    }

    public static StructuredQName classNameToQName(String className) {
        return new StructuredQName("jt", NamespaceUri.JAVA_TYPE, className.replace('$', '-'));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JavaExternalObjectType && javaClass == ((JavaExternalObjectType) o).javaClass;
    }

    @Override
    public int hashCode() {
        return javaClass.hashCode();
    }

    @Override
    public String toString() {
        return "jt:" + javaClass.getName();
    }
}
