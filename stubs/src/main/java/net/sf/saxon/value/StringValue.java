// Stand-in for the engine's string value (also carrying derived string types and untypedAtomic).
package net.sf.saxon.value;

import net.sf.saxon.expr.sort.AtomicMatchKey;
import net.sf.saxon.lib.StringCollator;
import net.sf.saxon.str.StringView;
import net.sf.saxon.str.UnicodeString;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

public class StringValue extends AtomicValue {

    private final UnicodeString content;

    public StringValue(String value) {
        this(StringView.of(value), BuiltInAtomicType.STRING);
    }

    public StringValue(String value, AtomicType type) {
        this(StringView.of(value), type);
    }

    public StringValue(UnicodeString value) {
        this(value, BuiltInAtomicType.STRING);
    }

    public StringValue(UnicodeString value, AtomicType type) {
        this.content = value;
        this.typeLabel = type;
    }

    @Override
    public BuiltInAtomicType getPrimitiveType() {
        return isUntypedAtomic() ? BuiltInAtomicType.UNTYPED_ATOMIC : BuiltInAtomicType.STRING;
    }

    @Override
    public boolean isUntypedAtomic() {
        return typeLabel == BuiltInAtomicType.UNTYPED_ATOMIC;
    }

    @Override
    public UnicodeString getUnicodeStringValue() {
        return content;
    }

    @Override
    public boolean effectiveBooleanValue() {
        // Throws here, whereas Saxon gives true for a non-empty string and false for an empty one.
        throw new UnsupportedOperationException("StringValue.effectiveBooleanValue");
    }

    @Override
    public AtomicMatchKey getXPathMatchKey(StringCollator collator, int implicitTimezone) {
        return collator == null ? this : collator.getCollationKey(content);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringValue && ((StringValue) o).content.equals(content);
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }

    public static final StringValue EMPTY_STRING = new StringValue("");

    public static StringValue makeStringValue(String value) {
        return value == null || value.isEmpty() ? EMPTY_STRING : new StringValue(value);
    }

    public static StringValue makeUntypedAtomic(UnicodeString value) {
        return new StringValue(value, BuiltInAtomicType.UNTYPED_ATOMIC);
    }

    public int length32() {
        return getStringValue().codePointCount(0, getStringValue().length());
    }

    public static StringValue bmp(String value) {
        return new StringValue(value);
    }

    public boolean isEmpty() {
        return getUnicodeStringValue().length() == 0;
    }
}
