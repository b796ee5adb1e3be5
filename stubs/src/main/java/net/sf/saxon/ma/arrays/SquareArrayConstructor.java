// Stand-in for the engine's square array constructor.
package net.sf.saxon.ma.arrays;

public class SquareArrayConstructor {
}
