/**
 * Puts every class of the package in the namespace pruefungen.definition.kernpruefung. With
 * QUALIFIED form, nested elements must carry that namespace as well.
 */
@jakarta.xml.bind.annotation.XmlSchema(namespace = "pruefungen.definition.kernpruefung", elementFormDefault = jakarta.xml.bind.annotation.XmlNsForm.QUALIFIED)
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen;
