package co.melnoria.geometry.hit;

/**
 * Chosen point: source id and index as offered, with local coordinates.
 */
public final class HitResult {
    public final int   sourceId;
    public final int   index;
    public final float x;
    public final float y;
    public final float z;

    HitResult(int sourceId, int index, float x, float y, float z) {
        this.sourceId = sourceId;
        this.index    = index;
        this.x        = x;
        this.y        = y;
        this.z        = z;
    }
}
