package co.melnoria.e57scan;

import java.util.Arrays;

/**
 * An offset layer for a scan: kind 0 has none, kind 1 holds block means per cell, kind 2 holds one
 * quantized delta per pixel.
 */
public final class CellGrid
{
	public final int kind;

	public final int scale;

	public final int limit;

	public final int cellSize;

	/**
	 * Fixed point with 14 fraction bits (16384 is one pixel), indexed column by cell row as cx *
	 * cellRows + cy.
	 */
	public short[] meanDx, meanDy;

	/**
	 * Deltas multiplied by scale and clamped to limit * scale, indexed as x * height + y.
	 */
	public byte[] deltaX, deltaY;

	private int width;

	private int height;

	public CellGrid(final int kind, final int width, final int height, final int scale,
			final int limit, final int cellSize)
	{

		this.kind = kind;
		this.width = width;
		this.height = height;
		this.scale = scale;
		this.limit = limit;
		this.cellSize = cellSize;
	}

	public final int cellCols()
	{
		// Ceiling division; a width of 100 with 8-pixel cells gives 13 columns.
		return (width + cellSize - 1) / cellSize;
	}

	public final int cellRows()
	{
		return (height + cellSize - 1) / cellSize;
	}

	/**
	 * Bilinearly samples one fixed-point cell grid (14 fraction bits) at pixel {@code (x,y)},
	 * clamping at the edges.
	 */
	private static double bilinearSample(final short[] grid, final int cols, final int rows,
			final int cell,
			final int x, final int y)
	{
		// Cell centres sit at (i + 0.5) * cell; with 8-pixel cells, pixel 12 maps to 1.0625 and
		// pixel 3 to -0.0625, which is clamped to 0.
		double fx = (x + 0.5) / cell - 0.5, fy = (y + 0.5) / cell - 0.5;
		fx = Math.max(0, Math.min(cols - 1, fx));
		fy = Math.max(0, Math.min(rows - 1, fy));

		final int cx = (int) Math.floor(fx), cy = (int) Math.floor(fy);
		final int dx = Math.min(cols - 1, cx + 1), dy = Math.min(rows - 1, cy + 1);
		final double tx = fx - cx, ty = fy - cy;
		final double a = grid[cx * rows + cy] * (1 - ty) + grid[cx * rows + dy] * ty;
		final double b = grid[dx * rows + cy] * (1 - ty) + grid[dx * rows + dy] * ty;
		return ((a * (1 - tx)) + (b * tx)) / 16384.0;
	}

	/**
	 * Builds the offset layer for a scan: none when {@code scatterRatio} is below 1, the
	 * block-mean grid when its error is below 1, and the per-pixel grid otherwise.
	 *
	 * @throws IllegalArgumentException if {@code levels} is not positive or twice it exceeds 127
	 */
	static EncodeResult build(final ScanSource src, final SphericalGrid grid,
			final PixelData rays, final double scatterRatio, final double positionScale,
			final int levels)
	{
		final EncodeResult res = new EncodeResult();

		final int width = src.width(), height = src.height();
		// Kind 0 allocates no arrays; valueAt returns zeros for it.
		if (scatterRatio < 1.0)
		{
			res.layer = new CellGrid(0, width, height, 8, 2, 8);
			return res;
		}

		final CellGrid meanGrid = new CellGrid(1, width, height, 8, 2, 8);

		// The clamp is limit * levels with limit 2, so levels * 2 must fit in a signed byte.
		if (levels <= 0 || (levels << 1) > 127)
			throw new IllegalArgumentException("cell levels do not fit in a byte: " + levels);
		final CellGrid pixel = new CellGrid(2, width, height, levels, 2, 8);
		// multiplyExact throws on int overflow instead of allocating a wrapped size.
		pixel.deltaX = new byte[Math.multiplyExact(src.width(), src.height())];
		pixel.deltaY = new byte[pixel.deltaX.length];

		final var acc = new SampleAccumulator(src.height(), grid, meanGrid, pixel);
		src.forEachSample(acc);
		acc.flush();

		final int cells = acc.counts.length;
		meanGrid.meanDx = new short[cells];
		meanGrid.meanDy = new short[cells];
		for (int i = 0; i < cells; i++)
		{
			// Cells without samples keep a zero mean.
			if (acc.counts[i] <= 0) continue;

			// A mean of 0.25 pixel is stored as 4096.
			meanGrid.meanDx[i] = toShort(acc.sumDx[i] / acc.counts[i] * 16384.0);
			meanGrid.meanDy[i] = toShort(acc.sumDy[i] / acc.counts[i] * 16384.0);
		}

		// The share of samples whose quantized delta was clamped; 0 when there were no samples.
		res.outlierRatio = acc.sampleCount == 0 ? 0 : (double) acc.clampedCount / acc.sampleCount;

		res.baseError = meanGrid.percentileError(grid, rays, positionScale);
		// Block means involve no per-pixel clamping, so the outlier ratio is reset.
		if (res.baseError < 1.0)
		{
			res.layer = meanGrid;
			res.outlierRatio = 0;
			return res;
		}

		// Otherwise the per-pixel layer is used whatever its error; fullError is only reported.
		res.fullError = pixel.percentileError(grid, rays, positionScale);
		res.layer = pixel;

		return res;
	}

	/** Rounds and saturates a value to the signed 16-bit range. */
	private static short toShort(final double value)
	{
		// Clamping happens before the narrowing cast so that 40000 becomes 32767 instead of
		// wrapping.
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(value)));
	}

	public final double[] valueAt(final int row, final int col)
	{
		return switch (kind)
		{
			// block mean, bilinearly interpolated between the surrounding cell centers
			case 1 -> new double[] { bilinearSample(meanDx, cellCols(), cellRows(), cellSize, row, col),
					bilinearSample(meanDy, cellCols(), cellRows(), cellSize, row, col) };
			// per-pixel offset
			case 2 ->
			{
				final int idx = row * height + col;
				// Dividing by scale undoes the quantization; with scale 4, a stored 6 gives 1.5.
				yield new double[] { (double) deltaX[idx] / scale, (double) deltaY[idx] / scale };
			}
			default -> new double[2];
		};
	}

	/**
	 * Returns the 95th-percentile angle between each sample's vector and the grid direction at
	 * its pixel shifted by this layer's offset, divided by {@code positionScale}.
	 */
	private double percentileError(final SphericalGrid grid, final PixelData data,
			final double positionScale)
	{
		// At least one sample is required: with none, the percentile index is 0 into an empty
		// array.
		final double[] errors = new double[data.pixelIndices.length];

		for (int k = 0; k < errors.length; k++)
		{
			final int idx, row, col;
			final double drow, dcol;
			{
				final double[] offset = this.valueAt((idx = data.pixelIndices[k]) / this.height,
						(idx % this.height));
				dcol = offset[0];
				drow = offset[1];
			}

			final var actual = grid.interpolateAt((col = idx % this.height) + dcol,
					(row = idx / this.height) + drow);
			errors[k] = SphericalGrid.angleBetween(data.vectorAt(k), actual);
		}
		Arrays.sort(errors);
		// With 101 samples the index is (int) (0.95 * 100) = 95.
		return errors[(int) (0.95 * (errors.length - 1))] / positionScale;
	}
}
