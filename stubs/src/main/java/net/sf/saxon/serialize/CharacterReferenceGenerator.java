// Stand-in for the engine's writer of character references.
package net.sf.saxon.serialize;

import java.io.IOException;

import net.sf.saxon.str.UnicodeWriter;

public interface CharacterReferenceGenerator {

    void outputCharacterReference(int charval, UnicodeWriter writer) throws IOException;
}
