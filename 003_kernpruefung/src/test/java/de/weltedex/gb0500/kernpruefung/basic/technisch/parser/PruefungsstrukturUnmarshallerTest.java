/*
 * Tests PruefungsstrukturUnmarshaller. The same resource must give identical structures from a
 * String and from a DOM, a field check must survive marshalling and unmarshalling again, and
 * malformed input must surface as KernpruefungSystemRuntimeException. It also supplies
 * package-visible static helpers that PruefungsanpassungParserTest imports.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.weltedex.gb0500.kernpruefung.basic.technisch.aufruf.KernpruefungSystemRuntimeException;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.AbstractFeldpruefung;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Feldpruefung;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.PruefungLaenge;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungseinheit;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsmenge;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class PruefungsstrukturUnmarshallerTest {

  private final PruefungsstrukturUnmarshaller unmarshaller = new PruefungsstrukturUnmarshaller();

  /**
   * Loads a classpath resource from the root, because of the leading slash, and decodes it as
   * UTF-8. If the name is missing, in is null and readAllBytes throws NullPointerException.
   */
  static String ressource(final String name) throws Exception {
    try (InputStream in = PruefungsstrukturUnmarshallerTest.class.getResourceAsStream("/" + name)) {
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }

  /**
   * Unwraps the JAXBElement at the index and casts it. An entry that holds a building-block check
   * would throw ClassCastException here.
   */
  static Feldpruefung feld(final Pruefungsmenge menge, final int index) {
    return (Feldpruefung) menge.getAbstractFeldpruefungOrAbstractBausteinpruefungen().get(index).getValue();
  }

  /**
   * Lists the unit ids in definition order, so order checks are just list comparisons.
   */
  static List<String> ids(final Feldpruefung feld) {
    return feld.getPruefungsdefinition().getPruefungseinheit().stream().map(Pruefungseinheit::getId).collect(Collectors.toList());
  }

  @Test
  void liestPruefungsmengeAusStringUndDom() throws Exception {
    final String xml = ressource("pruefungsmenge.xml");
    // Namespace awareness is needed here, since the root element is qualified and a non-aware DOM
    // would not match the JAXB mapping.
    final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setNamespaceAware(true);
    final Document dom = factory.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
    // The same assertions run once for the String path and once for the DOM path, so both must
    // yield the same structure.
    for (final Pruefungsmenge menge : List.of(unmarshaller.unmarshal(xml), unmarshaller.unmarshal(dom))) {
      assertEquals(2, menge.getAbstractFeldpruefungOrAbstractBausteinpruefungen().size());
      final Feldpruefung name = feld(menge, 0);
      assertEquals("/Datensatz/Name", name.getPfad());
      assertEquals(List.of("A", "B", "C"), ids(name));
      // The first check of unit B, reached through getValue(), must be unmarshalled as the
      // concrete type PruefungLaenge.
      assertInstanceOf(PruefungLaenge.class, name.getPruefungsdefinition().getPruefungseinheit().get(1).getPruefung().get(0).getValue());
      // Die Fehlernummer verweist per IDREF auf dieselbe Pruefungseinheit der Definition.
      assertSame(name.getPruefungsdefinition().getPruefungseinheit().get(1), name.getPruefungsfehlernummern().get("B").getPruefungseinheitRef());
      // The error number for unit B carries the text 0815, which is compared as a string, so the
      // leading zero is kept.
      assertEquals("0815", name.getPruefungsfehlernummern().get("B").getNummer());
    }
  }

  /**
   * A round trip through marshalFeldpruefung and unmarshalFeldpruefung must keep the path, unit
   * order, error numbers and adjustments; one EinfuegenVor entry is expected.
   */
  @Test
  void feldpruefungHinUndZurueck() throws Exception {
    final Feldpruefung original = feld(unmarshaller.unmarshal(ressource("pruefungsmenge.xml")), 0);
    final String xml = unmarshaller.marshalFeldpruefung(original);
    final AbstractFeldpruefung gelesen = unmarshaller.unmarshalFeldpruefung(xml);
    assertEquals("/Datensatz/Name", gelesen.getPfad());
    assertEquals(List.of("A", "B", "C"), ids((Feldpruefung) gelesen));
    assertEquals("0815", gelesen.getPruefungsfehlernummern().get("B").getNummer());
    assertEquals(1, gelesen.getPruefungsanpassungen().getEinfuegenVor().size());
  }

  @Test
  void fehlerhaftesXmlWirdGemeldet() {
    // A truncated root tag and plain text must both be wrapped in the runtime exception, not leak
    // JAXB or SAX exceptions.
    assertThrows(KernpruefungSystemRuntimeException.class, () -> unmarshaller.unmarshal("<Pruefungsmenge"));
    assertThrows(KernpruefungSystemRuntimeException.class, () -> unmarshaller.unmarshalFeldpruefung("kein xml"));
  }
}
