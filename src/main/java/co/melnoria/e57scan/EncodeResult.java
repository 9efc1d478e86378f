package co.melnoria.e57scan;

/** The output of {@link CellGrid#build}: the chosen offset layer and how well it models the geometry. */
public final class EncodeResult
{
	public CellGrid layer;

	public double outlierRatio;

	/**
	 * fullError is set only when the per-pixel layer is chosen.
	 */
	public double fullError, baseError;
}
