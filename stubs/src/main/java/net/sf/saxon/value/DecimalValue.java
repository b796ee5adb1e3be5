// Stand-in for the engine's decimal value.
package net.sf.saxon.value;

public abstract class DecimalValue extends NumericValue {

    /**
     * Throws in this stub; Saxon compares.
     */
    public int compareTo(DecimalValue other) {
        throw new UnsupportedOperationException("DecimalValue.compareTo");
    }
}
