// Stand-in for the engine's sequence type: an item type with an occurrence indicator.
package net.sf.saxon.value;

import java.util.Objects;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;

public final class SequenceType {

    public static final SequenceType SINGLE_ITEM = new SequenceType(AnyItemType.getInstance(), StaticProperty.EXACTLY_ONE);
    public static final SequenceType ANY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_STRING = new SequenceType(BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_STRING = new SequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType STRING_SEQUENCE = new SequenceType(BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE);
    public static final SequenceType SINGLE_BOOLEAN = new SequenceType(BuiltInAtomicType.BOOLEAN, StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_INTEGER = new SequenceType(BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType OPTIONAL_ATOMIC = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType OPTIONAL_ITEM = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType SINGLE_INTEGER = new SequenceType(BuiltInAtomicType.INTEGER, StaticProperty.EXACTLY_ONE);
    public static final SequenceType NODE_SEQUENCE = new SequenceType(net.sf.saxon.pattern.AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_MORE);

    public static final SequenceType SINGLE_NODE = new SequenceType(net.sf.saxon.pattern.AnyNodeTest.getInstance(), StaticProperty.EXACTLY_ONE);
    public static final SequenceType OPTIONAL_NODE = new SequenceType(net.sf.saxon.pattern.AnyNodeTest.getInstance(), StaticProperty.ALLOWS_ZERO_OR_ONE);
    public static final SequenceType EMPTY_SEQUENCE = new SequenceType(net.sf.saxon.type.ErrorType.getInstance(), StaticProperty.EMPTY);

    public String toAlphaCode() {
        // Throws here, where Saxon returns a short code string for the type.
        throw new UnsupportedOperationException("SequenceType.toAlphaCode");
    }

    public static final SequenceType NON_EMPTY_SEQUENCE = new SequenceType(AnyItemType.getInstance(), StaticProperty.ALLOWS_ONE_OR_MORE);
    private final ItemType primaryType;
    private final int cardinality;

    public SequenceType(ItemType primaryType, int cardinality) {
        this.primaryType = primaryType;
        this.cardinality = cardinality;
    }

    public static SequenceType makeSequenceType(ItemType primaryType, int cardinality) {
        return new SequenceType(primaryType, cardinality);
    }

    public static SequenceType one(ItemType primaryType) {
        return new SequenceType(primaryType, StaticProperty.EXACTLY_ONE);
    }

    public ItemType getPrimaryType() {
        return primaryType;
    }

    public boolean isSameType(SequenceType other, net.sf.saxon.type.TypeHierarchy th) {
        return equals(other);
    }

    public boolean matches(net.sf.saxon.om.Sequence value, net.sf.saxon.type.TypeHierarchy th) throws net.sf.saxon.trans.XPathException {
        net.sf.saxon.om.GroundedValue v = value.materialize();
        int n = v.getLength();
        if (n == 0 ? (cardinality & StaticProperty.ALLOWS_ZERO) == 0
                : n == 1 ? (cardinality & StaticProperty.ALLOWS_ONE) == 0 : (cardinality & StaticProperty.ALLOWS_MANY) == 0) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            if (!primaryType.matches(v.itemAt(i), th)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SequenceType && ((SequenceType) o).primaryType.equals(primaryType)
                && ((SequenceType) o).cardinality == cardinality;
    }

    @Override
    public int hashCode() {
        return Objects.hash(primaryType, cardinality);
    }

    public static final SequenceType SINGLE_ATOMIC = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE);

    public static final SequenceType ATOMIC_SEQUENCE = new SequenceType(BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE);

    public int getCardinality() {
        return cardinality;
    }
}
