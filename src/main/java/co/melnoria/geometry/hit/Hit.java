/*
 * Candidate point HitSelector keeps after filtering: source id, row index and local coordinates.
 */
package co.melnoria.geometry.hit;

final class Hit {
    final int    sourceId;
    final int    index;
    final float  localX, localY, localZ;
    /**
     * Absolute X offset from target; select filters on it.
     */
    final float  dx;
    final float  dy;

    Hit(int sourceId, int index, float localX, float localY, float localZ,
        float dx, float dy) {
        this.sourceId = sourceId;
        this.index    = index;
        this.localX   = localX;
        this.localY   = localY;
        this.localZ   = localZ;
        this.dx       = dx;
        this.dy       = dy;
    }
}
