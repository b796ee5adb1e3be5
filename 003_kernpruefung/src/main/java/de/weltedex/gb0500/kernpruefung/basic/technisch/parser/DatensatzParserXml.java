package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import de.weltedex.gb0500.kernpruefung.basic.technisch.model.ContentTypeXml;
import de.weltedex.gb0500.kernpruefung.basic.technisch.parser.pool.DocumentBuilderPool;

import java.io.IOException;
import java.io.Reader;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.input.CharSequenceReader;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Klasse zum Parsen eines XML-Strings in ein {@link Document}
 */
public class DatensatzParserXml extends DatensatzParser<ContentTypeXml> {

  private static final Logger LOGGER = Logger.getLogger(DatensatzParserXml.class.getName());

  private final DocumentBuilderPool docBuilderPool = new DocumentBuilderPool();

  public DatensatzParserXml() {
    super();
  }

  @Override
  public Document parse(final ContentTypeXml contentTyp, final CharSequence content) throws ParserException {
    // Parameters are checked before a builder is borrowed.
    checkForValidParameters(contentTyp, content);
    return parseXmlDatensatz(content);
  }

  /**
   * Parst den Datensatz in ein DOM.
   *
   * @param xml Der Datensatz als XML
   * @return Das DOM des Datensatzes.
   * @throws ParserException (SAXException | IOException) wenn der String-Content nicht gelesen werden konnte.
   *                         (Exception) wenn der Parser nicht initialisiert werden konnte.
   */
  private Document parseXmlDatensatz(final CharSequence xml)
          throws ParserException {
    DocumentBuilder builder = null;
    try (final Reader reader = new CharSequenceReader(xml)) {
      // Borrowed inside the try so that the finally below runs even if borrowing fails. In that
      // case builder is still null.
      builder = docBuilderPool.borrowDocumentBuilder();
      final Document document = builder.parse(new InputSource(reader));
      LOGGER.fine("Einlesen des XML-Datensatzes abgeschlossen");
      return document;
    } catch (final SAXException | IOException e) {
      throw new ParserException(e);
    } catch (final Exception e) {
      throw new ParserException("Fehler beim Initialisieren des Parsers", e);
    } finally {
      // Handed back on every path, so a failed parse does not keep the builder out of the pool.
      docBuilderPool.returnDocumentBuilder(builder);
    }

  }

}
