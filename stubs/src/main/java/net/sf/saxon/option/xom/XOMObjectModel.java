// Stand-in for the engine's XOM tree model plug-in.
package net.sf.saxon.option.xom;

import net.sf.saxon.lib.ExternalObjectModel;

public class XOMObjectModel implements ExternalObjectModel {

    private static final XOMObjectModel THE_INSTANCE = new XOMObjectModel();

    public static XOMObjectModel getInstance() {
        return THE_INSTANCE;
    }
}
