package org.zalvorio.tree;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Holds a raw integer value within [ minimum, maximum ] together with a scale and an offset. The public value is obtained with
 * getScaledValue() as rawValue * scale + offset.
 */
public class ScaledIntegerNode extends Node {

	/**
	 * Bounds are inclusive, and the constructor accepts a raw value only if minimum <= rawValue <=
	 * maximum. If minimum > maximum, no raw value passes, so such a node cannot be built.
	 */
	private final long rawValue;
	private final long minimum;
	private final long maximum;
	private final double scale;
	private final double offset;

	public ScaledIntegerNode(E57Document document, long rawValue, long minimum, long maximum, double scale, double offset) {
		super(document);

		if (rawValue < minimum || rawValue > maximum) {
			throw new E57Exception(ErrorCode.ERROR_VALUE_OUT_OF_BOUNDS, "this->pathName=" + getPathName() + " rawValue=" + rawValue + " minimum=" + minimum + " maximum="
					+ maximum);
		}

		this.rawValue = rawValue;
		this.minimum = minimum;
		this.maximum = maximum;
		this.scale = scale;
		this.offset = offset;
	}

	@Override
	public final NodeType getType() {
		return NodeType.TYPE_SCALED_INTEGER;
	}

	/**
	 * Read-only public access to scaled value.
	 */
	public final double getScaledValue() {
		checkFileOpen();
		// Computed in double. Example: rawValue 1234, scale 0.001, offset 10 gives 11.234. Raw
		// values above 2^53 in magnitude lose precision once converted.
		return rawValue * scale + offset;
	}

	/**
	 * Read-only public access to minimum value.
	 */
	public final long getMinimum() {
		checkFileOpen();
		return minimum;
	}

	/**
	 * Read-only public access to maximum value.
	 */
	public final long getMaximum() {
		checkFileOpen();
		return maximum;
	}

	/**
	 * Read-only public access to scale.
	 */
	public final double getScale() {
		checkFileOpen();
		return scale;
	}

	/**
	 * Read-only public access to offset.
	 */
	public final double getOffset() {
		checkFileOpen();
		return offset;
	}

	@Override
	public final boolean acceptsChild(String pathName) {
		// This is a leaf node: only the empty path is accepted, and any non-empty path is refused.
		return pathName.isEmpty();
	}

	@Override
	public final boolean isEquivalentTo(Node other) {
		if (!(other instanceof ScaledIntegerNode)) {
			return false;
		}
		ScaledIntegerNode scaledIntegerNode = (ScaledIntegerNode) other;
		// Only the bounds, scale and offset are compared. Two nodes with different raw values are
		// still equivalent.
		if (minimum != scaledIntegerNode.minimum || maximum != scaledIntegerNode.maximum || scale != scaledIntegerNode.scale || offset != scaledIntegerNode.offset) {
			return false;
		}
		return true;
	}
}
