/*
 * Records one element start tag: a qualified name fixed at construction, its attributes in the
 * order they were added, the whitespace before the tag end, and whether it closes as an empty tag.
 */
package net.sf.saxon.serialize.starttag;

import java.util.ArrayList;
import java.util.List;

public class ElementStartTag {
    private final String qName;
    /**
     * Keeps insertion order and accepts duplicates; repeated attribute names are not rejected.
     */
    private final List<AttributeDeclaration> attributes = new ArrayList<AttributeDeclaration>();
    private String wsBeforeTagEnd;
    private boolean isEmptyTag;

    public ElementStartTag(final String qName) {
        this.qName = qName;
    }

    public void addAttribute(final AttributeDeclaration attribute) {
        attributes.add(attribute);
    }

    public void setWsBeforeTagEnd(final String wsBeforeTagEnd) {
        this.wsBeforeTagEnd = wsBeforeTagEnd;
    }

    public void setEmptyTag(final boolean isEmptyTag) {
        this.isEmptyTag = isEmptyTag;
    }

    public String getWsBeforeTagEnd() {
        return wsBeforeTagEnd;
    }

    public boolean isEmptyTag() {
        return isEmptyTag;
    }

    /**
     * Returns the list itself, not a copy, so changes made by a caller alter this tag.
     */
    public List<AttributeDeclaration> getAttributes() {
        return attributes;
    }

    public String getQName() {
        return qName;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ElementStartTag [qName=");
        builder.append(qName);
        builder.append(", attributes=");
        // Each attribute goes on its own indented line, in list order, using
        // AttributeDeclaration.toString.
        for (AttributeDeclaration attribute : attributes) {
            builder.append("\n  ");
            builder.append(attribute);
        }
        builder.append(", wsBeforeTagEnd=");
        builder.append(wsBeforeTagEnd);
        builder.append(", isEmptyTag=");
        builder.append(isEmptyTag);
        builder.append("]");
        return builder.toString();
    }

}
