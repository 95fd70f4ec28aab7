package in.aldefen.starbonding;

/**
 * Counts consecutive samples in which the input is exhausted and the statistics are stalled;
 * any other sample clears the streak.
 */
final class MediaRecoveryPolicy {
    /**
     * Three stalled samples in a row, for example, counts 1, 2, 3, are needed before recycling.
     */
    static final int EXHAUSTED_SAMPLES_BEFORE_SESSION_RECYCLE = 3;

    private MediaRecoveryPolicy() {}

    static int nextSamples(int current, boolean inputExhausted, boolean statisticsStalled) {
        // Saturates at Integer.MAX_VALUE so a long stall never wraps to a negative count and stops
        // recycling.
        return inputExhausted && statisticsStalled ? (current < Integer.MAX_VALUE ? current + 1 : current) : 0;
    }

    static boolean shouldRecycle(int exhaustedSamples) {
        return exhaustedSamples >= EXHAUSTED_SAMPLES_BEFORE_SESSION_RECYCLE;
    }
}
