/*
 * Smooths a displayed telemetry value by averaging raw samples in pairs and then averaging each
 * pair with the previous pair; unavailable or negative samples leave the display unchanged.
 */
package in.aldefen.starbonding;

final class TelemetrySmoother {
    private long displayed = -1;
    private long pendingRaw;
    private boolean hasPendingRaw;
    private long previousPair;
    private boolean hasPreviousPair;

    // Average of two values, rounded up, computed without overflowing.
    private static long roundedAverage(final long left, final long right) {
        // For 3 and 4: the halves give 1 + 2 = 3 and the remainder is 1, so the result is 3 + 1 =
        // 4.
        final long floor = left / 2 + right / 2;
        final long remainder = left % 2 + right % 2;
        return floor + (remainder + 1) / 2;
    }

    long update(final long raw, final boolean available) {
        if (!available || raw < 0) return displayed;
        if (displayed < 0) displayed = raw;
        // Odd samples are held and only even ones move the display: for 10, 20, 30, 40 it shows
        // 10, 15, 15, 25.
        if (!hasPendingRaw) {
            pendingRaw = raw;
            hasPendingRaw = true;
            return displayed;
        }
        final long currentPair = roundedAverage(pendingRaw, raw);
        displayed = hasPreviousPair ? roundedAverage(previousPair, currentPair) : currentPair;
        previousPair = currentPair;
        hasPreviousPair = true;
        hasPendingRaw = false;
        return displayed;
    }
}
