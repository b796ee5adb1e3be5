/*
 * Tests XPathParser on a small record built by DatensatzParserXml. It covers namespace-prefixed
 * paths, syntax errors, the at-most-one lookup and its per-record cache, and the extraction of the
 * nodes an expression reads from.
 */
package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.weltedex.gb0500.kernpruefung.basic.technisch.model.ContentTypeXml;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.saxon.s9api.XdmItem;
import net.sf.saxon.s9api.XdmNode;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XPathParserTest {

  /**
   * The prefix d is declared only inside the document, so XPath evaluation needs its own
   * declaration through declareNamespaces.
   */
  private static final String DATENSATZ = "<Datensatz xmlns:d='urn:d'><Name>Muster</Name><Kind>A</Kind><Kind>B</Kind>"
          + "<d:Geburtsdatum>19800101</d:Geburtsdatum></Datensatz>";

  /**
   * The parser is shared within a test, so namespace declarations and cached results carry over
   * between calls.
   */
  private final XPathParser xpathParser = new XPathParser();

  private Document dom() throws ParserException {
    return new DatensatzParserXml().parse(new ContentTypeXml(), DATENSATZ);
  }

  @Test
  void wertetXPathMitNamensraumAus() throws Exception {
    // The declaration has to come before evaluation, or the prefix d in the path would be unknown.
    xpathParser.declareNamespaces(Map.of("d", "urn:d"));
    final XdmNode doc = xpathParser.getDocument(dom());
    // toString serialises the matched node and adds the xmlns:d declaration that the element needs
    // on its own.
    assertEquals("<d:Geburtsdatum xmlns:d=\"urn:d\">19800101</d:Geburtsdatum>", xpathParser.getItems(doc, "/Datensatz/d:Geburtsdatum").toString());
    assertThrows(ParserException.class, () -> xpathParser.getItems(doc, "/Datensatz/["));
  }

  @Test
  void hoechstensEinItemMitCacheJeDatensatz() throws Exception {
    final Document dom = dom();
    final DatensatzContext context = new DatensatzContext();
    // Passing a DatensatzContext lets the parser cache the result per record and path.
    final XdmItem name = xpathParser.getAtMostOneItem(xpathParser.getDocument(dom), "/Datensatz/Name", context);
    assertEquals("<Name>Muster</Name>", name.toString());
    // Removes Name from the DOM. A fresh evaluation would now find nothing, so any hit after this
    // must come from the cache.
    dom.getDocumentElement().removeChild(dom.getDocumentElement().getFirstChild());
    // Ein neu gewickelter Knoten desselben Dokuments trifft den Cache, ein neuer Datensatzkontext nicht.
    assertEquals(name, xpathParser.getAtMostOneItem(xpathParser.getDocument(dom), "/Datensatz/Name", context));
    assertNull(xpathParser.getAtMostOneItem(xpathParser.getDocument(dom), "/Datensatz/Name", new DatensatzContext()));
    // //Kind matches two nodes, which breaks the at-most-one rule and gives ParserException.
    assertThrows(ParserException.class, () -> xpathParser.getAtMostOneItem(xpathParser.getDocument(dom), "//Kind", context));
  }

  @Test
  void liefertDieKnotenAusOperandenDesAusdrucks() throws Exception {
    final XdmNode doc = xpathParser.getDocument(dom());
    // For this comparison the test expects the Name node and the first Kind, in that order, not
    // the boolean result of the expression.
    assertEquals(List.of("<Name>Muster</Name>", "<Kind>A</Kind>"),
            xpathParser.getItemsFromXpath(doc, "string-length(/Datensatz/Name) > 3 and //Kind = 'B'").stream()
                    .map(Object::toString).collect(Collectors.toList()));
    // The atomic variant returns the single node behind concat(//Kind, ...), here Kind A. An
    // expression with no node operand, such as 1 = 1, gives ParserException.
    assertEquals("<Kind>A</Kind>", xpathParser.getAtMostOneItemFromAtomicXpath(doc, "concat(//Kind, 'x') = 'Ax'").toString());
    assertThrows(ParserException.class, () -> xpathParser.getAtMostOneItemFromAtomicXpath(doc, "1 = 1"));
  }
}
