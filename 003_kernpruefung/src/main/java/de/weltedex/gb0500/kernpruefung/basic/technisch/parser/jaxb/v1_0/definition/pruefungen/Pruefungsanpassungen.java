/*
 * Holds the four kinds of change that can be applied to a field check's units, as read from XML by
 * field-access JAXB. The propOrder fixes the element order in the XML to EinfuegenVor,
 * Ueberschreiben, Anhaengen, Deaktivieren. Three kinds may repeat and are exposed as lazily
 * created live lists. Anhaengen occurs at most once and stays null when absent.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Anpassungen an den Pruefungseinheiten einer Feldpruefung: Einfuegen vor einer Einheit, Ueberschreiben,
 * Anhaengen und Deaktivieren.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Pruefungsanpassungen", propOrder = {
    "einfuegenVor",
    "ueberschreiben",
    "anhaengen",
    "deaktivieren"
})
public class Pruefungsanpassungen {

    // Each entry names its own target unit, so several insertions at different places can sit side
    // by side.
    @XmlElement(name = "EinfuegenVor")
    protected List<PruefungseinheitEinfuegenVor> einfuegenVor;
    @XmlElement(name = "Ueberschreiben")
    protected List<PruefungseinheitUeberschreiben> ueberschreiben;
    // This is a single object, not a list, because one Anhaengen element already carries any
    // number of units.
    @XmlElement(name = "Anhaengen")
    protected PruefungseinheitAnhaengen anhaengen;
    @XmlElement(name = "Deaktivieren")
    protected List<PruefungseinheitDeaktivieren> deaktivieren;

    // Creates the list on first access, so the getter never returns null. Callers add entries to
    // the returned list directly, since there is no setter.
    public List<PruefungseinheitEinfuegenVor> getEinfuegenVor() {
        if (einfuegenVor == null) {
            einfuegenVor = new ArrayList<PruefungseinheitEinfuegenVor>();
        }
        return this.einfuegenVor;
    }

    public List<PruefungseinheitUeberschreiben> getUeberschreiben() {
        if (ueberschreiben == null) {
            ueberschreiben = new ArrayList<PruefungseinheitUeberschreiben>();
        }
        return this.ueberschreiben;
    }

    // Unlike the list getters, this returns null when the XML had no Anhaengen element.
    public PruefungseinheitAnhaengen getAnhaengen() {
        return anhaengen;
    }

    // Uses the same lazy creation as the other list getters. An empty list means nothing is
    // deactivated.
    public List<PruefungseinheitDeaktivieren> getDeaktivieren() {
        if (deaktivieren == null) {
            deaktivieren = new ArrayList<PruefungseinheitDeaktivieren>();
        }
        return this.deaktivieren;
    }

}
