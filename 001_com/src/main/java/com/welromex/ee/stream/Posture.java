package com.welromex.ee.stream;

/**
 * For streaming: enumeration of the possible postures of a construct, describing the
 * relationship of the nodes it returns to the current streaming read position.
 */
public enum Posture {
    /**
     * The values follow the posture categories of XSLT 3.0 streamability analysis;
     * UNKNOWN is used where no posture has yet been established.
     */
    GROUNDED, CLIMBING, STRIDING, CRAWLING, ROAMING, UNKNOWN
}
