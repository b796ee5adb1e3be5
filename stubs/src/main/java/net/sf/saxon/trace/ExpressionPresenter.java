// Stand-in for the engine's expression presenter.
package net.sf.saxon.trace;

public class ExpressionPresenter {
}
