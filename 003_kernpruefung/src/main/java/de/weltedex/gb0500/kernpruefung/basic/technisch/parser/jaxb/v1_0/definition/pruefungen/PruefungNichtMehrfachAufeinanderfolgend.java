/*
 * Binds the XML type PruefungNichtMehrfachAufeinanderfolgend to a member-less BasisPruefung
 * subclass; the annotated name stays fixed even if the class is renamed.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PruefungNichtMehrfachAufeinanderfolgend")
public class PruefungNichtMehrfachAufeinanderfolgend
    extends BasisPruefung
{

}
