package co.melnoria.geometry.hit;

/** How {@link HitSelector#select()} picks one point from the eligible candidates. */
public enum SelectionMode {
    /** Median y among the passing candidates. */
    MID_Y,
    /** Lowest y among the passing candidates. */
    MIN_Y,
    /** Highest y among the passing candidates. */
    MAX_Y,
    /** Smallest dx among the passing candidates. */
    MIN_DELTA_X
}
