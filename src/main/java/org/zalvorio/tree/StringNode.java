package org.zalvorio.tree;

/**
 * Contains a UTF-8 character string as an E57 type ustring
 *
 */
public class StringNode extends Node {
	private final String value;

	public StringNode(E57Document document, String value) {
		super(document);
		this.value = value;
	}

	@Override
	public final NodeType getType() {
		return NodeType.TYPE_STRING;
	}

	/**
	 * Read-only public access to value.
	 */
	public final String getValue() {
		checkFileOpen();
		return value;
	}

	@Override
	public final boolean acceptsChild(String pathName) {
		// This is a leaf node: only the empty path is accepted, and any non-empty path is refused.
		return pathName.isEmpty();
	}

	@Override
	public final boolean isEquivalentTo(Node other) {
		// Equivalence depends only on the type. The stored text is not compared.
		return other instanceof StringNode;
	}
}
