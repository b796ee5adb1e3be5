package com.welromex.ee.validate;

import net.sf.saxon.Controller;
import net.sf.saxon.lib.ConversionRules;
import net.sf.saxon.lib.InvalidityHandler;
import net.sf.saxon.s9api.Location;
import net.sf.saxon.trans.UncheckedXPathException;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.type.ValidationParams;

/**
 * The ValidationContext holds the state shared by all the stages of the pipeline that validates
 * one document or element: the invalidity handler to which errors are reported, the error code
 * to be used for validation errors in the current host language, the running count of errors
 * and the limit on that count, the xsi:type of the element currently being started, and the
 * components (attribute inheritor, assertion tree builder, identity-constraint checker) that
 * validators need to reach. Because it is also the set of conversion rules used while
 * validating, values can be checked against user-defined types with access to the validation
 * parameters and the controller.
 */

public class ValidationContext extends ConversionRules {

    private InvalidityHandler invalidityHandler;
    /**
     * FORG0001 applies until setErrorCode is called. Null is allowed and means validation errors
     * carry no code.
     */
    private String errorCode = "FORG0001";
    private int errorCount = 0;
    /**
     * Integer.MAX_VALUE stands for no limit.
     */
    private int errorLimit = Integer.MAX_VALUE;
    private ValidationFailure firstError;
    private Location initiatingLocation;
    private Controller controller;
    private ValidationParams validationParams;
    /**
     * This describes only the element now being started, and is set afresh before each start tag.
     */
    private SchemaType xsiType;
    private AttributeInheritor attributeInheritor;
    private AssertionTreeBuilder assertionTreeBuilder;
    private ConstraintChecker constraintChecker;

    /**
     * Create a validation context
     *
     * @param rules the conversion rules of the configuration, which this context copies
     */

    public ValidationContext(ConversionRules rules) {
        super(rules);
    }

    /**
     * Set the handler to which validation errors are reported
     *
     * @param handler the invalidity handler
     */

    public void setInvalidityHandler(InvalidityHandler handler) {
        this.invalidityHandler = handler;
    }

    /**
     * Get the handler to which validation errors are reported
     *
     * @return the invalidity handler, or null if none has been set
     */

    public InvalidityHandler getInvalidityHandler() {
        return invalidityHandler;
    }

    /**
     * Set the error code to be used for validation errors. This depends on the host language
     * in which validation was requested; null means that validation errors carry no code.
     *
     * @param code the local part of the error code, or null
     */

    public void setErrorCode(String code) {
        this.errorCode = code;
    }

    /**
     * Get the error code to be used for validation errors
     *
     * @return the local part of the error code, or null
     */

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Set the maximum number of validation errors to be reported before validation is abandoned
     *
     * @param limit the maximum number of errors; zero or a negative value means no limit
     */

    public void setErrorLimit(int limit) {
        // A limit of 0 or -5 becomes Integer.MAX_VALUE. With a limit of 3, the third counted error
        // makes incrementErrorCount return true.
        this.errorLimit = limit <= 0 ? Integer.MAX_VALUE : limit;
    }

    /**
     * Get the number of validation errors reported so far
     *
     * @return the number of errors
     */

    public int getErrorCount() {
        return errorCount;
    }

    /**
     * Count a validation error that has been reported
     *
     * @param failure the error that has been reported
     * @return true if the error limit has now been reached, so that validation should be
     *         abandoned
     */

    public boolean incrementErrorCount(ValidationFailure failure) {
        // Only the first failure is kept. reportIfInvalid uses its message, code and location.
        if (firstError == null) {
            firstError = failure;
        }
        // The count is incremented before the comparison, so with a limit of N the Nth error
        // returns true.
        return ++errorCount >= errorLimit;
    }

    /**
     * Get the first validation error counted in this context
     *
     * @return the first error, or null if there has been none
     */

    public ValidationFailure getFirstError() {
        return firstError;
    }

    /**
     * Set the location of the instruction or call that initiated validation, for diagnostics
     *
     * @param location the location, or null
     */

    public void setInitiatingLocation(Location location) {
        this.initiatingLocation = location;
    }

    /**
     * Get the location of the instruction or call that initiated validation
     *
     * @return the location, or null
     */

    public Location getInitiatingLocation() {
        return initiatingLocation;
    }

    /**
     * Set the controller, used for evaluating assertions and type alternatives
     *
     * @param controller the controller, or null
     */

    public void setController(Controller controller) {
        this.controller = controller;
    }

    /**
     * Get the controller
     *
     * @return the controller, or null
     */

    public Controller getController() {
        return controller;
    }

    /**
     * Set the values of the validation parameters declared in the schema, for this episode
     *
     * @param params the parameter values, or null
     */

    public void setValidationParams(ValidationParams params) {
        this.validationParams = params;
    }

    /**
     * Get the values of the validation parameters
     *
     * @return the parameter values, or null
     */

    public ValidationParams getValidationParams() {
        return validationParams;
    }

    /**
     * Ask whether validation parameters have been supplied
     *
     * @return true if there are validation parameters
     */

    public boolean hasValidationParams() {
        return validationParams != null;
    }

    /**
     * Set the type named in the xsi:type attribute of the element now being started
     *
     * @param type the type, or null if the element has no (usable) xsi:type attribute
     */

    public void setXSIType(SchemaType type) {
        this.xsiType = type;
    }

    /**
     * Get the type named in the xsi:type attribute of the element now being started
     *
     * @return the type, or null
     */

    public SchemaType getXSIType() {
        return xsiType;
    }

    /**
     * Set the filter that keeps track of inheritable attributes
     *
     * @param inheritor the attribute inheritor
     */

    public void setAttributeInheritor(AttributeInheritor inheritor) {
        this.attributeInheritor = inheritor;
    }

    /**
     * Get the filter that keeps track of inheritable attributes
     *
     * @return the attribute inheritor, or null
     */

    public AttributeInheritor getAttributeInheritor() {
        return attributeInheritor;
    }

    /**
     * Set the builder of the trees used for evaluating assertions (XSD 1.1 only)
     *
     * @param builder the assertion tree builder
     */

    public void setAssertionTreeBuilder(AssertionTreeBuilder builder) {
        this.assertionTreeBuilder = builder;
    }

    /**
     * Set the component that checks identity constraints
     *
     * @param checker the constraint checker
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        this.constraintChecker = checker;
    }

    /**
     * Get the component that checks identity constraints
     *
     * @return the constraint checker, or null
     */

    public ConstraintChecker getConstraintChecker() {
        return constraintChecker;
    }

    /**
     * Notify the start of validation of a document or element. The error count starts again
     * from zero, and the invalidity handler is told that reporting starts.
     *
     * @param systemId the system identifier of the document being validated
     * @throws UncheckedXPathException if the invalidity handler fails
     */

    public void startValidation(String systemId) {
        // Only the count and the first error are reset. The handler, the limit, the error code and
        // the other components are kept, so the same context can be used again for another
        // document.
        errorCount = 0;
        firstError = null;
        if (invalidityHandler != null) {
            try {
                invalidityHandler.startReporting(systemId);
            } catch (XPathException e) {
                // The handler's checked exception is wrapped because this method declares none.
                throw new UncheckedXPathException(e);
            }
        }
    }
}
