// Stand-in for the engine's simple source location.
package net.sf.saxon.expr.parser;

import net.sf.saxon.s9api.Location;

public class Loc implements Location {
    public static final Loc NONE = new Loc(null, -1, -1);
    private final String systemId;
    private final int lineNumber;
    private final int columnNumber;

    public Loc(javax.xml.transform.SourceLocator loc) {
        this(loc.getSystemId(), loc.getLineNumber(), loc.getColumnNumber());
    }

    public Loc(String systemId, int lineNumber, int columnNumber) {

        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.columnNumber = columnNumber;
    }

    @Override
    public String getSystemId() {
        return systemId;
    }

    @Override
    public int getLineNumber() {
        return lineNumber;
    }

    @Override
    public int getColumnNumber() {
        return columnNumber;
    }
}
