// Stand-in for the engine's Unicode string holding 8-bit characters.
package net.sf.saxon.str;

public class Twine8 extends UnicodeString {

    public Twine8(String value) {
        super(value);
    }
}
