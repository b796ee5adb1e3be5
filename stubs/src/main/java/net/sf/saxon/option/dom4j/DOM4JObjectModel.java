// Stand-in for the engine's DOM4J tree model plug-in.
package net.sf.saxon.option.dom4j;

import net.sf.saxon.lib.ExternalObjectModel;

public class DOM4JObjectModel implements ExternalObjectModel {

    private static final DOM4JObjectModel THE_INSTANCE = new DOM4JObjectModel();

    public static DOM4JObjectModel getInstance() {
        return THE_INSTANCE;
    }
}
