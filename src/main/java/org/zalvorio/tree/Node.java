package org.zalvorio.tree;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Abstract interface to the various node types.
 */
public abstract class Node {
    private final E57Document document; ///< Document instance

    private Node parent;                            ///< Parent node, null if root node
    private String name = "";                       ///< Leaf name of node, if parent exists
    private boolean locked = false;                 ///< If true, unable to change pathName
                                                    ///< of node
    
    protected Node(E57Document document) {
        this.document = document;
        // Creating a node on a closed document throws.
        this.checkFileOpen();
    }

    /**
     * Get type of this node.
     *
     * @return Type of node.
     */
    public abstract NodeType getType();

    /**
     * Cast this generic Node to a derived class of Node.
     *
     * @param <T> Type of node requested.
     * @param reqType Requested derived type of node.
     * @return The derived object.
     */
    public final <T extends Node> T castTo(Class<T> reqType) {
        // Node.class is always accepted. Any other requested class must match the node type
        // exactly, so a superclass or subclass request throws ERROR_BAD_NODE_DOWNCAST.
        if (reqType != Node.class) {
            final Class<? extends Node> expectedType;
            
            switch (this.getType()) {
                case TYPE_STRUCTURE: {
                    expectedType = StructureNode.class;
                    break;
                }
                case TYPE_VECTOR: {
                    expectedType = VectorNode.class;
                    break;
                }
                case TYPE_COMPRESSED_VECTOR: {
                    expectedType = CompressedVectorNode.class;
                    break;
                }
                case TYPE_INTEGER: {
                    expectedType = IntegerNode.class;
                    break;
                }
                case TYPE_SCALED_INTEGER: {
                    expectedType = ScaledIntegerNode.class;
                    break;
                }
                case TYPE_FLOAT: {
                    expectedType = FloatNode.class;
                    break;
                }
                case TYPE_STRING: {
                    expectedType = StringNode.class;
                    break;
                }
                case TYPE_BLOB: {
                    expectedType = BlobNode.class;
                    break;
                }
                default: {
                    expectedType = BlobNode.class;
                    break;
                }
            }
            
            if (reqType != expectedType) {
                throw new E57Exception(ErrorCode.ERROR_BAD_NODE_DOWNCAST,"nodeType="+this.getType()+" requested="+reqType.getSimpleName());
            }
        }

        return reqType.cast(this);
    }

    /**
     * Check if Node is the Root of the Tree, or if it has a parent node.
     *
     * @return If this node is the tree root.
     */
    public final boolean isRoot() {
        checkFileOpen();
        return parent==null;
    }

    /**
     * Computes the fully qualified pathname of this object.
     * Slash characters separate successive elements of the path.
     *
     * @return The path name of this node.
     */
    public final String getPathName() {
        checkFileOpen();

        // The root gives "/", a child of the root gives "/name", and deeper nodes add "/name" to
        // their parent's path.
        if (this.isRoot()) {
            return "/";
        }
        else {
            final Node parent = this.parent;

            if (parent.isRoot()) {
                return "/" + this.name;
            }
            else {
                return parent.getPathName() + "/" + this.name;
            }
        }
    }

    /**
     * Returns the last leaf name of the fully qualified pathname, or an
     * empty string for the root object.
     * @return The element name of this node.
     */
    public final String getElementName() {
        checkFileOpen();
        return name;
    }
    
    /** Returns pointer to E57Document associated with the Node. */
    public final E57Document getDocument() {
        return document;
    }

    /**
     * A node is locked once it is attached under a locked parent.
     * @return If this node is locked.
     */
    public final boolean isLocked() {
        checkFileOpen();
        return locked;
    }

    /**
     * Queries whether a node would accept a child with that name.  The path
     * name might include sub elements separated by '/'.
     *
     * @param pathName Proposed name.
     * @return True if the node would accept this child.
     */
    public abstract boolean acceptsChild(String pathName); 

    /**
     * Look up a node by absolute path name, starting from the root of the tree.
     */
    public Node getChild(String pathName) {
        // Only absolute paths are accepted. A relative path throws ERROR_BAD_PATH_NAME.
        this.checkFileOpen();
        final boolean isRelativePath = this.document.parsePath(pathName).isRelative();

        if (isRelativePath) {
            throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,
                    "this->pathName=" + this.getPathName() + " pathName=" + pathName);
        }

