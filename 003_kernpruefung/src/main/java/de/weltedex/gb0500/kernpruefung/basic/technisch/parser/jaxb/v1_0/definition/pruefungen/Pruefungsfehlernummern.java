/*
 * Binds a plain list of Fehlernummer elements in document order, exposed through a lazily created
 * live list.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Pruefungsfehlernummern", propOrder = {
    "fehlernummer"
})
public class Pruefungsfehlernummern {

    @XmlElement(name = "Fehlernummer")
    protected List<Fehlernummer> fehlernummer;

    // Never returns null. When no Fehlernummer element is present, it yields an empty list that
    // callers may fill.
    public List<Fehlernummer> getFehlernummer() {
        if (fehlernummer == null) {
            fehlernummer = new ArrayList<Fehlernummer>();
        }
        return this.fehlernummer;
    }

}
