// Stand-in for the engine's Axiom tree model plug-in.
package net.sf.saxon.option.axiom;

import net.sf.saxon.lib.ExternalObjectModel;

public class AxiomObjectModel implements ExternalObjectModel {

    private static final AxiomObjectModel THE_INSTANCE = new AxiomObjectModel();

    public static AxiomObjectModel getInstance() {
        return THE_INSTANCE;
    }
}
