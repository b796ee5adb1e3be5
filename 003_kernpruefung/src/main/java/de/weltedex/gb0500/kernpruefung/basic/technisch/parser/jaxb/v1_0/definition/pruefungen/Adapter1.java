/*
 * Lets JAXB bind a Character field to an XML string by handing both directions to
 * StringCharConverter.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.extension.StringCharConverter;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

public class Adapter1
    extends XmlAdapter<String, Character>
{

    @Override
    public Character unmarshal(final String value) {
        // Reading goes through parseString, and marshal below is its counterpart through
        // printString.
        return StringCharConverter.parseString(value);
    }

    @Override
    public String marshal(final Character value) {
        return StringCharConverter.printString(value);
    }
}
