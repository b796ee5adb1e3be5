package com.welromex.serialize;

import java.io.IOException;

import net.sf.saxon.serialize.CharacterReferenceGenerator;
import net.sf.saxon.str.UnicodeWriter;

/**
 * Implements character references using decimal digits, for example &amp;#32;
 */

public class DecimalCharacterReferenceGenerator implements CharacterReferenceGenerator {

    /**
     * The generator holds no state, so one shared instance serves every emitter. The private
     * constructor prevents any others.
     */
    public static final DecimalCharacterReferenceGenerator THE_INSTANCE = new DecimalCharacterReferenceGenerator();

    private DecimalCharacterReferenceGenerator() {
    }

    /**
     * Output a character reference for a character that cannot be represented in the selected encoding
     *
     * @param charval The character to be represented
     * @param writer  the writer to which the representation of the character is to be written
     */

    @Override
    public void outputCharacterReference(int charval, UnicodeWriter writer) throws IOException {
        writer.writeCodePoint('&');
        writer.writeCodePoint('#');
        // The full code point is written in decimal. For example, 233 gives "&#233;" and 128512
        // gives the single reference "&#128512;".
        writer.write(Integer.toString(charval));
        writer.writeCodePoint(';');
    }

}
