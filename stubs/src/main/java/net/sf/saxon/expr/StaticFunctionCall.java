// Stand-in for the engine's static function call.
package net.sf.saxon.expr;

public class StaticFunctionCall {
}
