// Stand-in for the engine's built-in atomic types.
package net.sf.saxon.type;

public final class BuiltInAtomicType implements AtomicType {

    public static final BuiltInAtomicType ANY_ATOMIC = new BuiltInAtomicType("anyAtomicType", false);
    public static final BuiltInAtomicType STRING = new BuiltInAtomicType("string", true);
    public static final BuiltInAtomicType NCNAME = new BuiltInAtomicType("NCName", true);
    public static final BuiltInAtomicType UNTYPED_ATOMIC = new BuiltInAtomicType("untypedAtomic", true);
    public static final BuiltInAtomicType BOOLEAN = new BuiltInAtomicType("boolean", true);
    public static final BuiltInAtomicType DECIMAL = new BuiltInAtomicType("decimal", true);
    public static final BuiltInAtomicType INTEGER = new BuiltInAtomicType("integer", true);
    public static final BuiltInAtomicType DOUBLE = new BuiltInAtomicType("double", true);
    public static final BuiltInAtomicType QNAME = new BuiltInAtomicType("QName", false);
    public static final BuiltInAtomicType FLOAT = new BuiltInAtomicType("float", true);
    public static final BuiltInAtomicType UNSIGNED_BYTE = new BuiltInAtomicType("unsignedByte", true);
    public static final BuiltInAtomicType ANY_URI = new BuiltInAtomicType("anyURI", true);
    public static final BuiltInAtomicType BASE64_BINARY = new BuiltInAtomicType("base64Binary", true);
    public static final BuiltInAtomicType HEX_BINARY = new BuiltInAtomicType("hexBinary", true);
    public static final BuiltInAtomicType DATE_TIME = new BuiltInAtomicType("dateTime", true);
    public static final BuiltInAtomicType DATE_TIME_STAMP = new BuiltInAtomicType("dateTimeStamp", true);
    public static final BuiltInAtomicType DATE = new BuiltInAtomicType("date", true);
    public static final BuiltInAtomicType TIME = new BuiltInAtomicType("time", true);
    public static final BuiltInAtomicType G_YEAR = new BuiltInAtomicType("gYear", false);
    public static final BuiltInAtomicType G_YEAR_MONTH = new BuiltInAtomicType("gYearMonth", false);
    public static final BuiltInAtomicType G_MONTH = new BuiltInAtomicType("gMonth", false);
    public static final BuiltInAtomicType G_MONTH_DAY = new BuiltInAtomicType("gMonthDay", false);
    public static final BuiltInAtomicType G_DAY = new BuiltInAtomicType("gDay", false);
    public static final BuiltInAtomicType DAY_TIME_DURATION = new BuiltInAtomicType("dayTimeDuration", true);

    public BuiltInAtomicType getBaseType() {
        if (this == NCNAME) {
            return STRING;
        } else if (this == INTEGER) {
            return DECIMAL;
        } else if (this == UNSIGNED_BYTE) {
            return INTEGER;
        } else if (this == DATE_TIME_STAMP) {
            return DATE_TIME;
        }
        return this == ANY_ATOMIC ? null : ANY_ATOMIC;
    }

    public boolean matches(net.sf.saxon.om.Item item, TypeHierarchy th) {
        if (!(item instanceof net.sf.saxon.value.AtomicValue)) {
            return false;
        }
        for (AtomicType t = ((net.sf.saxon.value.AtomicValue) item).getItemType(); t instanceof BuiltInAtomicType;
             t = ((BuiltInAtomicType) t).getBaseType()) {
            if (t == this) {
                return true;
            }
        }
        return false;
    }

    private final String localName;
    private final boolean ordered;

    private BuiltInAtomicType(String localName, boolean ordered) {
        this.localName = localName;
        this.ordered = ordered;
    }

    @Override
    public boolean isOrdered(boolean optimistic) {
        return ordered;
    }

    @Override
    public String toString() {
        return "xs:" + localName;
    }

    public net.sf.saxon.value.SequenceType oneOrMore() {
        return net.sf.saxon.value.SequenceType.makeSequenceType(this, net.sf.saxon.expr.StaticProperty.ALLOWS_ONE_OR_MORE);
    }

    @Override
    public net.sf.saxon.om.StructuredQName getStructuredQName() {
        return new net.sf.saxon.om.StructuredQName("xs", "http://www.w3.org/2001/XMLSchema", localName);
    }
}
