// Stand-in for the engine's generate id 1.
package net.sf.saxon.functions;

public class GenerateId_1 {
}
