/*
 * Binds a replacement entry that pairs exactly one new unit with an IDREF to the unit it replaces.
 * Both members are required by the schema annotations.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlIDREF;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Eine Pruefungseinheit, die an die Stelle der referenzierten Pruefungseinheit tritt.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PruefungseinheitUeberschreiben", propOrder = {
    "pruefungseinheit"
})
public class PruefungseinheitUeberschreiben {

    // Only one replacement unit is allowed, unlike EinfuegenVor, which takes a list.
    @XmlElement(name = "Pruefungseinheit", required = true)
    protected Pruefungseinheit pruefungseinheit;
    // Resolves to the unit object with the matching id anywhere in the document. That object does
    // not have to belong to the same definition.
    @XmlAttribute(name = "pruefungseinheitRef", required = true)
    @XmlSchemaType(name = "anySimpleType")
    @XmlIDREF
    protected Pruefungseinheit pruefungseinheitRef;

    public Pruefungseinheit getPruefungseinheit() {
        return pruefungseinheit;
    }

    public Pruefungseinheit getPruefungseinheitRef() {
        return pruefungseinheitRef;
    }

}
