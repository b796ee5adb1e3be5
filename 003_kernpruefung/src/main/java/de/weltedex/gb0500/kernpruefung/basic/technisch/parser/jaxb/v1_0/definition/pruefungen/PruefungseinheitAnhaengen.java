/*
 * Wraps the units to add at the end of a field check's definition. It exposes them as a lazily
 * created live list in document order.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Pruefungseinheiten, die am Ende der Pruefungsdefinition angehaengt werden.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PruefungseinheitAnhaengen", propOrder = {
    "pruefungseinheit"
})
public class PruefungseinheitAnhaengen {

    @XmlElement(name = "Pruefungseinheit")
    protected List<Pruefungseinheit> pruefungseinheit;

    // Never returns null. An Anhaengen element with no children yields an empty list.
    public List<Pruefungseinheit> getPruefungseinheit() {
        if (pruefungseinheit == null) {
            pruefungseinheit = new ArrayList<Pruefungseinheit>();
        }
        return this.pruefungseinheit;
    }

}
