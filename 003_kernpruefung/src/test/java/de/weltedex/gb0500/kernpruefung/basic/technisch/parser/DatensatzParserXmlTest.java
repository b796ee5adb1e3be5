/*
 * Tests the XML record parser. A parse failure must not leave a broken builder for later calls,
 * and null or empty arguments are rejected with ParserException.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.weltedex.gb0500.kernpruefung.basic.technisch.model.ContentTypeXml;

import org.junit.jupiter.api.Test;

class DatensatzParserXmlTest {

  /**
   * One shared parser instance lets the second parse in a test reuse whatever state the first one
   * left behind.
   */
  private final DatensatzParserXml parser = new DatensatzParserXml();

  @Test
  void parstDatensatzInDomAuchNachFehler() throws Exception {
    // Malformed input comes first. The next call, with a StringBuilder and a namespaced root, then
    // has to succeed and report the namespace URI urn:x, which also proves the builder is
    // namespace-aware.
    assertThrows(ParserException.class, () -> parser.parse(new ContentTypeXml(), "<a><b></a>"));
    // Der Builder kehrt nach dem Fehler in den Pool zurueck und ist zurueckgesetzt.
    assertEquals("urn:x", parser.parse(new ContentTypeXml(), new StringBuilder("<a xmlns='urn:x'><b/></a>"))
            .getDocumentElement().getNamespaceURI());
  }

  @Test
  void parameterWerdenGeprueft() {
    // A null content type, null text and empty text each give ParserException rather than another
    // exception type.
    assertThrows(ParserException.class, () -> parser.parse(null, "<a/>"));
    assertThrows(ParserException.class, () -> parser.parse(new ContentTypeXml(), null));
    assertThrows(ParserException.class, () -> parser.parse(new ContentTypeXml(), ""));
  }
}
