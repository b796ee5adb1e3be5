package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DatumModus.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="DatumModus"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="absolut"/&gt;
 *     &lt;enumeration value="addieren"/&gt;
 *     &lt;enumeration value="subtrahieren"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "DatumModus")
@XmlEnum
public enum DatumModus {

    @XmlEnumValue("absolut")
    ABSOLUT("absolut"),
    @XmlEnumValue("addieren")
    ADDIEREN("addieren"),
    @XmlEnumValue("subtrahieren")
    SUBTRAHIEREN("subtrahieren");

    private final String value;

    DatumModus(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact against the lowercase schema literals, so "Absolut" is rejected. Null or
     * unknown input throws IllegalArgumentException.
     */
    public static DatumModus fromValue(String value) {
        for (DatumModus item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException(value);
    }

}
