// Stand-in for the engine's type annotation xs:untyped.
package net.sf.saxon.type;

public class Untyped implements SchemaType {
    private static final Untyped THE_INSTANCE = new Untyped();

    public static Untyped getInstance() {
        return THE_INSTANCE;
    }
}
