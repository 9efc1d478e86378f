package org.zalvorio.tree;

import java.util.List;

/**
 * Parsed version of an E57 path like foo/bar:
 * a relative flag and the list of element names.
 */
public final class ParsedPath {
	/**
	 * This is false only for paths that begin with '/'.
	 */
	private final boolean relative;
	private final List<String> elements;

	ParsedPath(boolean isRelative, List<String> elements) {
		this.relative = isRelative;
		// The list is kept as passed, not copied.
		this.elements = elements;
	}

	/// Query if relative path
	public final boolean isRelative() {
		return relative;
	}

	/// Query if absolute path
	public final boolean isAbsolute() {
		return !relative;
	}

	/// The parsed elements of the path.
	public final List<String> getElements() {
		return elements;
	}
}
