/*
 * Models a vector node whose children are named by their index. Appending checks, in order, that
 * the node matches every existing child when mixed children are not allowed, that it belongs to
 * the same document, and that this vector is not inside a repeating node. Only then does the node
 * get its parent and its index name. Two vectors are equivalent when the flag, the child count and
 * each pair of children match.
 */
package org.zalvorio.tree;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * The Node class for vectors.
 */
public class VectorNode extends StructureNode {

    /**
     * When false, append only accepts a node equivalent to every child already present, so all
     * children share one shape.
     */
    private final boolean allowHeteroChildren;

    public VectorNode(E57Document document, boolean allowHeteroChildren) {
        super(document);
        this.allowHeteroChildren = allowHeteroChildren;
    }

    @Override
    public final NodeType getType() {
        return NodeType.TYPE_VECTOR;
    }

    public final boolean getAllowHeteroChildren() {
        checkFileOpen();
        return allowHeteroChildren;
    }

    /**
     * True when all children must share one shape.
     */
    public final boolean isHomogeneous() {
        // Goes through the getter, so this also checks that the file is open.
        return !getAllowHeteroChildren();
    }

    public final void append(Node node) {
        checkFileOpen();
        // check that homogenous condition is being observed
        if (!allowHeteroChildren) {
            // An empty vector accepts any node, since this loop runs zero times.
            for (int i = 0; i < getChildCount(); i++) {
                if (!getChild(i).isEquivalentTo(node)) {
                    throw new E57Exception(ErrorCode.ERROR_HOMOGENEOUS_VIOLATION, "this->pathName=" + getPathName());
                }
            }
        }

        // The index is read before appending, so the first child is named "0", the next "1", and
        // so on.
        int ix = getChildCount();
        if (getDocument() != node.getDocument()) {
            throw new E57Exception(ErrorCode.ERROR_DIFFERENT_DEST_IMAGE_FILE, "this->destImageFile" + this.getDocument().getFileName() + " ni->destImageFile" + node.getDocument().getFileName());
        }

        if (isInsideRepeating()) {
            throw new E57Exception(ErrorCode.ERROR_HOMOGENEOUS_VIOLATION, "this->pathName=" + getPathName());
        }

        node.setParent(this, String.valueOf(ix));

        this.appendChild(node);
    }

    @Override
    public final boolean isEquivalentTo(Node other) {
        if (!(other instanceof VectorNode)) {
            return false;
        }

        VectorNode vn = (VectorNode) other;
        if (allowHeteroChildren != vn.allowHeteroChildren) {
            return false;
        }

        // Comparing the counts first ensures that vn.getChild(i) exists for every i in the loop
        // below.
        if (getChildCount() != vn.getChildCount()) {
            return false;
        }

        for (int i = 0; i < getChildCount(); i++) {
            Node thisChild = getChild(i);
            Node vnChild = vn.getChild(i);
            if (!thisChild.isEquivalentTo(vnChild)) {
                return false;
            }
        }
        return true;
    }
}
