// Stand-in for the engine's int set predicate.
package net.sf.saxon.z;

public class IntSetPredicate implements IntPredicateProxy {
    public static final IntSetPredicate ALWAYS_FALSE = new IntSetPredicate(IntEmptySet.getInstance());
    private final IntSet set;

    public IntSetPredicate(IntSet set) {
        this.set = set;
    }

    @Override
    public boolean matches(int value) {
        return set.contains(value);
    }
}
