package co.melnoria.e57scan;

import java.util.stream.IntStream;

/**
 * Buffers samples, computes residuals for a batch in parallel, then adds them to the sums in
 * order.
 */
final class SampleAccumulator implements SampleSink
{
	/** The largest batch the sink will buffer before flushing. */
	private static final int BATCH_SIZE = 1 << 18;

	/** The wrap-around period of the first residual coordinate, also the offset grid's row stride. */
	private final int period;

	/** The number of block-mean cell rows, used to flatten a 2D cell index. */
	private final int rows;

	/** The grid the residual rays are located in. */
	private final SphericalGrid grid;

	/** The block-mean layer, whose cell size fixes which cell a sample falls in. */
	private final CellGrid cellGrid;

	/** The offset grid being filled, whose scale fixes the quantization. */
	private final CellGrid output;

	/** The largest quantized offset stored before it is clamped. */
	private final int maxDelta;

	final double[] sumDx, sumDy;

	final int[] counts;

	long sampleCount, clampedCount;

	private final int[] pixX = new int[BATCH_SIZE], pixY = new int[BATCH_SIZE];

	private final double[] azimuths = new double[BATCH_SIZE], elevations = new double[BATCH_SIZE];

	private final double[] deltaX = new double[BATCH_SIZE], deltaY = new double[BATCH_SIZE];

	private final boolean[] valid = new boolean[BATCH_SIZE];

	private int pending;

	SampleAccumulator(final int period, final SphericalGrid grid, final CellGrid cellGrid,
			final CellGrid output)
	{
		this.period = period;
		this.rows = cellGrid.cellRows();
		this.grid = grid;
		this.cellGrid = cellGrid;
		this.output = output;
		// With limit 2 and scale 8, quantized deltas are clamped to ±16.
		this.maxDelta = output.limit * output.scale;

		final var cells = cellGrid.cellCols() * rows;
		this.sumDx = new double[cells];
		this.sumDy = new double[cells];
		this.counts = new int[cells];
	}

	@Override
	public final void accept(final int pixX, final int pixY, final double range, final double azimuth, final double elevation)
	{
		// pending is always below BATCH_SIZE here because a full batch is flushed at once.
		this.pixX[pending] = pixX;
		this.pixY[pending] = pixY;
		azimuths[pending] = azimuth;
		elevations[pending] = elevation;
		pending++;
		// The caller must call flush after the last sample or the final partial batch is lost.
		if (pending == BATCH_SIZE) flush();
	}

	final void flush()
	{
		// residuals are computed in parallel, then accumulated sequentially
		IntStream.range(0, pending).parallel().forEach(this::computeResidual);
		for (int i = 0; i < pending; i++)
			if (valid[i]) accumulate(i);
		pending = 0;
	}

	/**
	 * Locates one sample's direction in the grid and stores its offset from the sample's pixel,
	 * wrapping the first coordinate around the period; marks the sample invalid when the lookup
	 * fails.
	 */
	private void computeResidual(final int i)
	{
		final double[] uv = grid.locate(SphericalSource.toUnitVector(azimuths[i], elevations[i]));

		// Any non-zero third value counts as a failed lookup, like NaN.
		if (Double.isNaN(uv[0]) || Double.isNaN(uv[1]) || uv[2] != 0)
		{
			valid[i] = false;
			return;
		}

		final double raw = uv[0] - pixY[i], dx;
		// With period 1000, pixY 990 and uv[0] 5, the raw difference -985 wraps to 15.
		if (raw > period / 2.0) // wrap across the seam
			dx = raw - period;
		else if (raw < -period / 2.0) dx = raw + period;
		else dx = raw;

		deltaX[i] = dx;
		deltaY[i] = uv[1] - pixX[i];
		valid[i] = true;
	}

	/** Records one sample's residual into the block mean and the offset grid. */
	private void accumulate(final int i)
	{
		final int x = pixX[i], y = pixY[i];
		final double dx = deltaX[i], dy = deltaY[i];

		// Uses the same cx * rows + cy layout as CellGrid's mean arrays.
		final var cell = (x / cellGrid.cellSize) * rows + (y / cellGrid.cellSize);
		sumDx[cell] += dx;
		sumDy[cell] += dy;
		counts[cell]++;

		final long qx = Math.round(dx * output.scale), qy = Math.round(dy * output.scale);
		sampleCount++;
		// Mean sums use the unclamped residual; only the per-pixel value is clamped.
		if (Math.abs(qx) > maxDelta || Math.abs(qy) > maxDelta) clampedCount++;
		// A pixel hit twice keeps the later sample; the value fits a byte because build keeps
		// maxDelta at or below 127.
		output.deltaX[x * this.period + y] = (byte) Math.max(-maxDelta, Math.min(maxDelta, qx));
		output.deltaY[x * this.period + y] = (byte) Math.max(-maxDelta, Math.min(maxDelta, qy));
	}
}
