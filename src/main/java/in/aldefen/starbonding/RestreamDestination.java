/*
 * Holds one Restream destination's numeric id, whether it is active, and its URL, each set once.
 */
package in.aldefen.starbonding;

/** Immutable view of a Restream destination. */
public final class RestreamDestination {
    public final long id;
    public final boolean active;
    public final String url;

    RestreamDestination(long id, boolean active, String url) {
        this.id = id;
        this.active = active;
        this.url = url;
    }
}
