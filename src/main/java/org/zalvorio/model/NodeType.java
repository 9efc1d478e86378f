package org.zalvorio.model;

/** Supported node types. */
public enum NodeType {

    /**
     * Codes run from 0 to 3 in declaration order, the same as ordinal().
     */
    INTEGER(0),
    SCALED_INTEGER(1),
	FLOAT(2),
	DOUBLE(3);
	  
	/** Numeric code of this type. */
	private final int code;

	/**
	 * Class constructor.
	 * @param code Numeric code of this type.
	 */
	private NodeType(final int code) {
		this.code = code;
	}

} // NodeType
