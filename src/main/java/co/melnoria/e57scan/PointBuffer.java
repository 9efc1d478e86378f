/*
 * Buffers the points read by a point iterator in fixed-size chunks, converts each chunk in
 * parallel, then feeds two sinks in reading order. The caller must call add once per point and
 * call flush whenever bufferedCount reaches CHUNK_SIZE, and once more at the end of the pass.
 * flush sorts each point into a grid sample, an out-of-grid point or a point with invalid
 * coordinates, and for the optional sink also computes float Cartesian coordinates and visibility.
 * Its sequential loop updates the owner's counters and this buffer's elevation extremes, which the
 * owner reads after the pass.
 */
package co.melnoria.e57scan;

import co.melnoria.geometry.hit.HitSelector;

import java.util.stream.IntStream;

/**
 * Buffer of the points read by {@link GridModel#forEachSample}.
 * 
 * The readings are kept in parallel arrays and processed in chunks of
 * {@link #CHUNK_SIZE} points: each point is converted independently, in
 * parallel, then the sinks are fed in reading order.
 */
final class PointBuffer {
	/** Optional sink of the valid points, in scan coordinates. */
	private final HitSelector sink;
	/** Sink of the grid samples. */
	private final SampleSink gridSink;
	/**
	 * True only when range, azimuth and elevation all exist; grid samples then use the spherical
	 * values, otherwise they are derived from the Cartesian ones.
	 */
	private final boolean hasRange;
	/**
	 * Follows the coordinate system chosen by hasRange: flagged points are counted as invalid only
	 * when that system's invalid-state attribute exists.
	 */
	private final boolean skipFlagged;
	private final boolean hasReturnIndex;
	/**
	 * Starts at +∞ and the max at −∞, so min > max after a pass means no grid sample was seen, and
	 * the owner then stores NaN.
	 */
	double minElevation;
	double maxElevation;
	/**
	 * Number of filled slots, which is also the next slot to write; flush resets it to 0.
	 */
	int bufferedCount;
	private final int[] rowIndices;
	private final int[] columnIndices;
	private final byte[] returnIndices;
	private final double[] ranges;
	private final double[] azimuths;
	private final double[] elevations;
	private final byte[] sphericalInvalid;
	private final double[] xs;
	private final double[] ys;
	private final double[] zs;
	private final byte[] cartesianInvalid;
	/**
	 * Written per slot by the parallel step and read only by the sequential loop.
	 */
	private final byte[] pointStatus;
	private final double[] outRanges;
	private final double[] outAzimuths;
	private final double[] outElevations;
	/**
	 * This and outX, outY, outZ are written only when a point sink exists.
	 */
	private final boolean[] visible;
	private final float[] outX;
	private final float[] outY;
	private final float[] outZ;
	private GridModel owner;

	PointBuffer(GridModel g, HitSelector pointSink, SampleSink sink) {
		owner = g;
		minElevation = Double.POSITIVE_INFINITY;
		maxElevation = Double.NEGATIVE_INFINITY;
		rowIndices = new int[CHUNK_SIZE];
		columnIndices = new int[CHUNK_SIZE];
		returnIndices = new byte[CHUNK_SIZE];
		ranges = new double[CHUNK_SIZE];
		azimuths = new double[CHUNK_SIZE];
		elevations = new double[CHUNK_SIZE];
		sphericalInvalid = new byte[CHUNK_SIZE];
		xs = new double[CHUNK_SIZE];
		ys = new double[CHUNK_SIZE];
		zs = new double[CHUNK_SIZE];
		cartesianInvalid = new byte[CHUNK_SIZE];
		pointStatus = new byte[CHUNK_SIZE];
		outRanges = new double[CHUNK_SIZE];
		outAzimuths = new double[CHUNK_SIZE];
		outElevations = new double[CHUNK_SIZE];
		visible = new boolean[CHUNK_SIZE];
		outX = new float[CHUNK_SIZE];
		outY = new float[CHUNK_SIZE];
		outZ = new float[CHUNK_SIZE];
		this.sink = pointSink;
		gridSink = sink;
		hasRange = owner.scan.pointFormat.hasSphericalAzimuth && owner.scan.pointFormat.hasSphericalElevation
				&& owner.scan.pointFormat.hasSphericalRange;
		skipFlagged = hasRange ? owner.scan.pointFormat.hasSphericalInvalidState : owner.scan.pointFormat.hasCartesianInvalidState;
		hasReturnIndex = owner.scan.pointFormat.hasReturnIndex;
	}

	/** Number of points accumulated before a chunk flush. */
	static final int CHUNK_SIZE = 1 << 16;

