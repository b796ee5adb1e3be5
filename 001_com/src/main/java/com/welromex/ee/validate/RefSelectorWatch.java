package com.welromex.ee.validate;

import com.welromex.ee.schema.KeyRef;

import java.util.Map;

import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationFailure;

/**
 * This class watches the selector of a schema keyref constraint. The notifyActualKey method is called
 * when each row of the keyref table is read.
 */

public class RefSelectorWatch extends SelectorWatch {

    /**
     * This is the location of the most recent row; close() reports every error at this one
     * location.
     */
    Location lastLocation = null;

    /**
     * Create the RefSelectorWatch
     *
     * @param checker    Object to take the final validation decision
     * @param constraint The Constraint object representing the definition of the
     *                   key.
     */
    public RefSelectorWatch(ConstraintChecker checker, KeyRef constraint) {
        super(checker, constraint);
    }


    /**
     * Called to notify the actual values of a row of keyrefs
     * (that is, elements matching the keyref selector)
     *
     * @param keyValue   the values making up the key for this row of the table
     * @param locationId the location of the key
     * @throws net.sf.saxon.trans.XPathException
     *          if there is a failure appending the key values to the key value table
     */
    public void notifyActualKey(AtomicSequence[] keyValue, Location locationId)
            throws XPathException {

        // The true flag marks this row as a reference that close() has to check, unlike rows that
        // only supply key values.
        checkRow(keyValue, true, locationId);
        // saveLocation() is used because the location is still needed in close(), after this
        // callback has returned.
        lastLocation = locationId.saveLocation();

    }

    /**
     * Close the table for one execution of the keyref constraint, reporting an error
     * for each referenced value that does not have exactly one matching key.
     */

    @Override
    public void close() throws XPathException {
        // Reporting stops after 102 errors: the post-increment compares the old count, so the
        // break happens once 101 is exceeded.
        int errorCount = 0;
        for (Map.Entry<ValueEntry, Integer> e : table.entrySet()) {
            ValueEntry entry = e.getKey();
            int info = e.getValue();
            // only entries flagged in the low bit are checked
            if ((info & 1) == 0) {
                continue;
            }
            // The match count sits in bits 16 to 31, so info 0x00020001 is a flagged reference
            // with 2 matches and gives "More than one".
            int count = (info >> 16) & 0xffff;
            if (count != 1) {
                String card = count == 0 ? "No" : "More than one";
                ValidationFailure ve = new ValidationFailure(card + " referenced value found for keyRef " + Err.wrap(identityConstraint.getName()) + ": " +
                        entry);
                ve.setConstraintReference(1, "cvc-identity-constraint", "4.3");
                // The error code depends on whether the pipeline runs under XSLT or XQuery.
                ve.setErrorCode(getPipelineConfiguration().isXSLT() ? "XTTE1555" : "XQDY0027");
                reportValidationError(ve, lastLocation);
                if (errorCount++ > 100) {
                    break;
                }
            }
        }

    }

}
