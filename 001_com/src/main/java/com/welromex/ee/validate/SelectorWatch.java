/*
 * Checks an identity constraint while a document streams. Each node matched by the selection opens
 * a row with one slot per field, and a FieldWatch is registered with the checker for every field
 * so that addFieldValue fills the slots. When the selected node ends, checkRow tests the completed
 * row against the table of rows seen so far and reports missing, duplicate, multiply referenced or
 * out-of-order values through reportValidationError. Nested selected nodes are handled by saving
 * the open row on a stack and restoring it when the inner node ends, so rows are checked innermost
 * first. The table maps each distinct row to a flag word: the low bit marks a selected row and the
 * upper 16 bits count referenced rows.
 */
package com.welromex.ee.validate;

import com.welromex.ee.schema.IdentityConstraint;
import com.welromex.ee.schema.IdentityField;
import com.welromex.ee.schema.Key;
import com.welromex.ee.schema.KeyRef;
import com.welromex.ee.schema.Unique;
import com.welromex.ee.stream.om.FleetingParentNode;
import com.welromex.ee.stream.watch.PatternWatch;
import com.welromex.ee.stream.watch.WatchManager;

import java.util.HashMap;
import java.util.Stack;

import net.sf.saxon.event.PathMaintainer;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.FingerprintedQName;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.pattern.Pattern;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeLocation;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.StringValue;

/**
 * A watch based on a path pattern (essentially an XSLT pattern) used as the selector for
 * an identity constraint.
 */

public abstract class SelectorWatch extends PatternWatch {

    /**
     * The constraint whose selector and fields drive this watch. Its kind (Unique, Key or another
     * kind) decides how checkRow treats missing and repeated values.
     */
    IdentityConstraint identityConstraint;
    /**
     * Supplies the validation context used for error codes and error counts. It is also the watch
     * manager that each row's field watches are added to.
     */
    private final ConstraintChecker constraintChecker;
    /**
     * Fixed at construction from the constraint's field count, so every row array has exactly this
     * length.
     */
    private final int numberOfColumns;
    /**
     * Row being filled for the innermost open selected node, or null when no selected node is
     * open.
     */
    private AtomicSequence[] currentRow;
    /**
     * Created only on the first nesting. It holds the rows of enclosing selected nodes whose end
     * has not yet been seen.
     */
    private Stack<AtomicSequence[]> activationStack = null;

    /**
     * The constraint may be of any identity-constraint kind despite the parameter name. Its field
     * count, taken here, sizes every row.
     */
    SelectorWatch(ConstraintChecker checker, IdentityConstraint uniqueConstraint) {
        this.identityConstraint = uniqueConstraint;
        this.constraintChecker = checker;
        // The watch fires on nodes matched by the constraint's selector pattern.
        setSelection(uniqueConstraint.getSelector().getSelection());
        numberOfColumns = uniqueConstraint.getFields().size();
    }

    IdentityConstraint getIdentityConstraint() {
        return identityConstraint;
    }

    @Override
    public Receiver startSelectedParentNode(FleetingParentNode node, Location locationId) throws XPathException {
        // A selected node starting while a row is open means selected nodes are nested. The outer
        // row is saved so it can be checked when its own node ends. The field watches already
        // registered for it hold a reference to that array, so they still fill it while the inner
        // row is current.
        if (currentRow != null) {
            if (activationStack == null) {
                activationStack = new Stack<AtomicSequence[]>();
            }
            activationStack.push(currentRow);
        }
        // Each selected node gets a fresh array. Its slots stay null until a field supplies a
        // value, and checkRow reads a remaining null as "no value".
        currentRow = new AtomicSequence[numberOfColumns];
        int column = 0;
        WatchManager fieldHandler = constraintChecker;
        for (IdentityField field : identityConstraint.getFields()) {
            Pattern fieldSelection = field.getSelection();
            // Each field watch is given its column number, so column i of the row holds the value
            // of the i-th field in the constraint's field list.
            FieldWatch fieldWatch = new FieldWatch(this, fieldSelection, currentRow, column++);
            fieldWatch.setAnchorNode(node);
            fieldWatch.setNamespaceResolver(getNamespaceResolver());
            fieldHandler.addWatch(fieldWatch, true);
        }
        return null;
    }

    @Override
    public void endSelectedParentNode(Location locationId) throws XPathException {
        // The row is checked as a selected (non-target) row before any outer row is restored, so
        // an inner row is always checked before the row that encloses it.
        checkRow(currentRow, false, locationId);
        if (activationStack != null && !activationStack.isEmpty()) {
            currentRow = activationStack.pop();
        } else {
            currentRow = null;
        }
    }

