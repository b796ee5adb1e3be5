// Stand-in for the engine's English numberer.
package net.sf.saxon.expr.number;

public class Numberer_en extends AbstractNumberer {

    private String tensUnitsSeparatorCardinal = " ";

    public void setTensUnitsSeparatorCardinal(String separator) {
        this.tensUnitsSeparatorCardinal = separator;
    }
}

