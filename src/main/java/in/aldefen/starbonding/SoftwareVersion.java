/*
 * Parses and orders three-part numeric versions such as 1.2.3, which the update check uses to
 * compare the installed and remote versions.
 */
package in.aldefen.starbonding;

final class SoftwareVersion implements Comparable<SoftwareVersion> {
    final int major;
    final int minor;
    final int patch;

    private SoftwareVersion(final int major, final int minor, final int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    static SoftwareVersion parse(final String value) {
        if (value == null) return null;
        final String core = value.trim();
        // Anything after the first '-' is a pre-release suffix and is ignored.
        final int suffix = core.indexOf('-');
        // The -1 limit keeps trailing empty pieces, so 1.2. splits into three parts with an empty
        // last one and is rejected, as are 1.2 and 1.2.3.4.
        final String[] parts = (suffix < 0 ? core : core.substring(0, suffix)).split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            return new SoftwareVersion(parsePart(parts[0]), parsePart(parts[1]), parsePart(parts[2]));
        } catch (final NumberFormatException exception) {
            return null;
        }
    }

    private static int parsePart(final String part) {
        // Digits only and at most nine of them, so the value always fits in an int, and signed
        // forms such as +3, which parseInt would accept, are refused.
        if (part.isEmpty() || part.length() > 9) throw new NumberFormatException();
        for (int index = 0; index < part.length(); index++)
            if (part.charAt(index) < '0' || part.charAt(index) > '9') throw new NumberFormatException();
        return Integer.parseInt(part);
    }

    @Override
    public int compareTo(final SoftwareVersion other) {
        if (major != other.major) return Integer.compare(major, other.major);
        if (minor != other.minor) return Integer.compare(minor, other.minor);
        return Integer.compare(patch, other.patch);
    }

    @Override public String toString() { return major + "." + minor + "." + patch; }
}
