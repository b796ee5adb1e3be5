// Stand-in for the engine's static query context factory.
package net.sf.saxon.lib;

public class StaticQueryContextFactory {
}
