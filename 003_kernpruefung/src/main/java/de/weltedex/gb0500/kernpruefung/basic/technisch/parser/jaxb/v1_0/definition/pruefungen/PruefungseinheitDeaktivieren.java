/*
 * Binds a deactivation entry whose only data is a reference to the unit that should be switched
 * off.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlIDREF;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Deaktiviert die referenzierte Pruefungseinheit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PruefungseinheitDeaktivieren")
public class PruefungseinheitDeaktivieren {

    /**
     * XmlIDREF turns the attribute text into the Pruefungseinheit object with that id. The getter
     * therefore returns a shared instance, not a copy or a plain string.
     */
    @XmlAttribute(name = "pruefungseinheitRef", required = true)
    @XmlSchemaType(name = "anySimpleType")
    @XmlIDREF
    protected Pruefungseinheit pruefungseinheitRef;

    public Pruefungseinheit getPruefungseinheitRef() {
        return pruefungseinheitRef;
    }

}
