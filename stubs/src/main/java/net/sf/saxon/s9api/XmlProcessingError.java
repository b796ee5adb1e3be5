// Stand-in for the engine's processing error handed to an error reporter.
package net.sf.saxon.s9api;

public interface XmlProcessingError {

    Throwable getCause();

    default boolean isWarning() {
        return false;
    }

    /**
     * Throws here; the engine records the message and abandons processing after the report.
     */
    default void setTerminationMessage(String message) {
        throw new UnsupportedOperationException("XmlProcessingError.setTerminationMessage");
    }

    default String getTerminationMessage() {
        return null;
    }
}
