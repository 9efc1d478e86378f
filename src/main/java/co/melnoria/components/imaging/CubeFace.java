package co.melnoria.components.imaging;

/**
 * One of the six faces of a cube.
 */
public enum CubeFace {
    /**
     * Reordering these constants changes each one's ordinal().
     */
    FRONT, RIGHT, REAR, LEFT, TOP, BOTTOM
}
