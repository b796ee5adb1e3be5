package de.weltedex.gb0500.kernpruefung.basic.technisch.parser;

/**
 * Fehler beim Parsen eines Datensatzes oder beim Auswerten eines XPath-Ausdrucks.
 */
public class ParserException extends Exception {

  /**
   * Checked, so every caller of parse has to handle or declare it.
   */
  private static final long serialVersionUID = 1L;

  public ParserException(final String message) {
    super(message);
  }

  public ParserException(final Throwable cause) {
    super(cause);
  }

  public ParserException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
