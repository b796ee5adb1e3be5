// Stand-in for the engine's type of all external (wrapped Java) objects.
package net.sf.saxon.type;

public class AnyExternalObjectType implements ItemType {
    public static final AnyExternalObjectType THE_INSTANCE = new AnyExternalObjectType();

    @Override
    public String toString() {
        return "jt:java.lang.Object";
    }
}
