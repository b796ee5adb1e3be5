/*
 * Binds the root element Pruefungsmenge. Field checks and building-block checks share one list,
 * which keeps their interleaving from the document. Entries are JAXBElements because the
 * references name abstract heads, and concrete substitutes such as Feldpruefung or
 * Bausteinpruefungen stand in their place.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElementRef;
import jakarta.xml.bind.annotation.XmlElementRefs;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Wurzelelement einer Pruefungsbeschreibung: Feldpruefungen und Bausteinpruefungen in
 * Dokumentreihenfolge.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "abstractFeldpruefungOrAbstractBausteinpruefungen"
})
@XmlRootElement(name = "Pruefungsmenge")
public class Pruefungsmenge {

    // Two XmlElementRefs on one field make JAXB collect both kinds into the same list in the order
    // they appear. A consumer must inspect each entry's getValue() type; a cast to the wrong kind
    // throws ClassCastException.
    @XmlElementRefs({
        @XmlElementRef(name = "AbstractFeldpruefung", namespace = "pruefungen.definition.kernpruefung", type = JAXBElement.class, required = false),
        @XmlElementRef(name = "AbstractBausteinpruefungen", namespace = "pruefungen.definition.kernpruefung", type = JAXBElement.class, required = false)
    })
    protected List<JAXBElement<?>> abstractFeldpruefungOrAbstractBausteinpruefungen;

    // Created lazily and returned live. An empty root element yields an empty list.
    public List<JAXBElement<?>> getAbstractFeldpruefungOrAbstractBausteinpruefungen() {
        if (abstractFeldpruefungOrAbstractBausteinpruefungen == null) {
            abstractFeldpruefungOrAbstractBausteinpruefungen = new ArrayList<JAXBElement<?>>();
        }
        return this.abstractFeldpruefungOrAbstractBausteinpruefungen;
    }

}
