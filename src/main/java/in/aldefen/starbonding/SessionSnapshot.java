/*
 * Immutable value object holding one point-in-time view of a session: its state, a status message,
 * total upload rate, CPU percentage, per-link entries and a generation counter.
 */
package in.aldefen.starbonding;

import java.util.Collections;
import java.util.List;

public final class SessionSnapshot {
    public enum State {STOPPED, STARTING, ACTIVE, RETRY, STOPPING, FAILURE}

    public final State state;
    public final String message;
    public final long totalUploadKbps;
    public final int cpuPercent;
    public final List<AndroidNetworkRegistry.Entry> links;
    public final long generation;

    SessionSnapshot(final State state, final String message, final long totalUploadKbps, final int cpuPercent, final List<AndroidNetworkRegistry.Entry> links, final long generation) {
        this.state = state;
        this.message = message;
        this.totalUploadKbps = totalUploadKbps;
        this.cpuPercent = cpuPercent;
        // The caller's list is wrapped in a read-only view rather than copied, so changes the
        // caller makes to that list afterwards still show through.
        this.links = Collections.unmodifiableList(links);
        this.generation = generation;
    }
}
