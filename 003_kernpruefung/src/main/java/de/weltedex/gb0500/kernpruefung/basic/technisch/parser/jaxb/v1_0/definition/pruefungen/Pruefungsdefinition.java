/*
 * Binds the ordered list of checking units of a field check. The unmarshaller fills the field
 * directly in document order, and adjustment processing then rearranges that same list.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Pruefungseinheiten einer Feldpruefung in der Reihenfolge, in der sie ausgefuehrt werden.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Pruefungsdefinition", propOrder = {
    "pruefungseinheit"
})
public class Pruefungsdefinition {

    @XmlElement(name = "Pruefungseinheit")
    protected List<Pruefungseinheit> pruefungseinheit;

    // Returns the live list, creating it empty when the XML had no units. Edits made through it
    // change the definition in place.
    public List<Pruefungseinheit> getPruefungseinheit() {
        if (pruefungseinheit == null) {
            pruefungseinheit = new ArrayList<Pruefungseinheit>();
        }
        return this.pruefungseinheit;
    }

}
