package com.welromex.ee.stream;

/**
 * A PostureAndSweep object represents a combination of a posture and a sweep.
 */

public class PostureAndSweep {

    private final Posture posture;
    private final Sweep sweep;

    /**
     * Both arguments must be non-null, because hashCode, equals and toString dereference both
     * fields.
     */
    public PostureAndSweep(Posture posture, Sweep sweep) {
        this.posture = posture;
        this.sweep = sweep;
    }

    /**
     * Get the posture
     * @return the posture
     */

    public Posture getPosture() {
        return posture;
    }

    /**
     * Get the sweep
     * @return the sweep
     */

    public Sweep getSweep() {
        return sweep;
    }

    /**
     * Get a hash code that represents this PostureAndSweep object
     * @return a hash code
     */

    @Override
    public int hashCode() {
        // Shifting the posture hash 16 bits left keeps the two parts from cancelling out when both
        // hashes are equal. This agrees with equals, which compares both fields.
        return (posture.hashCode() << 16) ^ sweep.hashCode();
    }

    /**
     * Test whether this PostureAndSweep object is the same as another object
     * @param obj the object to be compared
     * @return true if the other object is the same PostureAndSweep
     */

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PostureAndSweep &&
                ((PostureAndSweep) obj).posture.equals(posture) &&
                ((PostureAndSweep) obj).sweep.equals(sweep);
    }

    @Override
    public String toString() {
        return posture.toString() + " and " + sweep.toString();
    }

    /**
     * These are shared instances, but equals compares by value, so a new object with the same pair
     * is equal to them. Compare with equals rather than ==.
     */
    public static final PostureAndSweep ROAMING_AND_FREE_RANGING = new PostureAndSweep(Posture.ROAMING, Sweep.FREE_RANGING);
    public static final PostureAndSweep GROUNDED_AND_MOTIONLESS = new PostureAndSweep(Posture.GROUNDED, Sweep.MOTIONLESS);
    public static final PostureAndSweep CLIMBING_AND_MOTIONLESS = new PostureAndSweep(Posture.CLIMBING, Sweep.MOTIONLESS);

}
