// Stand-in for the engine's Unicode string holding BMP characters only.
package net.sf.saxon.str;

public class BMPString extends UnicodeString {

    private BMPString(String value) {
        super(value);
    }

    public static BMPString of(String value) {
        return new BMPString(value);
    }
}