    /**
     * Does nothing: the table and any open row are left as they are.
     */
    @Override
    public void close() throws XPathException {
    }



    /**
     * Called with the row array and column that a field watch was created with. A second value for
     * the same column is reported, and so is a nillable field under a key, but the value is still
     * stored and overwrites any earlier one. If a report reaches the error limit it throws, and
     * then nothing is stored.
     */
    void addFieldValue(AtomicSequence[] currentRow, int column, AtomicSequence value, boolean nillableElement, Location locationId) throws XPathException {
        if (currentRow[column] != null) {
            ValidationFailure ve = new ValidationFailure("Identity constraint " + Err.wrap(identityConstraint.getName()) +
                    ": the " + identifyField(column) +  " selects more than one node");
            String err = constraintChecker.getValidationContext().getErrorCode();
            ve.setErrorCode(err);
            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
            setPathIfAvailable(ve, locationId);
            reportValidationError(ve, locationId);
        }
        // Only key constraints reject nillable fields; unique and other constraints are not
        // reported here.
        if (nillableElement && identityConstraint instanceof Key) {
            ValidationFailure ve = new ValidationFailure("The element declaration of a field in an xs:key constraint must not be nillable");
            String err = constraintChecker.getValidationContext().getErrorCode();
            ve.setErrorCode(err);
            ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.3");
            setPathIfAvailable(ve, locationId);
            reportValidationError(ve, locationId);
        }
        currentRow[column] = value;
    }

    private void setPathIfAvailable(ValidationFailure ve, Location locationId) {
        // The path maintainer is looked up by its class name as a pipeline component. When the
        // pipeline has none, the failure carries no path.
        PathMaintainer pm = (PathMaintainer) getPipelineConfiguration().getComponent("net.sf.saxon.event.PathMaintainer");
        if (pm != null) {
            AbsolutePath path = pm.getAbsolutePath();
            // For an attribute location, the attribute's name is appended to the path. The name is
            // turned into a NodeName through the configuration's name pool.
            if (locationId instanceof AttributeLocation) {
                NodeName attName = new FingerprintedQName(
                        ((AttributeLocation) locationId).getAttributeName(),
                        getPipelineConfiguration().getConfiguration().getNamePool()
                );
                path.appendAttributeName(attName);
            }
            ve.setPath(path);
        }
    }

    /**
     * Builds the wording used in messages. A single-field constraint just says "field". Otherwise
     * columns 0 to 2 give "first", "second" and "third", columns 3 to 19 give e.g. "4th field" for
     * column 3, and from column 20 on the number follows the word, e.g. "field 21".
     */
    private String identifyField(int column) {
        if (numberOfColumns == 1) {
            return "field";
        }
        if (column == 0) {
            return "first field";
        }
        if (column == 1) {
            return "second field";
        }
        if (column == 2) {
            return "third field";
        }
        if (column < 20) {
            return (column+1) + "th field";
        }
        return "field " + (column+1);
    }

    /**
     * Check that a completed row meets the constraints.
     *
     * @param currentRow the field values of the row
     * @param isTarget   true if the row is a referenced (target) value
     * @param locationId the location used for error reporting
     * @throws XPathException if the row contains a duplicate
     */

