// Stand-in for the engine's JDOM2 tree model plug-in.
package net.sf.saxon.option.jdom2;

import net.sf.saxon.lib.ExternalObjectModel;

public class JDOM2ObjectModel implements ExternalObjectModel {

    private static final JDOM2ObjectModel THE_INSTANCE = new JDOM2ObjectModel();

    public static JDOM2ObjectModel getInstance() {
        return THE_INSTANCE;
    }
}
