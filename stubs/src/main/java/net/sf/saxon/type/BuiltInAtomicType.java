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
    public static final BuiltInAtomicType NORMALIZED_STRING = new BuiltInAtomicType("normalizedString", true);
    public static final BuiltInAtomicType TOKEN = new BuiltInAtomicType("token", true);
    public static final BuiltInAtomicType ID = new BuiltInAtomicType("ID", true);
    public static final BuiltInAtomicType IDREF = new BuiltInAtomicType("IDREF", true);
    public static final BuiltInAtomicType ENTITY = new BuiltInAtomicType("ENTITY", true);
    public static final BuiltInAtomicType NOTATION = new BuiltInAtomicType("NOTATION", false);
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER = new BuiltInAtomicType("nonNegativeInteger", true);
    public static final BuiltInAtomicType POSITIVE_INTEGER = new BuiltInAtomicType("positiveInteger", true);

    public BuiltInAtomicType getBaseType() {
        // Skips xs:Name: in XML Schema xs:NCName derives from xs:Name, which derives from
        // xs:token.
        if (this == NCNAME) {
            return TOKEN;
        } else if (this == INTEGER) {
            return DECIMAL;
        } else if (this == UNSIGNED_BYTE) {
            return INTEGER;
        } else if (this == DATE_TIME_STAMP) {
            return DATE_TIME;
        } else if (this == NORMALIZED_STRING) {
            return STRING;
        } else if (this == TOKEN) {
            return NORMALIZED_STRING;
        } else if (this == ID || this == IDREF || this == ENTITY) {
            return NCNAME;
        } else if (this == NON_NEGATIVE_INTEGER) {
            return INTEGER;
        } else if (this == POSITIVE_INTEGER) {
            return NON_NEGATIVE_INTEGER;
        }
        // Everything else, including xs:dayTimeDuration (whose schema base is xs:duration), gets
        // xs:anyAtomicType; that type alone gets null.
        return this == ANY_ATOMIC ? null : ANY_ATOMIC;
    }

    public boolean matches(net.sf.saxon.om.Item item, TypeHierarchy th) {
        if (!(item instanceof net.sf.saxon.value.AtomicValue)) {
            return false;
        }
        // Walks the value's type up these base links, so an xs:unsignedByte value matches DECIMAL
        // via integer; a type outside this class ends the walk with false.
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

    private static final java.util.Map<String, Integer> FINGERPRINTS = new java.util.HashMap<>();

    static {
        String[] names = {"string", "decimal", "QName", "NOTATION", "integer", "ID", "IDREF", "anyAtomicType"};
        int[] codes = {513, 515, 530, 531, 533, 560, 561, 632};
        for (int i = 0; i < names.length; i++) {
            FINGERPRINTS.put(names[i], codes[i]);
        }
    }

    @Override
    public int getFingerprint() {
        synchronized (FINGERPRINTS) {
            // Names outside the table get 1024 plus the map's size on first request, so the first
            // such name gets 1032 and codes depend on call order; Saxon's fingerprints are fixed.
            return FINGERPRINTS.computeIfAbsent(localName, k -> 1024 + FINGERPRINTS.size());
        }
    }

    public static void analyzeContentExpression(SimpleType simpleType, net.sf.saxon.expr.Expression expression, int kind)
            throws net.sf.saxon.trans.XPathException {
        throw new UnsupportedOperationException("BuiltInAtomicType.analyzeContentExpression");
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

    public net.sf.saxon.type.StringConverter getStringConverter(net.sf.saxon.lib.ConversionRules rules) {
        throw new UnsupportedOperationException("BuiltInAtomicType.getStringConverter");
    }

    public String getDisplayName() {
        return "xs:" + localName;
    }

    public static boolean isStringLike(ItemType type) {
        return type == STRING || type == UNTYPED_ATOMIC || type == ANY_URI || type == NORMALIZED_STRING
                || type == TOKEN || type == NCNAME || type == ID || type == IDREF || type == ENTITY;
    }

    public static BuiltInAtomicType fromAlphaCode(String code) {
        throw new UnsupportedOperationException("BuiltInAtomicType.fromAlphaCode");
    }
}
