// Stand-in for the engine's templates impl.
package net.sf.saxon.jaxp;

public class TemplatesImpl {
}
