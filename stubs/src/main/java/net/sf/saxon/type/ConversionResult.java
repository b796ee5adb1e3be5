// Stand-in for the engine's result of a conversion: a value or a validation failure.
package net.sf.saxon.type;

import net.sf.saxon.value.AtomicValue;

public interface ConversionResult {

    default AtomicValue asAtomic() throws ValidationException {
        if (this instanceof ValidationFailure) {
            throw ((ValidationFailure) this).makeException();
        }
        return (AtomicValue) this;
    }
}
