package com.welromex.ee.validate;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.expr.parser.Loc;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.lib.InvalidityHandlerWrappingErrorReporter;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
 * A ValidatingFilter is a filter in the validation pipeline that checks some aspect of the
 * instance document and passes the events on to the next receiver. It holds the
 * {@link ValidationContext} shared by all the stages of one validation episode, through which
 * validation errors are reported.
 */

public class ValidatingFilter extends ProxyReceiver {

    /**
     * This may be null. reportValidationError then throws the first error, and reportIfInvalid
     * does nothing.
     */
    private ValidationContext validationContext;

    /**
     * Create a ValidatingFilter
     *
     * @param next the next receiver in the pipeline
     */

    public ValidatingFilter(Receiver next) {
        super(next);
    }

    /**
     * Set the validation context
     *
     * @param context the validation context shared by the stages of the validation pipeline
     */

    public void setValidationContext(ValidationContext context) {
        this.validationContext = context;
    }

    /**
     * Get the validation context
     *
     * @return the validation context, or null if none has been set
     */

    public ValidationContext getValidationContext() {
        return validationContext;
    }

    /**
     * Get the Configuration
     *
     * @return the configuration of the pipeline
     */

    public Configuration getConfiguration() {
        return getPipelineConfiguration().getConfiguration();
    }

    /**
     * Get the name pool of the configuration
     *
     * @return the name pool
     */

    public NamePool getNamePool() {
        return getConfiguration().getNamePool();
    }

    /**
     * Get the next receiver in the pipeline
     *
     * @return the receiver to which events are passed on
     */

    public Receiver getNextReceiver() {
        return nextReceiver;
    }

    /**
     * Report a validation error. The error goes to the invalidity handler of the validation
     * context (or, failing that, to the error reporter of the pipeline); the error count is
     * then incremented, and if the error limit has been reached, validation is abandoned by
     * throwing the error as an exception.
     *
     * @param err      the validation failure
     * @param local    true if the error makes the element being validated locally invalid; false
     *                 if it affects only a part of it, such as one of its attributes
     * @param location the location of the error in the instance document
     * @throws XPathException if validation is to be abandoned
     */

    protected void reportValidationError(ValidationFailure err, boolean local, Location location)
            throws XPathException {
        ValidationContext vc = getValidationContext();
        // A locator already on the error is kept. Otherwise the location of the event is used, or,
        // failing that (null or Loc.NONE), the location that initiated validation.
        if (err.getLocator() == null) {
            if (location != null && location != Loc.NONE) {
                err.setSourceLocator(location.saveLocation());
            } else if (vc != null && vc.getInitiatingLocation() != null) {
                err.setSourceLocator(vc.getInitiatingLocation());
            }
        }
        // This check comes after the locator is filled in, so the thrown error still carries a
        // location.
        if (vc == null) {
            // Without a validation context there is nobody to tell: the first error is thrown.
            throw err.makeException();
        }
        // A code already set on the error is kept. Only a missing code is taken from the context.
        if (err.getErrorCode() == null) {
            err.setErrorCode(vc.getErrorCode());
        }
        InvalidityHandler handler = vc.getInvalidityHandler();
        // Without a handler in the context, errors go to the pipeline's error reporter through a
        // wrapper.
        if (handler == null) {
            PipelineConfiguration pipe = getPipelineConfiguration();
            handler = new InvalidityHandlerWrappingErrorReporter(pipe.getErrorReporter());
        }
        // The error is marked as reported before the handler sees it. If it is later thrown at the
        // error limit, it carries that mark.
        err.setHasBeenReported(true);
        handler.reportInvalidity(err);
        // Counting happens after reporting, so the error that reaches the limit is reported and
        // then thrown. With a limit of 1, the first error stops validation.
        if (vc.incrementErrorCount(err)) {
            // error limit reached
            throw err.makeException();
        }
    }

    /**
     * At the end of validation, fail if any validation errors were reported during this
     * validation episode and the pipeline is not configured to recover from validation errors.
     * The exception carries the error code and location of the first error; it is marked as
     * reported, because the individual errors have already gone to the invalidity handler.
     *
     * @throws XPathException if errors have been reported
     */

    protected void reportIfInvalid() throws XPathException {
        ValidationContext vc = getValidationContext();
        // Nothing is thrown if there is no context, no error was counted, or the pipeline recovers
        // from validation errors.
        if (vc == null || vc.getErrorCount() == 0 || getPipelineConfiguration().isRecoverFromValidationErrors()) {
            return;
        }
        // The result is non-null here, because incrementErrorCount records the first failure on
        // the same call that makes the count positive.
        ValidationFailure first = vc.getFirstError();
        int count = vc.getErrorCount();
        // For example, a count of 3 gives "3 validation errors were reported. The first was: ...".
        String message = count == 1
                ? "One validation error was reported: " + first.getMessage()
                : count + " validation errors were reported. The first was: " + first.getMessage();
        ValidationException err = new ValidationException(message);
        err.setErrorCode(first.getErrorCode());
        err.setLocator(first.getLocator());
        err.setHasBeenReported(true);
        throw err;
    }

}
