package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.bind.annotation.XmlType;

/**
 * Basistyp aller Pruefungen. Die Basispruefungen sind in der Kernpruefung enthalten: ihre Id ist der
 * Name ihres Typs, sie gehoeren zu keiner Komponente und haben die Version 1.0.0.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Pruefung")
@XmlSeeAlso({
    BasisPruefung.class,
    ErweitertePruefung.class
})
public abstract class Pruefung {

    // The id is the simple class name, so renaming a subclass changes its check id.
    public String getPruefungId() {
        return getClass().getSimpleName();
    }

    // Every check reports version 1.0.0 unless a subclass overrides this.
    public String getVersion() {
        return "1.0.0";
    }

    // Null means the check belongs to no component, so callers must expect null.
    public String getComponentId() {
        return null;
    }

}
