// Stand-in for the engine's static property and cardinality flags.
package net.sf.saxon.expr;

public final class StaticProperty {

    public static final int ALLOWS_ZERO = 8192;
    public static final int ALLOWS_ONE = 16384;
    public static final int ALLOWS_MANY = 32768;
    public static final int EMPTY = ALLOWS_ZERO;
    public static final int EXACTLY_ONE = ALLOWS_ONE;
    public static final int ALLOWS_ZERO_OR_ONE = ALLOWS_ZERO | ALLOWS_ONE;
    public static final int ALLOWS_ONE_OR_MORE = ALLOWS_ONE | ALLOWS_MANY;
    public static final int ALLOWS_ZERO_OR_MORE = ALLOWS_ZERO | ALLOWS_ONE | ALLOWS_MANY;

    private StaticProperty() {
    }

    public static final int DEPENDS_ON_CONTEXT_ITEM = 1 << 1;
    public static final int DEPENDS_ON_POSITION = 1 << 2;
    public static final int DEPENDS_ON_LAST = 1 << 3;
    public static final int DEPENDS_ON_CONTEXT_DOCUMENT = 1 << 4;
    public static final int DEPENDS_ON_FOCUS = DEPENDS_ON_CONTEXT_ITEM | DEPENDS_ON_POSITION | DEPENDS_ON_LAST
            | DEPENDS_ON_CONTEXT_DOCUMENT;

    public static final int DEPENDS_ON_LOCAL_VARIABLES = 1 << 5;

    public static final int ORDERED_NODESET = 0x20000;
    public static final int REVERSE_DOCUMENT_ORDER = 0x40000;
}
