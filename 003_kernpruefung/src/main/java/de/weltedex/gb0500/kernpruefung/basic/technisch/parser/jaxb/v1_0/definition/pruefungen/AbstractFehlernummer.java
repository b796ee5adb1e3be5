package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * <p>Java class for AbstractFehlernummer complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="AbstractFehlernummer"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;attribute name="pruefungseinheitRef" use="required" type="{http://www.w3.org/2001/XMLSchema}anySimpleType" /&gt;
 *       &lt;attribute name="fehlerArt" type="{pruefungen.definition.kernpruefung}FehlerArt" /&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AbstractFehlernummer")
@XmlSeeAlso({
    // Both concrete error-number types are listed here so that JAXB knows them when it builds its
    // context. A subtype left off this list cannot be bound through the abstract base.
    Fehlernummer.class,
    FehlernummerMitIndex.class
})
public abstract class AbstractFehlernummer {

    // This attribute is an IDREF. During unmarshalling JAXB resolves it to the Pruefungseinheit
    // object whose XmlID matches within the same document. If no ID matches, the field stays null
    // even though the attribute is required.
    @XmlAttribute(name = "pruefungseinheitRef", required = true)
    @XmlSchemaType(name = "anySimpleType")
    @XmlIDREF
    protected Pruefungseinheit pruefungseinheitRef;
    // The schema marks this attribute optional. Callers should read it through getFehlerArt to get
    // the FEHLER default.
    @XmlAttribute(name = "fehlerArt")
    protected FehlerArt fehlerArt;

    /**
     * Gets the value of the pruefungseinheitRef property.
     * 
     * @return
     *     possible object is
     *     {@link Pruefungseinheit }
     *     
     */
    public Pruefungseinheit getPruefungseinheitRef() {
        return pruefungseinheitRef;
    }

    /**
     * Sets the value of the pruefungseinheitRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link Pruefungseinheit }
     *     
     */
    public void setPruefungseinheitRef(Pruefungseinheit value) {
        this.pruefungseinheitRef = value;
    }

    /**
     * Gets the value of the fehlerArt property.
     * 
     * @return
     *     possible object is
     *     {@link FehlerArt }
     *     
     */
    public FehlerArt getFehlerArt() {
        // When fehlerArt is absent, the getter reports FEHLER. The field itself stays null, so
        // marshalling omits the attribute instead of writing the default.
        if (fehlerArt == null) {
            return FehlerArt.FEHLER;
        } else {
            return fehlerArt;
        }
    }

    /**
     * Sets the value of the fehlerArt property.
     * 
     * @param value
     *     allowed object is
     *     {@link FehlerArt }
     *     
     */
    public void setFehlerArt(FehlerArt value) {
        this.fehlerArt = value;
    }

}
