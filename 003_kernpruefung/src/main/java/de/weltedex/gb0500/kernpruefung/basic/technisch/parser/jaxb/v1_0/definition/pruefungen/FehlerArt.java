package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for FehlerArt.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="FehlerArt"&gt;
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string"&gt;
 *     &lt;enumeration value="Fehler"/&gt;
 *     &lt;enumeration value="Hinweis"/&gt;
 *   &lt;/restriction&gt;
 * &lt;/simpleType&gt;
 * </pre>
 * 
 */
@XmlType(name = "FehlerArt")
@XmlEnum
public enum FehlerArt {

    @XmlEnumValue("Fehler")
    FEHLER("Fehler"),
    @XmlEnumValue("Hinweis")
    HINWEIS("Hinweis");

    private final String value;

    FehlerArt(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * The lookup is case-sensitive against "Fehler" and "Hinweis". Null or other text throws
     * IllegalArgumentException.
     */
    public static FehlerArt fromValue(String value) {
        for (FehlerArt item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        throw new IllegalArgumentException(value);
    }

}
