package org.zalvorio.tree;

/**
 * Possible types held in a Node. Overall composite types are Structure,
 * Vector and CompressedVector.  The rest are considered simple node types.
 */
public enum NodeType {
	/// An ordered collection of Nodes indexable by name
	TYPE_STRUCTURE(1),

	/// A list of nodes
	TYPE_VECTOR(2),

	/// A dynamically sized list of homogeneous nodes described by a prototype and
	/// a codecs node
	TYPE_COMPRESSED_VECTOR(3),

	/// A signed 64-bit integer and min/max values
	TYPE_INTEGER(4),

	/// An integer representing a real value when multiplied by scale and adding offset
	TYPE_SCALED_INTEGER(5),

	/// An IEEE 64-bit floating point number
	TYPE_FLOAT(6),

	/// A UTF-8 string of arbitrary length
	TYPE_STRING(7),

	/// Unsized binary data
	TYPE_BLOB(8);

	/**
	 * Codes run from 1 to 8, while ordinals run from 0 to 7. Use the code, not ordinal(), wherever
	 * a number is needed.
	 */
	private final int typeCode;

	private NodeType(int typeCode) {
		this.typeCode = typeCode;
	}

	///< Integral type code of this node type
	public final int getTypeCode() {
		return typeCode;
	}

}
