package org.zalvorio.tree;

/**
 * Possible prefix and localPart of name like:
 * prefix:localPart
 */
public final class QualifiedName {
	/**
	 * An empty string means there is no prefix. A list-index name has an empty prefix and an empty
	 * local part.
	 */
	private final String prefix;
	private final String localPart;

	QualifiedName(String prefix, String localPart) {
		this.prefix = prefix;
		this.localPart = localPart;
	}

	/// The prefix part, or an empty string if there is none
	public final String getPrefix() {
		return prefix;
	}
}
