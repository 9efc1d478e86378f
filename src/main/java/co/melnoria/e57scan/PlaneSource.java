package co.melnoria.e57scan;

/**
 * A source that can pass its points, each with a normal, to a visitor.
 */
public interface PlaneSource {

    /**
     * Each point reaches the visitor as a position followed by its normal.
     */
    void accept(PlaneVisitor visitor);
}
