/*
 * Loads a check definition and a record as UTF-8 text, each from a file path argument or else from
 * a bundled classpath resource. It unmarshals the definition into a Pruefungsmenge, runs
 * executePruefungsanpassungen on it, and parses the record into a DOM that is wrapped for XPath
 * together with the root's prefixes. For every field check it prints each Pruefungseinheit with
 * its checks, and the error number when one is mapped to the unit. It then prints what the field's
 * pfad yields on the record.
 */
package de.weltedex.gb0500.kernpruefung.example;

import de.weltedex.gb0500.kernpruefung.basic.technisch.model.ContentTypeXml;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.DatensatzParserXml;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.PruefungsanpassungParser;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.PruefungsstrukturUnmarshaller;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.XPathParser;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.AbstractFeldpruefung;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefung;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungseinheit;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsmenge;

import jakarta.xml.bind.JAXBElement;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.s9api.XdmValue;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;

/**
 * Liest eine Pruefungsbeschreibung, fuehrt ihre Anpassungen aus, gibt die Pruefungseinheiten je Feld
 * aus, parst einen Datensatz und zeigt, was der pfad jedes Feldes darin findet.
 * Aufruf: [Pruefungsbeschreibung.xml Datensatz.xml], ohne Argumente die mitgelieferten Beispieldateien.
 */
public final class KernpruefungBeispiel {

  private KernpruefungBeispiel() {
  }

  public static void main(final String[] args) throws Exception {
    // The two arguments are positional, so a single argument replaces only the definition; the
    // record then still comes from the resource.
    final String definition = lese(args.length > 0 ? args[0] : null, "/kernpruefung/pruefungsmenge.xml");
    final String datensatz = lese(args.length > 1 ? args[1] : null, "/kernpruefung/datensatz.xml");

    final Pruefungsmenge menge = new PruefungsstrukturUnmarshaller().unmarshal(definition);
    // This runs before the loop reads menge, so the output shows menge as it stands after this
    // call.
    new PruefungsanpassungParser().executePruefungsanpassungen(menge);

    final Document dom = new DatensatzParserXml().parse(new ContentTypeXml(), datensatz);
    final XPathParser xpathParser = new XPathParser();
    // Die im Datensatz deklarierten Praefixe stehen den Pfaden der Feldpruefungen zur Verfuegung.
    final Map<String, String> namensraeume = new HashMap<>();
    // Only attributes of the root element are scanned, so prefixes declared on deeper elements are
    // not collected. A default declaration xmlns="..." has no prefix and is skipped. For example,
    // xmlns:a="urn:x" yields the entry a -> urn:x.
    final NamedNodeMap attribute = dom.getDocumentElement().getAttributes();
    for (int i = 0; i < attribute.getLength(); i++) {
      if ("xmlns".equals(attribute.item(i).getPrefix())) {
        namensraeume.put(attribute.item(i).getLocalName(), attribute.item(i).getNodeValue());
      }
    }
    xpathParser.declareNamespaces(namensraeume);
    final XdmNode doc = xpathParser.getDocument(dom);

    for (final JAXBElement<?> element : menge.getAbstractFeldpruefungOrAbstractBausteinpruefungen()) {
      // Each entry's value must be an AbstractFeldpruefung; any other value type makes this cast
      // throw ClassCastException.
      final AbstractFeldpruefung feld = (AbstractFeldpruefung) element.getValue();
      System.out.println("Feld: " + feld.getPfad());
      for (final Pruefungseinheit einheit : feld.getPruefungsdefinition().getPruefungseinheit()) {
        final StringBuilder pruefungen = new StringBuilder();
        for (final JAXBElement<? extends Pruefung> pruefung : einheit.getPruefung()) {
          final Pruefung p = pruefung.getValue();
          // A check with id P, version 2 and no component id appends " P v2"; with component id C
          // it appends " P v2 (C)".
          pruefungen.append(' ').append(p.getPruefungId()).append(" v").append(p.getVersion())
                  .append(p.getComponentId() == null ? "" : " (" + p.getComponentId() + ")");
        }
        // Null-guarded because a field may have no error-number map at all; the map is keyed by
        // the unit id.
        final boolean fehlernummer = feld.getPruefungsfehlernummern() != null && feld.getPruefungsfehlernummern().containsKey(einheit.getId());
        System.out.println("  Pruefungseinheit " + einheit.getId() + ":" + pruefungen
                + (fehlernummer ? " [Fehlernummer " + feld.getPruefungsfehlernummern().get(einheit.getId()).getNummer() + "]" : ""));
      }
      final XdmValue ergebnis = xpathParser.getItems(doc, feld.getPfad());
      System.out.println("  Ergebnis des Pfads: " + ergebnis);
      // Liefert der Pfad einen atomaren Wert, werden die Knoten gezeigt, auf die er sich bezieht.
      if (ergebnis.size() == 1 && !(ergebnis.itemAt(0) instanceof XdmNode)) {
        System.out.println("  Knoten im Pfad:     " + xpathParser.getItemsFromXpath(doc, feld.getPfad()));
      }
    }
  }

  private static String lese(final String datei, final String ressource) throws IOException {
    // A given path wins over the resource; the file is decoded as UTF-8.
    if (datei != null) {
      return Files.readString(Path.of(datei), StandardCharsets.UTF_8);
    }
    // The leading slash resolves the resource from the classpath root. A missing resource gives
    // null, so readAllBytes then throws NullPointerException.
    try (InputStream in = KernpruefungBeispiel.class.getResourceAsStream(ressource)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
