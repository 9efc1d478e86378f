package co.melnoria.e57scan;

import co.melnoria.geometry.interp.InterpolationMode;

/**
 * Pairs an interpolation mode with a range; NO_DATA results carry 0.
 */
final class Estimate {

    final InterpolationMode type;
    final double value;

    Estimate(InterpolationMode type, double value) {
        this.type = type;
        this.value = value;
    }
}
