// Stand-in for the engine's collating function free.
package net.sf.saxon.functions;

public class CollatingFunctionFree {
}
