// Stand-in for the engine's document validator.
package net.sf.saxon.event;

public class DocumentValidator {
}