    protected void checkRow(AtomicSequence[] currentRow, boolean isTarget, Location locationId) throws XPathException {

        // check for null values

        for (int i = 0; i<numberOfColumns; i++) {
            // A null slot means the field selected nothing. Target rows are tested first, so a
            // target row with any empty field is dropped whatever the constraint kind. Unique rows
            // and rows of other non-key constraints are dropped too. A key reports one error per
            // empty field and then still enters the row, with its nulls, into the table.
            if (currentRow[i] == null) {
                if (isTarget) {
                    return;
                } else if (identityConstraint instanceof Unique) {
                    return;
                } else if (identityConstraint instanceof Key) {
                    ValidationFailure ve = new ValidationFailure("The " + identifyField(i) +  " in constraint " +
                            Err.wrap(identityConstraint.getName()) +
                            " has no value");
                    String errorCode = constraintChecker.getValidationContext().getErrorCode();
                    ve.setErrorCode(errorCode);
                    ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                    setPathIfAvailable(ve, locationId);
                    reportValidationError(ve, locationId);
                } else {
                    return;  // for other constraints (keyref), a missing value is accepted
                }
            }
        }

        // Rows are looked up by value, so two rows with equal values in the same columns find the
        // same table entry.
        ValueEntry entry = ValueEntry.makeValueEntry(currentRow);
        if (table.containsKey(entry)) {
            int flags = table.get(entry);
            // Example: flags 0x1 from a selected row. The first target row gives count 1 and flags
            // 0x10001 with no error. A second gives count 2 and flags 0x20001, and because the low
            // bit is set the repeated reference is reported. Targets with no matching selected row
            // only raise the count.
            if (isTarget) {
                // processing a referenced value: count its occurrences in the upper 16 bits of flags
                int count = flags >> 16;
                count++;
                flags = (count << 16) | (flags & 0xffff);
                if (count > 1 && (flags & 1) != 0) {
                    ValidationFailure ve = new ValidationFailure("More than one referenced value found for keyRef " + Err.wrap(identityConstraint.getName()) +
                            "\n    " + entry);
                    String errorCode = constraintChecker.getValidationContext().getErrorCode();
                    ve.setErrorCode(errorCode);
                    ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                    setPathIfAvailable(ve, locationId);
                    reportValidationError(ve, locationId);
                }
                table.put(entry, flags);
            } else {
                // For this kind, repeating a selected value is not itself an error; it sets the
                // selected bit. Flags 0x10000 become 0x10001 with no error, while 0x20000 (two
                // target rows) become 0x20001 and are reported.
                if (identityConstraint instanceof KeyRef) {
                    flags = flags | 1;   // set the flag to indicate the presence of a key value that matches this key ref value
                    // if there is more than one such key value, report an error
                    if ((flags >> 16) > 1) {
                        ValidationFailure ve = new ValidationFailure("More than one referenced value found for keyRef " + Err.wrap(identityConstraint.getName()) +
                                "\n    " + entry);
                        String errorCode = constraintChecker.getValidationContext().getErrorCode();
                        ve.setErrorCode(errorCode);
                        ve.setConstraintReference(1, "cvc-identity-constraint", "3");
                        setPathIfAvailable(ve, locationId);
                        reportValidationError(ve, locationId);
                    }
                    table.put(entry, flags);
                } else {
                    // For unique and key constraints, any existing entry counts as a duplicate,
                    // whether it came from a selected or a target row. The table is left
                    // unchanged, and the reference is 4.1 for unique and 4.2.2 for key.
                    ValidationFailure ve = new ValidationFailure("Non-unique value found for constraint " +
                            identityConstraint.getName()
                            + ": " + entry);
                    String err = constraintChecker.getValidationContext().getErrorCode();
                    ve.setErrorCode(err);
                    ve.setConstraintReference(1, "cvc-identity-constraint", identityConstraint instanceof Unique ? "4.1" : "4.2.2");
                    setPathIfAvailable(ve, locationId);
                    reportValidationError(ve, locationId);
                }
            }
        } else {
            // An exact repeat of the kept row was already caught above as an existing entry, so
            // only new values reach the ordering check.
            if (identityConstraint.isOrdered()) {
                // For ordered constraints, only the most recent value is kept in the table
                if (table.isEmpty()) {
                    // An ordered row is stored as PRESENT_VALUE whether or not it is a target row.
                    table.put(entry, PRESENT_VALUE);
                } else {
                    ValueEntry latest = null;
                    // Every accepted row clears the table before it is stored, so the table holds
                    // a single entry here and this loop picks it up.
                    for (ValueEntry ve : table.keySet()) {
                        latest = ve;
                    }
                    assert latest != null;

                    // Example with ascending fields: after (3, "b"), a new row (3, "c") passes and
                    // replaces it. A new row (2, "z") is reported instead, and the table keeps (3,
                    // "b"), so the next row is still compared with (3, "b").
                    if (orderedOK(latest, entry)) {
                        table.clear();
                        table.put(entry, PRESENT_VALUE);
                    } else {
                        ValidationFailure ve = new ValidationFailure("Value out of sequence for ordered constraint " +
                                identityConstraint.getName() + ": " + entry);
                        // Out-of-order rows use their own fixed code and reference instead of the
                        // validation context's error code.
                        ve.setErrorCode("SXOR0001");
                        ve.setConstraintReference(1, "saxon-identity-constraint", "0");
                        setPathIfAvailable(ve, locationId);
                        reportValidationError(ve, locationId);
                    }
                }
            } else {
                // Unordered rows are remembered with one referenced occurrence (0x10000) for a
                // target row, or with the selected bit (0x1) otherwise.
                Integer details = isTarget ? REFERENCED_VALUE : PRESENT_VALUE;
                table.put(entry, details);
            }
        }
    }

