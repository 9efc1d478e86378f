/*
 * Two-valued choice that ScanRotation.applyRotation uses to pick its axis-alignment matrix.
 */
package co.melnoria.e57scan;

/** Axis of the scan rotation. */
public enum Axis {
    X,
    Y
}
