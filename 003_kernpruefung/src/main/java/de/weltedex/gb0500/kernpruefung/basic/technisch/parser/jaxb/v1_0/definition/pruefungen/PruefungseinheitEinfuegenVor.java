/*
 * Binds an insertion entry: the units to insert and an IDREF naming the unit they go before. The
 * inserted units keep their document order in the list.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlIDREF;
import jakarta.xml.bind.annotation.XmlSchemaType;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * Pruefungseinheiten, die vor der referenzierten Pruefungseinheit eingefuegt werden.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PruefungseinheitEinfuegenVor", propOrder = {
    "pruefungseinheit"
})
public class PruefungseinheitEinfuegenVor {

    // The list is typed Object, but type = Pruefungseinheit.class makes every unmarshalled entry a
    // Pruefungseinheit. Readers cast accordingly, and code adding entries should add only that
    // type.
    @XmlElement(name = "Pruefungseinheit", type = Pruefungseinheit.class)
    protected List<Object> pruefungseinheit;
    // Resolved by XmlIDREF against ids in the whole document, so it can point to a unit of another
    // field check.
    @XmlAttribute(name = "pruefungseinheitRef", required = true)
    @XmlSchemaType(name = "anySimpleType")
    @XmlIDREF
    protected Pruefungseinheit pruefungseinheitRef;

    // Returns the live list, created empty on first access.
    public List<Object> getPruefungseinheit() {
        if (pruefungseinheit == null) {
            pruefungseinheit = new ArrayList<Object>();
        }
        return this.pruefungseinheit;
    }

    // Returns the resolved target object, which is the same instance held in the definition the
    // ref names.
    public Pruefungseinheit getPruefungseinheitRef() {
        return pruefungseinheitRef;
    }

}
