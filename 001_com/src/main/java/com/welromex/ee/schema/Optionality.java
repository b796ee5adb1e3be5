package com.welromex.ee.schema;

/**
 * Enumerated type saying whether something is required, optional or prohibited
 */

public enum Optionality {
    /**
     * The three states are mutually exclusive.
     */
    REQUIRED,
    OPTIONAL,
    PROHIBITED
}
