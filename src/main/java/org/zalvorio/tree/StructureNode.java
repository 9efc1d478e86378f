package org.zalvorio.tree;

import java.util.ArrayList;
import java.util.List;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Contains a list of child elements. It may start empty (no children) and have children added dynamically, and once added cannot be
 * removed.
 */
public class StructureNode extends Node {

	private final List<Node> children = new ArrayList<Node>();

	public StructureNode(E57Document document) {
		super(document);
	}

	@Override
	public NodeType getType() {
		return NodeType.TYPE_STRUCTURE;
	}

	/**
	 * Return the number of child Nodes directly owned by this Node.
	 */
	public final int getChildCount() {
		checkFileOpen();
		return children.size();
	}

	@Override
	public final boolean acceptsChild(String pathName) {
		// findChild may resolve an absolute path from the root, so a true result can refer to a
		// node outside this subtree.
		checkFileOpen();
		// Just check that it exists.
		return findChild(pathName) != null;
	}

	public final Node getChild(int index) {
		checkFileOpen();
		if (index < 0 || index >= children.size()) {
			throw new E57Exception(ErrorCode.ERROR_CHILD_INDEX_OUT_OF_BOUNDS, "this->pathName=" + getPathName() + " index=" + index + " size=" + children.size());
		}
		return children.get(index);
	}

	@Override
	public final Node getChild(String pathName) {
		checkFileOpen();

		Node child = findChild(pathName);
		if (child == null) {
			throw new E57Exception(ErrorCode.ERROR_PATH_UNDEFINED, "this->pathName=" + getPathName() + " pathName=" + pathName);
		}

		return child;
	}

	/**
	 * Add a child, where this StructureNode now owns the child and will contain it in the tree.
	 * 
	 * @exception E57Exception with errorCode=ERROR_BAD_PATH_NAME if the name is invalid.
	 * @exception E57Exception with errorCode=ERROR_SET_TWICE if the name is already used.
	 * @exception E57Exception with errorCode=ERROR_HOMOGENEOUS_VIOLATION if this node lies inside a repeating container.
	 */
	public final void addChild(String elementName, Node node) {
		checkFileOpen();

		// All checks run before setParent, so a refused node is never given this parent.
		if (!getDocument().isValidElementName(elementName)) {
			throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME, "pathName=" + elementName + " elementName=" + elementName);
		}

		for (Node child : children) {
			if (child.getElementName().equals(elementName)) {
				throw new E57Exception(ErrorCode.ERROR_SET_TWICE, "this->pathName=" + getPathName() + " element=" + elementName);
			}
		}

		if (isInsideRepeating()) {
			throw new E57Exception(ErrorCode.ERROR_HOMOGENEOUS_VIOLATION, "this->pathName=" + getPathName());
		}

		// Set up parent relationship before add.
		node.setParent(this, elementName);

		children.add(node);
	}

	@Override
	final Node findChild(String pathName) {
		// Take pathName apart.
		ParsedPath parsed = getDocument().parsePath(pathName);

		if (parsed.isRelative() || isRoot()) {
			// No elements: null or the root.
			if (parsed.getElements().isEmpty()) {
				return parsed.isAbsolute() ? null : getRoot();
			}

			// Get first element in parsed pathName.
			int index = indexOf(parsed.getElements().get(0));
			if (index < 0) {
				return null;
			}

			// If just one more element, do simple strategy.
			if (parsed.getElements().size() == 1) {
				return children.get(index);
			}

			// Create a new path name from elements [1..size-1]
			List<String> elementList = parsed.getElements().subList(1, parsed.getElements().size());
			// The remaining elements are handed to the matched child as a relative path. Example:
			// "/a/b/c" matches "a" here, and "b/c" is then resolved inside child "a".
			String newPathName = getDocument().joinPath(true, elementList);

			return children.get(index).findChild(newPathName);
		}

		// Otherwise resolve the path from the root.
		return getRoot().findChild(pathName);
	}

	private int indexOf(String childName) {
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			if (childName.equals(child.getElementName())) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * The following assumes the node has been correctly checked, e.g. that the name is valid and not used yet.
	 */
	final void appendChild(Node destNode) {
		// Unlike addChild, this only appends. It neither validates the name nor calls setParent.
		children.add(destNode);
	}

	@Override
	final void lock() {
		// Locking covers the whole subtree, with this node locked before its children.
		super.lock();
		for (Node child : children) {
			child.lock();
		}
	}

	@Override
	public boolean isEquivalentTo(Node other) {
		if (other.getType() != NodeType.TYPE_STRUCTURE) {
			return false;
		}

		// Child order does not matter. A name at the same position is compared directly, and
		// otherwise the child is looked up by name, so {x, y} matches {y, x} when the matching
		// children are equivalent.
		StructureNode otherStructureNode = (StructureNode) other;
		if (children.size() != otherStructureNode.children.size()) {
			return false;
		}

		for (int i = 0; i < children.size(); i++) {
			// Check if children have same names at same place in the list of children.
			Node childNode = children.get(i);
			String childName = childNode.getElementName();
			if (childName.equals(otherStructureNode.children.get(i).getElementName())) {
				if (!childNode.isEquivalentTo(otherStructureNode.children.get(i))) {
					return false;
				}
			} else {
				// Look up node with that name in other structure node.
				Node matchingNodeInOther = otherStructureNode.findChild(childName);
				if (matchingNodeInOther == null) {
					return false;
				}

				if (!childNode.isEquivalentTo(matchingNodeInOther)) {
					return false;
				}
			}
		}

		return true;
	}
}