	/** Stores the current point into the chunk. */
	final void add(org.zalvorio.model.iterator.PointAccessor point) {
		// There is no bounds check: a 65 537th add without a flush would index past the arrays.
		int first = bufferedCount++;
		rowIndices[first] = point.getRowIndex();
		columnIndices[first] = point.getColumnIndex();
		if (hasReturnIndex)
			returnIndices[first] = point.getReturnIndex();
		if (owner.scan.pointFormat.hasSphericalRange)
			ranges[first] = point.getSphericalRange();
		if (owner.scan.pointFormat.hasSphericalAzimuth)
			azimuths[first] = point.getSphericalAzimuth();
		if (owner.scan.pointFormat.hasSphericalElevation)
			elevations[first] = point.getSphericalElevation();
		if (owner.scan.pointFormat.hasSphericalInvalidState)
			sphericalInvalid[first] = point.getSphericalInvalidState();
		if (owner.scan.pointFormat.hasCartesianX)
			xs[first] = point.getCartesianX();
		if (owner.scan.pointFormat.hasCartesianY)
			ys[first] = point.getCartesianY();
		if (owner.scan.pointFormat.hasCartesianZ)
			zs[first] = point.getCartesianZ();
		if (owner.scan.pointFormat.hasCartesianInvalidState)
			cartesianInvalid[first] = point.getCartesianInvalidState();
	}

	/** Converts the buffered points in parallel, then feeds the sinks and empties the chunk. */
	final void flush() {
		// the conversion runs in parallel; the sinks are called afterwards,
		// sequentially and in reading order, from the same arrays
		IntStream.range(0, bufferedCount).parallel().forEach(i -> {
			// Cartesian coordinates take precedence when X exists; an all-zero triple gets state
			// 2, so such points never reach the point sink.
			if (sink != null) {
				byte invalidState = owner.scan.pointFormat.hasCartesianInvalidState ? cartesianInvalid[i]
						: 0;
				float x = 0;
				float y = 0;
				float z = 0;
				if (owner.scan.pointFormat.hasCartesianX) {
					x = (float) xs[i];
					y = (float) ys[i];
					z = (float) zs[i];
					if (x == 0f && y == 0f && z == 0f) invalidState = 2;
				} else if (owner.scan.pointFormat.hasSphericalAzimuth) {
					byte invalid = owner.scan.pointFormat.hasSphericalInvalidState ? sphericalInvalid[i]
							: 0;
					float range = (float) ranges[i];
					float azimuth = (float) azimuths[i];
					float elevation = (float) elevations[i];
					if (range == 0f && azimuth == 0f && elevation == 0f) invalid = 2;
					if (invalid == 0) {
						// For example, range 2, azimuth 0 and elevation 0 give (2, 0, 0).
						float c = (float) Math.cos(elevation);
						float s = (float) Math.sin(elevation);
						float a = (float) Math.cos(azimuth);
						float ai = (float) Math.sin(azimuth);
						x = range * c * a;
						y = range * c * ai;
						z = range * s;
					} else invalidState = 2;
				} else invalidState = 2;
				visible[i] = invalidState == 0;
				outX[i] = x;
				outY[i] = y;
				outZ[i] = z;
			}

			// status: 0 valid grid sample, 1 outside the grid, 2 invalid coordinates
			int column = rowIndices[i] - owner.columnOffset;
			int row = columnIndices[i] - owner.rowOffset;
			// A non-zero return index also gives status 1, so only first returns become grid
			// samples.
			if (column < 0 || column >= owner.width || row < 0
					|| row >= owner.height
					|| (hasReturnIndex && returnIndices[i] != 0)) {
				pointStatus[i] = 1;
				return;
			}

			if (hasRange) {
				double range = ranges[i];
				// !(range > 0) rejects zero, negative and NaN ranges.
				if ((skipFlagged && sphericalInvalid[i] != 0) || !(range > 0)) {
					pointStatus[i] = 2;
					return;
				}

				outRanges[i] = range;
				outAzimuths[i] = azimuths[i];
				outElevations[i] = elevations[i];
			} else {
				double x = xs[i];
				double y = ys[i];
				double z = zs[i];
				// The 1e-9 threshold keeps z / range finite, and the clamp stops rounding from
				// pushing asin out of [−1, 1]; for example (0, 0, 5) gives range 5, azimuth 0 and
				// elevation π/2.
				double range = Math.sqrt(x * x + y * y + z * z);
				if ((skipFlagged && cartesianInvalid[i] != 0) || range < 1e-9) {
					pointStatus[i] = 2;
					return;
				}

				outRanges[i] = range;
				outAzimuths[i] = Math.atan2(y, x);
				outElevations[i] = Math
						.asin(Math.max(-1, Math.min(1, z / range)));
			}

			pointStatus[i] = 0;
		});
		// The point sink is offered each visible point before the status checks, so it also gets
		// points that are outside the grid or rejected here; the counters are only touched on this
		// thread.
		for (int i = 0; i < bufferedCount; i++) {
			if (sink != null && visible[i])
				sink.offer(rowIndices[i], columnIndices[i], outX[i], outY[i],
						outZ[i]);
			if (pointStatus[i] == 1) {
				owner.outOfGridCount++;
				continue;
			}

			if (pointStatus[i] == 2) {
				owner.invalidCount++;
				continue;
			}

			minElevation = Math.min(minElevation, outElevations[i]);
			maxElevation = Math.max(maxElevation, outElevations[i]);
			gridSink.accept(rowIndices[i] - owner.columnOffset,
					columnIndices[i] - owner.rowOffset, outRanges[i],
					outAzimuths[i], outElevations[i]);
		}

		// The arrays are not cleared; the next chunk overwrites slots from 0.
		bufferedCount = 0;
	}
}
