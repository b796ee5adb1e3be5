package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

import org.w3c.dom.Document;

/**
 * Basisklasse der Parser, die einen Datensatz eines Inhaltstyps in ein {@link Document} einlesen.
 *
 * @param <T> Inhaltstyp des Datensatzes
 */
public abstract class DatensatzParser<T> {

  /**
   * Implementations receive the content type and the raw content and return the parsed Document,
   * or throw ParserException.
   */
  public abstract Document parse(T contentTyp, CharSequence content) throws ParserException;

  /**
   * Prueft, ob ein Inhaltstyp und ein nicht leerer Inhalt uebergeben wurden.
   *
   * @throws ParserException wenn ein Parameter fehlt oder der Inhalt leer ist.
   */
  protected void checkForValidParameters(final T contentTyp, final CharSequence content) throws ParserException {
    if (contentTyp == null) {
      throw new ParserException("Es wurde kein Inhaltstyp fuer den Datensatz uebergeben.");
    }
    // Empty content is rejected just like missing content, so subclasses never parse zero
    // characters.
    if (content == null || content.length() == 0) {
      throw new ParserException("Es wurde kein Inhalt fuer den Datensatz uebergeben.");
    }
  }
}
