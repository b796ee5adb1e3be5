// Stand-in for the engine's query reader.
package net.sf.saxon.query;

public class QueryReader {
}
