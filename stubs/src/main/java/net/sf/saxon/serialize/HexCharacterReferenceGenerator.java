// Stand-in for the engine's hexadecimal character reference writer.
package net.sf.saxon.serialize;

import java.io.IOException;

import net.sf.saxon.str.UnicodeWriter;

public class HexCharacterReferenceGenerator implements CharacterReferenceGenerator {

    public static final HexCharacterReferenceGenerator THE_INSTANCE = new HexCharacterReferenceGenerator();

    @Override
    public void outputCharacterReference(int charval, UnicodeWriter writer) throws IOException {
        writer.write("&#x" + Integer.toHexString(charval) + ";");
    }
}
