package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.XmlValue;

/**
 * <p>Java class for DatumsManipulation complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DatumsManipulation"&gt;
 *   &lt;simpleContent&gt;
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema&gt;integer"&gt;
 *       &lt;attribute name="modus" use="required" type="{pruefungen.definition.kernpruefung}DatumModus" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/simpleContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DatumsManipulation", propOrder = {
    "value"
})
public class DatumsManipulation {

    // The element text is bound to a primitive int, so a missing value reads as 0. Text outside
    // the int range cannot be held here, even though the schema base type is xs:integer.
    @XmlValue
    protected int value;
    // Required by the schema but not enforced without validation, so getModus may return null.
    @XmlAttribute(name = "modus", required = true)
    protected DatumModus modus;

    public int getValue() {
        return value;
    }

    public void setValue(final int value) {
        this.value = value;
    }

    /**
     * Gets the value of the modus property.
     * 
     * @return
     *     possible object is
     *     {@link DatumModus }
     *     
     */
    public DatumModus getModus() {
        return modus;
    }

    /**
     * Sets the value of the modus property.
     * 
     * @param value
     *     allowed object is
     *     {@link DatumModus }
     *     
     */
    public void setModus(DatumModus value) {
        this.modus = value;
    }

}
