/*
 * Maps the four date format strings allowed in the XML onto constants. @XmlEnumValue drives JAXB
 * binding, and value() and fromValue convert by hand in each direction.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlEnum;
import jakarta.xml.bind.annotation.XmlEnumValue;
import jakarta.xml.bind.annotation.XmlType;

@XmlType(name = "dateFormatEnum")
@XmlEnum
public enum DateFormatEnum {

    @XmlEnumValue("xs:date")
    XS_DATE("xs:date"),
    @XmlEnumValue("xs:dateTime")
    XS_DATE_TIME("xs:dateTime"),
    @XmlEnumValue("yyyyMMdd")
    YYYY_M_MDD("yyyyMMdd"),
    @XmlEnumValue("yyyyMMddHHmmss")
    YYYY_M_MDD_H_HMMSS("yyyyMMddHHmmss");

    private final String value;

    DateFormatEnum(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans values() in declaration order. The match is exact and case sensitive, so an unknown
     * string or null throws IllegalArgumentException.
     */
    public static DateFormatEnum fromValue(String v) {
        for (DateFormatEnum c: DateFormatEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
