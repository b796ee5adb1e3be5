// Stand-in for the engine's int predicate wrapper.
package net.sf.saxon.z;

import java.util.function.IntPredicate;

public interface IntPredicateProxy extends IntPredicate {
    boolean matches(int value);

    @Override
    default boolean test(int value) {
        return matches(value);
    }
}
