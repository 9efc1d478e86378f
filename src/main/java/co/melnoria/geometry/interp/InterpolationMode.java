package co.melnoria.geometry.interp;

/** Interpolation mode selected for a query. */
public enum InterpolationMode {
    /**
     * Ordinals follow declaration order; reordering changes ordinal() and compareTo results.
     */
    INTERPOLATED, NEAREST_NODE, PLANE, NEAREST_CELL, NO_DATA
}
