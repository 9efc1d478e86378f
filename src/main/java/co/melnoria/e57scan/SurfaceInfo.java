package co.melnoria.e57scan;

/**
 * Surface settings of a {@code .vpz} file (SURF chunk): how a viewer joins neighbouring ranges
 * into a surface.
 */
public final class SurfaceInfo {

    /** Range noise in metres. */
    public final float label;
    /** Range step in metres below which two neighbouring cells belong to the same surface. */
    public final float description;
    /** Range ratio above which two neighbouring cells never belong to the same surface. */
    public final float source;
    /** Side in cells of the neighbourhood a surface normal is estimated from. */
    public final int count;
    /** Smallest cosine between a view ray and a surface normal still drawn. */
    public final float flags;
    /** Reserved, 0. */
    public final float checksum;

    public SurfaceInfo(float label, float description, float source, int count, float flags,
            float checksum) {
        this.label = label;
        this.description = description;
        this.source = source;
        this.count = count;
        this.flags = flags;
        this.checksum = checksum;
    }
}
