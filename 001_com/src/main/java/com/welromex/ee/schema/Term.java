/*
 * Marker type with no members; implementing it adds no behaviour.
 */
package com.welromex.ee.schema;

public interface Term {
}
