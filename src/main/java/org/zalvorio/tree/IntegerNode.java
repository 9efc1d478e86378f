package org.zalvorio.tree;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

public class IntegerNode extends Node {
	/**
	 * Kept within minimum..maximum, as checked in the constructor.
	 */
	private final long value;				///< Actual value of node
	private final long minimum;
	private final long maximum;

	/**
	 * Create a new IntegerNode.
	 *
	 * @param document   Root document for this node
	 * @param value      Value of integer element
	 * @param minimum    Minimum allowed value for integer
	 * @param maximum    Maximum allowed value for integer
	 */
	public IntegerNode(E57Document document, long value, long minimum, long maximum) {
		super(document);

		// Check value within valid range
		if (value  <  minimum  ||  maximum  <  value) {
			// A minimum above the maximum makes every value throw.
			throw new E57Exception(ErrorCode.ERROR_VALUE_OUT_OF_BOUNDS,
					"this->pathName=" + this.getPathName() + " value=" + value + " minimum=" + minimum
							+ " maximum=" + maximum);
		}

		this.value = value;
		this.minimum = minimum;
		this.maximum = maximum;
	}

	@Override
	public final NodeType getType() {
		return NodeType.TYPE_INTEGER;
	}

	/// Value of element, must be between minimum and maximum
	public final long getValue() {
		checkFileOpen();
		return value;
	}

	/// Minimum value for element
	public final long getMinimum() {
		checkFileOpen();
		return minimum;
	}

	/// Maximum value for element
	public final long getMaximum() {
		checkFileOpen();
		return maximum;
	}

	/// Accepts only the empty path, because an IntegerNode can't have children
	@Override
	public final boolean acceptsChild(String pathName) {
		// The empty path means the node itself, so only "" is accepted.
		return pathName.isEmpty();
	}

	@Override
	public final boolean isEquivalentTo(Node other) {
		// Wrong type of node
		if (! (other instanceof IntegerNode)) {
			return false;
		}

		// Only the bounds are compared. The values may differ.
		final IntegerNode ie = (IntegerNode)other;

		// The minimums and maximums have to be the same to be equivalent.
		return minimum == ie.minimum  &&  maximum == ie.maximum;
	}
}
