/*
 * Holds a release date string in a class that cannot be instantiated.
 */
package in.aldefen.starbonding;

final class ReleaseInfo {
    // Human-readable release date.
    static final String RELEASE_DATE = "2026-09-25";

    private ReleaseInfo() {}
}