        // Look up child of root
        final Node root = this.getRoot();
        NodeType rootType = root.getType();
        
        // The lookup is passed to the root, which must be a structure or a vector.
        if ((rootType != NodeType.TYPE_STRUCTURE) && (rootType != NodeType.TYPE_VECTOR)) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL,
                    "root invalid for this->pathName=" + this.getPathName());
        }

        return root.getChild(pathName);
    }

    /**
     * Look up an existing child node with a particular name.
     *
     * @param pathName Proposed name.
     * @return Child if at node, otherwise null.
     */
    Node findChild(String pathName) {
        return null;
    }

    
    /**
     * Count the number of leaf nodes under node, this, and also serially number each leaf.
     * If foundNode not null, stop serial number when foundNode found, and return true if the counting completed.
     * If foundNode null, count leaves under this node (inclusive), and return false.
     * @param foundNode If not null, stop and return true when this node found.
     * @param serialNumber If foundNode not null, current value of serial number (incremented for each leaf),
     * else the count of leaves.
     * @return   True if foundNode not null and is found, else false.
     */
    final boolean countLeaves(final Node foundNode, long[] serialNumber) {
        // serialNumber is a one-element array so the count can be shared across recursion. For
        // example, with integer children A and B and foundNode B, it ends at 1 and the method
        // returns true.
        if (this == foundNode) {
            return true;
        }

        switch (this.getType()) {
            case TYPE_BLOB:
            case TYPE_FLOAT:
            case TYPE_INTEGER:
            case TYPE_SCALED_INTEGER:
            case TYPE_STRING: {
                // Count as single leaves
                ++serialNumber[0];
                break;
            }

            // Compressed vectors fall to the default branch. They are neither counted nor
            // descended into.
            case TYPE_STRUCTURE:
            case TYPE_VECTOR: {
                final StructureNode structureOrVector = (StructureNode) this;
                
                for (int i = 0; i < structureOrVector.getChildCount(); ++i) {
                    final Node child = structureOrVector.getChild(i);
                    final boolean result = child.countLeaves(foundNode, serialNumber);

                    if (result) {
                        return true;
                    }
                }

                break;
            }

            default: {
                break;
            }
        }

        return false;
    }
    
    /** Attempts to add the Node to parent.  Fails by throwing E57Exception if the Node
     * already has a parent, or is locked.
     * @param newParent New parent for node.
     * @param nameIn Name of node.
     */
    final void setParent(StructureNode newParent, String nameIn) {
        // A node can be given a parent only once, and a locked node cannot be attached at all.
        if (parent!=null || locked) {
            throw new E57Exception(ErrorCode.ERROR_ALREADY_HAS_PARENT,"this->pathName="+this.getPathName()+" newParent->pathName="+newParent.getPathName());
        }

        this.parent = newParent;
        this.name = nameIn;

        // If new parent is locked, lock this node too
        if (newParent.isLocked()) {
            lock();
        }
    }

    void lock() {
        this.locked = true;
    }

    /**
     *  Find highest ancestor, could be this.
     * @return The root node.
     */
    final Node getRoot() {
        // Each step calls isRoot(), so this throws if the document is closed.
        Node temp = this;

        while (!temp.isRoot()) {
            temp = temp.parent;
        }

        return temp;
    }

    /**
     * Determine if this node is inside a repeating structure.
     * Walks up the tree looking for enclosing VECTOR or COMPRESSED_VECTOR.
     */
    final boolean isInsideRepeating() {
        Node current = this;

        // The walk starts at the parent, so the node's own type is never checked.
        while (!current.isRoot()) {
        	current = current.parent;
            switch (current.getType()) {
                case TYPE_VECTOR: {
                    final VectorNode vec = (VectorNode) current;

                    // A vector counts here only if it is heterogeneous and has more than one
                    // child.
                    if (!vec.isHomogeneous() && vec.getChildCount() > 1) {
                        return true;
                    }
                    break;
                }
                case TYPE_COMPRESSED_VECTOR: {
                    return true;
                }
                default: {
                    break;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether two nodes are equivalent.
     */
    public abstract boolean isEquivalentTo(Node other);

    /// Make sure node's document is still open
    final void checkFileOpen() {
        if(!this.document.isOpen()) {
            throw new E57Exception(ErrorCode.ERROR_IMAGE_FILE_NOT_OPEN,"fileName="+ this.document.getFileName());

        }
    }
}
