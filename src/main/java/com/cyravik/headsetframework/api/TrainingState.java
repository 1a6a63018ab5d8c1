/*
 * Immutable snapshot of a training result, decoded from one flag word for the left side and one
 * for the right. The flag constructor marks training when either side has bit 0 set and success
 * only when both sides have bit 1 set. When not training, it lists the name of every flag set on
 * either side. The other constructor builds a result with no flags that reports success and
 * carries the given Enabled value. toString prints both words in hex, followed by the collected
 * reasons.
 */
package com.cyravik.headsetframework.api;

import java.util.ArrayList;
import java.util.List;

public class TrainingState {

    private final int leftFlags;
    private final int rightFlags;

    private final boolean training;
    private final boolean successful;
    private final Enabled enabled;
    private final List<String> failedReasons;

    /**
     * Each bit value is a position in the flag words; collectFailedReasons walks values() in
     * declaration order, so reasons come out in bit order.
     */
    private enum TrainingFlag{
        IS_TRAINING(0),
        SUCCESS(1),
        DEVICE_OFFEAR(2),
        DEVICE_TOO_TIGHT_TO_EAR(3),
        AMBIENT_NOISE_TOO_LOUD(4),
        AMBIENT_NOISE_TOO_QUIET(5),
        PLAYBACK_TOO_LOAD(6),
        PLAYBACK_TOO_QUIET(7),
        AMBIENT_TONES_PRESENT(8),
        PLAYBACK_TONES_PRESENT(9),
        WIND_OR_SCRATCHING_PRESENT(10),
        NON_STATIONARY_EVENTS(11),
        CLIPPING_OCCURRING(12),
        HOWLING_OCCURRING(13),
        ANTINOISE_FILTER_DIVERGED(14),
        OTHER(15);

        private final int bit;
        TrainingFlag(int bit) { this.bit = bit; }
        int getBit() { return bit; }
    }

    public TrainingState(Enabled enabled) {
        this.enabled = enabled;
        leftFlags = 0;
        rightFlags = 0;
        training = false;
        // A state with no flags still reports success and lists no reasons.
        successful = true;
        failedReasons = new ArrayList<>();
    }

    public TrainingState(int leftFlags, int rightFlags) {

        this.leftFlags = leftFlags;
        this.rightFlags = rightFlags;

        training = isFlagSet(TrainingFlag.IS_TRAINING);
        // Example: left=0x3 and right=0x1 mean training, since bit 0 is set on a side, but not
        // successful, because bit 1 is missing on the right.
        successful = bothFlagsSet(TrainingFlag.SUCCESS);
        enabled = training ? Enabled.ENABLED : Enabled.DISABLED;
        // Reasons can include SUCCESS itself: left=0x6 and right=0x2 are not training, are
        // successful, and give the reasons SUCCESS and DEVICE_OFFEAR.
        failedReasons = training ? new ArrayList<>() : collectFailedReasons();
    }

    public Enabled getEnabled(){
        return enabled;
    }
    public boolean isTraining() { return training; }
    public boolean isSuccessful() { return successful; }
    @Override
    public String toString() {
        if (isTraining())
            return "inTraining=true";

        String s = " left=0x" + Integer.toHexString(leftFlags) +
                " right=0x" + Integer.toHexString(rightFlags);
        for (String reason : failedReasons)
            s += " "+reason;

        return s;
    }

    private boolean isFlagSet(TrainingFlag flag) {
        boolean rightMatches = testBit(rightFlags, flag);
        boolean leftMatches = testBit(leftFlags, flag);
        return rightMatches || leftMatches;
    }
    /**
     * Example: flags 0x4 tested for bit 2 gives 0x4 >> 2 = 1, and 1 & 1 = 1, so the test is true.
     */
    private boolean testBit(int var, TrainingFlag flag) { return ((var >> flag.getBit()) & 1) == 1; }
    private boolean bothFlagsSet(TrainingFlag flag) {
        boolean rightMatches = testBit(rightFlags, flag);
        boolean leftMatches = testBit(leftFlags, flag);
        return rightMatches && leftMatches;
    }
    private List<String> collectFailedReasons() {
        List<String> failedReasons = new ArrayList<>();
        for (TrainingFlag flag : TrainingFlag.values())
            if (isFlagSet(flag)) failedReasons.add(flag.name());
        return failedReasons;
    }
    /**
     * Returns the stored ArrayList itself rather than a copy.
     */
    public List<String> getFailedReasonStrings() { return failedReasons; }

}
