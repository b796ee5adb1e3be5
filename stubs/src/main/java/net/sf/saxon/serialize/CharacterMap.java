// Stand-in for the engine's character map.
package net.sf.saxon.serialize;

public class CharacterMap {
    public void export(net.sf.saxon.trace.ExpressionPresenter out) {
        throw new UnsupportedOperationException("CharacterMap.export");
    }
}
