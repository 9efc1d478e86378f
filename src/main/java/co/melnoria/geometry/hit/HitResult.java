package co.melnoria.geometry.hit;

/**
 * Chosen point: source id (the point's column) and index (its row) as offered, with local
 * coordinates.
 */
public final class HitResult {
    public final int   column;
    public final int   row;
    public final float x;
    public final float y;
    public final float z;

    HitResult(int sourceId, int index, float x, float y, float z) {
        this.column   = sourceId;
        this.row      = index;
        this.x        = x;
        this.y        = y;
        this.z        = z;
    }
}