    /**
     * Compares two rows column by column using SimpleTypeComparison. The first unequal column
     * decides: an ascending field needs first < second, any other field needs first > second. Rows
     * equal in every column are not in order.
     */
    private boolean orderedOK(ValueEntry first, ValueEntry second) {
        AtomicSequence[] s1 = first.getValues();
        AtomicSequence[] s2 = second.getValues();
        if (s1.length != s2.length) {
            throw new AssertionError();
        }
        for (int i=0; i<s1.length; i++) {
            int c = SimpleTypeComparison.getInstance().compareSequences(s1[i], s2[i]);
            if (c != 0) {
                return identityConstraint.getFields().get(i).isAscending() ? c < 0 : c > 0;
            }
        }
        return false; // duplicates
    }



    /**
     * Hash key for one row of field values. Equality treats two nulls as equal and otherwise
     * delegates to SimpleTypeComparison, and hashing follows the same rules.
     */
    abstract static class ValueEntry {
        protected static ValueEntry makeValueEntry(AtomicSequence[] values) {
            // Rows of one to four columns get an entry with fixed fields; any other length,
            // including zero, uses the array form. Entries of different classes never compare
            // equal. This does not matter in practice, because all rows of one watch have the same
            // length.
            switch (values.length) {
                case 1 : return new ValueEntry1(values[0]);
                case 2 : return new ValueEntry2(values[0], values[1]);
                case 3 : return new ValueEntry3(values[0], values[1], values[2]);
                case 4 : return new ValueEntry4(values[0], values[1], values[2], values[3]);
                default: return new MultiValueEntry(values);
            }
        }

        protected abstract AtomicSequence[] getValues();

        /**
         * Two nulls are equal and a null never equals a value; any other pair is compared by the
         * library's equalOrIdentical.
         */
        boolean equalValues(AtomicSequence val0, AtomicSequence val1) {
            if (val0 == null) {
                return val1 == null;
            } else {
                return val1 != null &&
                        SimpleTypeComparison.getInstance().equalOrIdentical(val0, val1);
            }
        }

        /**
         * An absent value is shown as "()", the empty sequence.
         */
        String displayValue(AtomicSequence val) {
            if (val == null) {
                return "()";
            } else {
                return val.toString();
            }
        }

        /**
         * String values are replaced by a CompactStringValue holding the same characters; other
         * values are kept as given.
         */
        protected final AtomicSequence compact(AtomicSequence value) {
            if (value instanceof StringValue) {
                return new CompactStringValue(value.getUnicodeStringValue());
            } else {
                return value;
            }
        }

        /**
         * An absent value hashes to 0, consistent with equalValues treating two nulls as equal.
         */
        protected int hash(AtomicSequence value) {
            return value == null ? 0 : SimpleTypeComparison.getInstance().hash(value);
        }
    }

    private static class MultiValueEntry extends ValueEntry {
        AtomicSequence[] values;
        MultiValueEntry(AtomicSequence[] values) {
            this.values = values;
            // The caller's array elements are replaced in place, so the row array passed to
            // makeValueEntry is changed as well.
            for (int i=0; i<values.length; i++) {
                values[i] = compact(values[i]);
            }
        }

        @Override
        protected AtomicSequence[] getValues() {
            return values;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof MultiValueEntry && ((MultiValueEntry)obj).values.length == values.length) {
                for (int i=0; i<values.length; i++) {
                    if (!equalValues(values[i], ((MultiValueEntry)obj).values[i])) {
                        return false;
                    }
                }
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // XOR ignores column order, so rows that differ only by swapped columns share a hash.
            // equals still tells them apart position by position.
            int h = 0xa012b876;
            for (AtomicSequence v : values) {
                h ^= hash(v);
            }
            return h;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append('(');
            for (int i=0; i<values.length; i++) {
                if (i != 0) {
                    sb.append(", ");
                }
                sb.append(displayValue(values[i]));
            }
            sb.append(')');
            return sb.toString();
        }
    }

    private static class ValueEntry1 extends ValueEntry {
        AtomicSequence value;
        ValueEntry1(AtomicSequence value) {
            this.value = compact(value);
        }
        @Override
        protected AtomicSequence[] getValues() {
            // Each call builds a new array around the stored value.
            return new AtomicSequence[]{value};
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry1 && equalValues(value, ((ValueEntry1)obj).value);
        }
        @Override
        public int hashCode() {
            return 0xa012b876 ^ hash(value);
        }
        @Override
        public String toString() {
            return displayValue(value);
        }
    }

