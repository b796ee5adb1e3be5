/*
 * Holds one attribute of a start tag: its qualified name, the whitespace found before the name,
 * before the equals sign and before the value, and whether the value was double-quoted. Setters
 * fill the fields and getters return them as stored; nothing is checked, so any string never set
 * stays null.
 */
package net.sf.saxon.serialize.starttag;

public class AttributeDeclaration {
    private String qName;
    private String wsBeforeName;
    private String wsBeforeEqual;
    /**
     * Set by setWsBeforeValue and read by getWsBeforeValue.
     */
    private String wBeforeValue;
    private boolean isDoubleQuotedValue;

    public void setQName(final String qName) {
        this.qName = qName;
    }

    public void setWsBeforeName(final String wsBeforeName) {
        this.wsBeforeName = wsBeforeName;
    }

    public void setWsBeforeEqual(final String wsBeforeEqual) {
        this.wsBeforeEqual = wsBeforeEqual;
    }

    public void setWsBeforeValue(final String wBeforeValue) {
        this.wBeforeValue = wBeforeValue;
    }

    /**
     * Defaults to false, so an attribute whose quoting is never set reads as not double-quoted.
     */
    public void setDoubleQuotedValue(final boolean isDoubleQuotedValue) {
        this.isDoubleQuotedValue = isDoubleQuotedValue;
    }

    public String getQName() {
        return qName;
    }

    public String getWsBeforeName() {
        return wsBeforeName;
    }

    public String getWsBeforeEqual() {
        return wsBeforeEqual;
    }

    public String getWsBeforeValue() {
        return wBeforeValue;
    }

    public boolean isDoubleQuotedValue() {
        return isDoubleQuotedValue;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("AttributeDeclaration [qName=");
        builder.append(qName);
        builder.append(", wsBeforeName=");
        builder.append(wsBeforeName);
        builder.append(", wsBeforeEqual=");
        builder.append(wsBeforeEqual);
        builder.append(", wBeforeValue=");
        builder.append(wBeforeValue);
        builder.append(", isDoubleQuotedValue=");
        builder.append(isDoubleQuotedValue);
        builder.append("]");
        return builder.toString();
    }
}
