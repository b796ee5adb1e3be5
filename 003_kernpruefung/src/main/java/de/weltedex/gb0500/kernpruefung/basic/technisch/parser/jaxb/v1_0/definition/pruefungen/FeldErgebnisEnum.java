/*
 * Maps the XML values liste and einzelnesFeld onto two constants. value() returns the same string
 * that @XmlEnumValue binds.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "feldErgebnisEnum")
@XmlEnum
public enum FeldErgebnisEnum {

    @XmlEnumValue("liste")
    LISTE("liste"),
    @XmlEnumValue("einzelnesFeld")
    EINZELNES_FELD("einzelnesFeld");

    private final String value;

    FeldErgebnisEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Needs an exact match: for example, "Liste" finds nothing and throws IllegalArgumentException
     * carrying the input.
     */
    public static FeldErgebnisEnum fromValue(String v) {
        for (FeldErgebnisEnum c: FeldErgebnisEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
