// Stand-in for the engine's validation params.
package net.sf.saxon.type;

public class ValidationParams {
}
