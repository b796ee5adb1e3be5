package com.welromex.ee.stream;

/**
 * For streaming: enumeration of the possible sweep of a construct, in terms of the
 * movement of the streaming read position.
 */
public enum Sweep {
    /**
     * The values follow the sweep categories of XSLT 3.0 streamability analysis.
     */
    MOTIONLESS, CONSUMING, FREE_RANGING
}
