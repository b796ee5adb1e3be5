// Stand-in for the engine's user function reference.
package net.sf.saxon.functions.hof;

public class UserFunctionReference {
}
