package de.weltedex.gb0500.kernpruefung.basic.technisch.aufruf;

/**
 * Technischer Fehler der Kernpruefung, der nicht behandelt werden kann.
 */
public class KernpruefungSystemRuntimeException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Unchecked, so callers need not declare it; the cause is kept for the stack trace.
   */
  public KernpruefungSystemRuntimeException(final String message, final Throwable cause) {
    super(message, cause);
  }
}
