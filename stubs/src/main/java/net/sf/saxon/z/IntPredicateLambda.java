// Stand-in for the engine's int predicate made from a lambda.
package net.sf.saxon.z;

import java.util.function.IntPredicate;

public class IntPredicateLambda implements IntPredicateProxy {
    private final IntPredicate predicate;

    private IntPredicateLambda(IntPredicate predicate) {
        this.predicate = predicate;
    }

    public static IntPredicateLambda of(IntPredicate predicate) {
        return new IntPredicateLambda(predicate);
    }

    @Override
    public boolean matches(int value) {
        return predicate.test(value);
    }
}
