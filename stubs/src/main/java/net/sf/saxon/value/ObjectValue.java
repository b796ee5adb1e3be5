// Stand-in for the engine's item wrapping a Java object of a declared class.
package net.sf.saxon.value;

import java.util.Objects;

import net.sf.saxon.om.Genre;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;

public class ObjectValue<T> implements AnyExternalObject {
    private final T value;
    private final Class<?> declaredClass;

    public ObjectValue(T object) {
        this(object, object.getClass());
    }

    public ObjectValue(T object, Class<?> declaredClass) {
        this.value = object;
        this.declaredClass = declaredClass;
    }

    public T getObject() {
        return value;
    }

    @Override
    public Object getWrappedObject() {
        return value;
    }

    @Override
    public Genre getGenre() {
        return Genre.EXTERNAL;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return StringView.of(value.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ObjectValue && Objects.equals(value, ((ObjectValue<?>) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    public Class<?> getInterface() {
        return declaredClass.isInterface() ? declaredClass : null;
    }
}
