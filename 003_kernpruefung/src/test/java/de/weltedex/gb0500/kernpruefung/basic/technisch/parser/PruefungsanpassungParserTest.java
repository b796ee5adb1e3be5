/*
 * Tests PruefungsanpassungParser on unmarshalled Pruefungsmenge objects. It checks the unit order
 * that results from the adjustments in a resource file, failures for references outside a field
 * check's own definition, and rejection of top-level building-block checks. It reuses the resource
 * and list helpers of the unmarshaller test.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import static de.weltedex.gb0500.kernpruefung.basic.technisch.parser.PruefungsstrukturUnmarshallerTest.feld;
import static de.weltedex.gb0500.kernpruefung.basic.technisch.parser.PruefungsstrukturUnmarshallerTest.ids;
import static de.weltedex.gb0500.kernpruefung.basic.technisch.parser.PruefungsstrukturUnmarshallerTest.ressource;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.jaxb.v1_0.definition.pruefungen.Pruefungsmenge;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class PruefungsanpassungParserTest {

  /**
   * A default namespace declaration puts unprefixed child elements into the schema namespace,
   * which qualified element form requires.
   */
  private static final String NS = "<Pruefungsmenge xmlns='pruefungen.definition.kernpruefung'>";

  private final PruefungsstrukturUnmarshaller unmarshaller = new PruefungsstrukturUnmarshaller();
  private final PruefungsanpassungParser parser = new PruefungsanpassungParser();

  @Test
  void anpassungenInDerReihenfolgeEinfuegenUeberschreibenAnhaengenDeaktivieren() throws Exception {
    // The unmarshaller test reads this resource's first field check as A, B, C. After the
    // adjustments, the test expects X and Y in front, no A, C2 at C's place and Z at the end,
    // while the second field check keeps just D.
    final Pruefungsmenge menge = unmarshaller.unmarshal(ressource("pruefungsmenge.xml"));
    parser.executePruefungsanpassungen(menge);
    assertEquals(List.of("X", "Y", "B", "C2", "Z"), ids(feld(menge, 0)));
    assertEquals(List.of("D"), ids(feld(menge, 1)));
  }

  @Test
  void verweisAufEinheitAusserhalbDerDefinitionScheitert() {
    // Raising the level to FINE also runs the parser's detailed log output. The finally block
    // resets the level to null so that the logger inherits from its parent again and other tests
    // are unaffected.
    final Logger logger = Logger.getLogger(PruefungsanpassungParser.class.getName());
    logger.setLevel(Level.FINE);
    try {
      // Both references miss field a's own definition. F exists, but only in field b, and IDREF
      // resolves it document-wide. The id fehlt exists nowhere. In both cases the test expects
      // IndexOutOfBoundsException.
      for (final String anpassung : List.of("<EinfuegenVor pruefungseinheitRef='F'><Pruefungseinheit id='N'/></EinfuegenVor>",
              "<Ueberschreiben pruefungseinheitRef='fehlt'><Pruefungseinheit id='N'/></Ueberschreiben>")) {
        final Pruefungsmenge menge = unmarshaller.unmarshal(NS
                + "<Feldpruefung pfad='a'><Pruefungsdefinition><Pruefungseinheit id='E'/></Pruefungsdefinition>"
                + "<Pruefungsanpassungen>" + anpassung + "</Pruefungsanpassungen></Feldpruefung>"
                + "<Feldpruefung pfad='b'><Pruefungsdefinition><Pruefungseinheit id='F'/></Pruefungsdefinition></Feldpruefung>"
                + "</Pruefungsmenge>");
        assertThrows(IndexOutOfBoundsException.class, () -> parser.executePruefungsanpassungen(menge));
      }
    } finally {
      logger.setLevel(null);
    }
  }

  @Test
  void bausteinpruefungenAufObersterEbeneWerdenAbgelehnt() {
    // An empty Bausteinpruefungen directly under the root is enough to trigger
    // IllegalStateException.
    final Pruefungsmenge menge = unmarshaller.unmarshal(NS + "<Bausteinpruefungen/></Pruefungsmenge>");
    assertThrows(IllegalStateException.class, () -> parser.executePruefungsanpassungen(menge));
  }
}