    private static class ValueEntry2 extends ValueEntry {
        AtomicSequence value0;
        AtomicSequence value1;
        ValueEntry2(AtomicSequence value0, AtomicSequence value1) {
            this.value0 = compact(value0);
            this.value1 = compact(value1);
        }
        @Override
        protected AtomicSequence[] getValues() {
            return new AtomicSequence[]{value0, value1};
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry2
                    && equalValues(value0, ((ValueEntry2)obj).value0)
                    && equalValues(value1, ((ValueEntry2)obj).value1);
        }
        @Override
        public int hashCode() {
            // Multiplication binds before XOR, so the second column's hash is weighted by 31.
            // Swapping the two values therefore usually changes the hash.
            return 0xa012b876 ^ hash(value0) ^ hash(value1) * 31;
        }

        @Override
        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ")";
        }
    }

    private static class ValueEntry3 extends ValueEntry {
        AtomicSequence value0;
        AtomicSequence value1;
        AtomicSequence value2;
        ValueEntry3(AtomicSequence value0, AtomicSequence value1, AtomicSequence value2) {
            this.value0 = compact(value0);
            this.value1 = compact(value1);
            this.value2 = compact(value2);
        }
        @Override
        protected AtomicSequence[] getValues() {
            return new AtomicSequence[]{value0, value1, value2};
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry3
                    && equalValues(value0, ((ValueEntry3)obj).value0)
                    && equalValues(value1, ((ValueEntry3)obj).value1)
                    && equalValues(value2, ((ValueEntry3)obj).value2);
        }
        @Override
        public int hashCode() {
            // Same scheme as the two-column entry, with columns weighted by 1, 31 and 63.
            return 0xa012b876 ^ hash(value0) ^ hash(value1) * 31 ^ hash(value2) * 63;
        }
        @Override
        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ", " + displayValue(value2) + ")";
        }
    }

    private static class ValueEntry4 extends ValueEntry {
        AtomicSequence value0;
        AtomicSequence value1;
        AtomicSequence value2;
        AtomicSequence value3;
        ValueEntry4(AtomicSequence value0, AtomicSequence value1, AtomicSequence value2, AtomicSequence value3) {
            this.value0 = compact(value0);
            this.value1 = compact(value1);
            this.value2 = compact(value2);
            this.value3 = compact(value3);

        }
        @Override
        protected AtomicSequence[] getValues() {
            return new AtomicSequence[]{value0, value1, value2, value3};
        }
        @Override
        public boolean equals(Object obj) {
            return obj instanceof ValueEntry4
                    && equalValues(value0, ((ValueEntry4)obj).value0)
                    && equalValues(value1, ((ValueEntry4)obj).value1)
                    && equalValues(value2, ((ValueEntry4)obj).value2)
                    && equalValues(value3, ((ValueEntry4)obj).value3);
        }
        @Override
        public int hashCode() {
            return 0xa012b876 ^ hash(value0) ^ hash(value1) * 31 ^ hash(value2) * 63 ^ hash(value3) * 127;
        }
        @Override
        public String toString() {
            return "(" + displayValue(value0) + ", " + displayValue(value1) + ", " + displayValue(value2) + ", " + displayValue(value3) + ")";
        }
    }

    /**
     * Table used to "remember" the field values seen so far
     */

    HashMap<ValueEntry, Integer> table = new HashMap<ValueEntry, Integer>(100);

    /**
     * Bitmaps set as the values for items in the hash table: the upper 16 bits count the
     * occurrences of a referenced (target) value, the low bit marks a selected value.
     */

    private static final Integer REFERENCED_VALUE = 0x10000;  // one occurrence as a referenced value
    private static final Integer PRESENT_VALUE = 0x01;  // value present as a selected row

    /**
     * Report a validation error
     *
     * @param err the exception holding the information about the error
     * @param locator the location of the error
     */

    protected void reportValidationError(ValidationFailure err, Location locator) throws XPathException {
        // Reports through the validation context's invalidity handler. If the context has none, a
        // handler wrapping the pipeline's error reporter is used instead.
        PipelineConfiguration pipe = getPipelineConfiguration();
        ValidationContext vc = constraintChecker.getValidationContext();
        InvalidityHandler handler = vc.getInvalidityHandler();
        if (handler == null) {
            handler = new InvalidityHandlerWrappingErrorReporter(pipe.getErrorReporter());
        }
        err.setHasBeenReported(true);
        err.setSourceLocator(locator);
        // After the handler is called, the context's error code is taken from this failure only if
        // no error was counted before it; the count is checked before it is incremented below.
        // When incrementErrorCount signals that the limit is reached, the failure is thrown as an
        // exception and validation stops.
        handler.reportInvalidity(err);

        // Remember the first error code encountered
        if (vc.getErrorCount() == 0) {
            vc.setErrorCode(err.getErrorCode());
        }
        // maintain a count of errors
        if (vc.incrementErrorCount(err)) {
            // limit reached: bale out
            throw err.makeException();
        }
    }

}
