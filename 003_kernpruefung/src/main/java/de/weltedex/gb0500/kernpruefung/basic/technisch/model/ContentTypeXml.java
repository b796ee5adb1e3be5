package de.weltedex.gb0500.kernpruefung.basic.technisch.model;

/**
 * Inhaltstyp eines Datensatzes im XML-Format.
 */
public class ContentTypeXml {
}
