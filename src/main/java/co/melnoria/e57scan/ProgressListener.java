package co.melnoria.e57scan;

/**
 * Listener optionally notified of the model building progress, of the form
 * <pre>{@code
 * m.setListener((pass, count) -> System.out.println(pass + " : " + count));
 * }</pre>
 * The reported count is the number of points read in the current pass.
 * The invalid points are counted separately by passEnded.
 */
public interface ProgressListener {
    /**
     * Called after each point read, with the number of the pass and the
     * number of points read so far in it.
     */
    void pointRead(int pass, long pointsRead);

    /**
     * Called when a pass has read the whole point cloud.
     * <p>
     * {@code invalidCount} is the number of points of the pass that were
     * skipped for invalid coordinates.
     */
    default void passEnded(int pass, long pointsRead, long invalidCount) {}
}
