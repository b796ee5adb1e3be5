// Stand-in for the engine's validation.
package net.sf.saxon.lib;

public class Validation {
}
