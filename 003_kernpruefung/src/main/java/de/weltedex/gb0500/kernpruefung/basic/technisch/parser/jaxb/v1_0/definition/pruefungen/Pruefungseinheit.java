/*
 * Maps one checking unit: a required id attribute plus an ordered list of checks. Each check is
 * wrapped in a JAXBElement. Because the id is an XmlID, IDREF attributes anywhere in the same
 * unmarshalled document resolve to this very object. Adjustments and error numbers rely on that
 * object identity.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlID;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Eine Pruefungseinheit fasst Pruefungen unter einer dokumentweit eindeutigen Id zusammen, auf die
 * Anpassungen und Fehlernummern verweisen.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Pruefungseinheit", propOrder = {
    "pruefung"
})
public class Pruefungseinheit {

    // XmlElementRef with JAXBElement lets any element substitutable for Pruefung appear here.
    // Callers must use getValue() to reach the concrete check, for example a PruefungLaenge.
    @XmlElementRef(name = "Pruefung", namespace = "pruefungen.definition.kernpruefung", type = JAXBElement.class, required = false)
    protected List<JAXBElement<? extends Pruefung>> pruefung;
    // Marked as XmlID, this value is the key that XmlIDREF fields such as pruefungseinheitRef are
    // resolved against. It must therefore be unique across the whole document, not just within one
    // definition.
    @XmlAttribute(name = "id", required = true)
    @XmlID
    protected String id;

    // Returns the live list, created empty if the unit had no checks.
    public List<JAXBElement<? extends Pruefung>> getPruefung() {
        if (pruefung == null) {
            pruefung = new ArrayList<JAXBElement<? extends Pruefung>>();
        }
        return this.pruefung;
    }

    public String getId() {
        return id;
    }

}
