package co.melnoria.geometry.hit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Picks one representative "hit" point among the source points offered for a probe.
 *
 * <p>Flow: build a selector, {@link #offer(int, int, float, float, float) offer}
 * every source point, inspect {@link #getCount()}, then {@link #select()}.</p>
 *
 * <p>Points failing the {@code dx < maxDistance} filter are discarded outright.
 * {@link #select()} starts with a tight {@code dx} threshold and relaxes it by small
 * steps until at least one candidate passes or the threshold exceeds {@code maxDistance}.</p>
 */
public final class HitSelector {

    /**
     * Read from rotInv[0..3], with w first.
     */
    private final float qw, qx, qy, qz;   // world → local rotation (forward)
    private final float tx, ty, tz;       // translation added after rotation

    private final float targetX;          // target local X
    private final float targetY;          // target local Y
    private final float maxDistance;      // upper bound on dx — source points beyond discarded
    private final float minZ;             // target local Z minus below
    private final float maxZ;             // target local Z plus above
    private final SelectionMode mode;     // representative-pick strategy

    private final Map<Integer, List<Hit>> candidatesByRow = new TreeMap<Integer, List<Hit>>();

    /** Count of accepted source points, incremented inside {@link #offer}. */
    private long count;

    public HitSelector(double[] rotInv, double[] position,
                       float maxDistance, float above, float below,
                       SelectionMode mode) {
        // Target defaults to the probe position.
        this(rotInv, position, position, maxDistance, above, below, mode);
    }

    public HitSelector(double[] rotInv, double[] position, double[] targetVector,
                       float maxDistance, float above, float below,
                       SelectionMode mode) {
        this.qw = (float) rotInv[0];
        this.qx = (float) rotInv[1];
        this.qy = (float) rotInv[2];
        this.qz = (float) rotInv[3];
        this.tx = (float) position[0];
        this.ty = (float) position[1];
        this.tz = (float) position[2];
        this.targetX     = (float) targetVector[0];
        this.targetY     = (float) targetVector[1];
        final float targetZ = (float) targetVector[2];
        this.maxDistance = maxDistance;
        // The accepted local Z band is [targetZ - below, targetZ + above], both ends inclusive.
        this.minZ        = targetZ - below;
        this.maxZ        = targetZ + above;
        this.mode        = mode;
    }

    /** Process one source point. Returns {@code true} if accepted. */
    public boolean offer(int sourceId, int index, float cx, float cy, float cz) {

        // rotate world → local:  q * p * qConj, translate
        final float pw =  qw * 0 - qx * cx - qy * cy - qz * cz;
        final float px =  qx * 0 + qw * cx + qy * cz - qz * cy;
        final float py =  qy * 0 + qw * cy + qz * cx - qx * cz;
        final float pz =  qz * 0 + qw * cz + qx * cy - qy * cx;

        // Second product uses the conjugate (negated x, y, z); translation comes after rotation.
        final float lx = px * qw + pw * -1 * qx + py * -1 * qz - pz * -1 * qy + tx;
        final float ly = py * qw + pw * -1 * qy + pz * -1 * qx - px * -1 * qz + ty;
        final float lz = pz * qw + pw * -1 * qz + px * -1 * qy - py * -1 * qx + tz;

        final float dx = Math.abs(targetX - lx);
        final float dy = Math.abs(targetY - ly);

        // Only points strictly above targetY are kept, so dy equals ly - targetY. dx must be
        // strictly below maxDistance. Rejected points are not counted.
        if (!(minZ <= lz && lz <= maxZ && dx < maxDistance && ly > targetY)) return false;

        // TreeMap keeps rows in ascending index; points from different sources with the same index
        // share a row.
        candidatesByRow
            .computeIfAbsent(index, k -> new ArrayList<Hit>())
            .add(new Hit(sourceId, index, lx, ly, lz, dx, dy));
        count++;
        return true;
    }

    public long getCount() { return count; }

    /** Pick the best hit among the candidates, or null if none / no candidate passes. */
    public HitResult select() {
        if (candidatesByRow.isEmpty()) return null;

        List<Hit> flat = new ArrayList<Hit>();
        for (List<Hit> row : candidatesByRow.values()) flat.addAll(row);
        // Ascending dy is ascending local Y. The sort is stable, so ties keep row order.
        flat.sort(Comparator.comparingDouble((Hit h) -> h.dy));

        // Thresholds run 1e-3, 3e-3, 5e-3, ... For maxDistance 0.01 the last one tried is about
        // 0.009.
        float threshold = 1e-3f;
        Hit winner = null;
        do {
            List<Hit> bucket = new ArrayList<Hit>();
            for (Hit h : flat) if (h.dx <= threshold) bucket.add(h);
            if (!bucket.isEmpty()) {
                Hit representative;
                switch (mode) {
                    // Bucket keeps dy order: first is lowest Y, last is highest.
                    case MIN_Y:   representative = bucket.get(0);                          break;
                    case MAX_Y:   representative = bucket.get(bucket.size() - 1);          break;
                    case MIN_DELTA_X:
                        representative = bucket.get(0);
                        // Strict < keeps the earliest of equal dx values.
                        for (Hit h : bucket) if (h.dx < representative.dx) representative = h;
                        break;
                    case MID_Y:
                    // Even sizes take the upper median: size 4 gives index 2.
                    default:      representative = bucket.get(bucket.size() / 2);          break;
                }
                winner = representative;
            } else {
                threshold += 2e-3f;
            }
        } while (threshold <= maxDistance && winner == null);

        if (winner == null) return null;
        return new HitResult(winner.sourceId, winner.index,
                             winner.localX, winner.localY, winner.localZ);
    }
}
