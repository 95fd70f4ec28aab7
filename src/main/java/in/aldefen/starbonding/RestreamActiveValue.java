/*
 * Decodes a Restream active flag from a Boolean, or from a number that is exactly 0 or 1.
 */
package in.aldefen.starbonding;

final class RestreamActiveValue {
    private RestreamActiveValue() {}

    static boolean decode(Object value) {
        if (value instanceof Boolean) return (Boolean) value;
        if (value instanceof Number) {
            double numeric = ((Number) value).doubleValue();
            if (numeric == 0d) return false;
            if (numeric == 1d) return true;
        }
        // Null, strings, 2 or 0.5 all end here.
        throw new IllegalArgumentException("Restream response contained an invalid active state.");
    }
}
