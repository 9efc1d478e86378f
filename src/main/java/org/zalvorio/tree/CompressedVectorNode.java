package org.zalvorio.tree;

import java.util.List;

import org.zalvorio.codec.ValueSink;
import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Node holding a compressed vector of records, described by a prototype node
 * and a codecs vector.
 */
public class CompressedVectorNode extends Node
{
    /**
     * Prototype and codecs can each be set at most once.
     */
    private Node prototype;
    private VectorNode codecs;
    private long recordCount;
    private long fileOffset;

    /**
     * Creates a new CompressedVectorNode associated with the provided document.
     * @param document E57 document that the new node will be used in.
     */
    public CompressedVectorNode(E57Document document)
    {
        super(document);
    }

    @Override
    public final NodeType getType()
    {
        return (NodeType.TYPE_COMPRESSED_VECTOR);
    }

    /**
     * For organized vectors, a prototype contains a template for the child records.
     * @param n contains the prototype.
     */
    final void setPrototype(Node n)
    {
        // A second call throws even with the same node. This check runs before the others, so its
        // error wins.
        if (this.prototype != null)
        {
            throw (new E57Exception(ErrorCode.ERROR_SET_TWICE,
                                  "this->pathName=" + this.getPathName()));
        }

        // The node must have no parent yet. A null n throws NullPointerException here.
        if (!n.isRoot())
        {
            throw (new E57Exception(ErrorCode.ERROR_ALREADY_HAS_PARENT,
                                  "this->pathName=" + this.getPathName() + " prototype->pathName=" + n.getPathName()));
        }

        // Documents are compared by reference.
        if (this.getDocument() != n.getDocument())
        {
            throw (new E57Exception(ErrorCode.ERROR_DIFFERENT_DEST_IMAGE_FILE,
                                  "this->destImageFile" + this.getDocument().getFileName() + " prototype->destImageFile" + n.getDocument().getFileName()));
        }

        this.prototype = n;
    }

    /**
     * Passes out the reference to the node.
     * @return The node this CompressedVectorNode references as its prototype.
     * @throw e57ExceptionType::ERROR_BAD_PROTOTYPE is thrown if no prototype has been set.
     */
    public final Node getPrototype()
    {
        // The file-open check comes before the missing-prototype check.
        checkFileOpen();

        if (prototype == null)
        {
            throw (new E57Exception(ErrorCode.ERROR_BAD_PROTOTYPE,
                                  "pathName=" + getPathName()));
        }

        return (prototype);
    }

    /**
     * Set the associated codecs node to be managed by this compressed vector.
     * @param n References the codecs node this node manages.
     */
    final void setCodecs(VectorNode n)
    {
        // Same once-only, parentless and same-document rules as setPrototype.
        if (this.codecs != null)
        {
            throw (new E57Exception(ErrorCode.ERROR_SET_TWICE,
                                  "this->pathName=" + this.getPathName()));
        }

        if (!n.isRoot())
        {
            throw (new E57Exception(ErrorCode.ERROR_ALREADY_HAS_PARENT,
                                  "this->pathName=" + this.getPathName() + " codecs->pathName=" + n.getPathName()));
        }

        if (this.getDocument() != n.getDocument())
        {
            throw (new E57Exception(ErrorCode.ERROR_DIFFERENT_DEST_IMAGE_FILE,
                                  "this->destImageFile" + this.getDocument().getFileName() + " codecs->destImageFile" + n.getDocument().getFileName()));
        }

        this.codecs = n;
    }

    /**
     * Number of records in the compressed vector.
     */
    public final long getRecordCount()
    {
        checkFileOpen();

        return (recordCount);
    }

    /**
     * {@link #getRecordCount getRecordCount()} without the file-open check.
     */
    public final long peekRecordCount()
    {
        // Usable after the file is closed.
        return recordCount;
    }

    final void setRecordCount(long newRecordCount)
    {
        // No validation; this is independent of fileOffset.
        recordCount = newRecordCount;
    }

    /**
     * Physical offset of the binary section holding the records.
     */
    public final long getFileOffset()
    {
        // Unlike getRecordCount, there is no file-open check.
        return fileOffset;
    }

    final void setFileOffset(long n)
    {
        fileOffset = n;
    }

    /**
     * A data reader object will extract the data from a vector of binary records.
     * @param sinks Specifies which data to move into memory.
     * @return A data reader object through which point data can be retrieved.
     * @warning the underlying E57Document must not have another reader active.
     */
    public final PointDataReader newReader(List<ValueSink> sinks)
    {
        checkFileOpen();

        E57Document document = this.getDocument();

        // Only one reader per document. This runs before the argument check, so an empty sinks list
        // still reports too many readers.
        if (document.getRefCount() > 0)
        {
            // There is already a reader on the document, so we can't create another one.
            throw (new E57Exception(ErrorCode.ERROR_TOO_MANY_READERS,
                                  "fileName=" + document.getFileName() + " writerCount=0 readerCount=" + document.getRefCount()));
        }

        // At least one sink is required.
        if (sinks.isEmpty())
        {
            throw (new E57Exception(ErrorCode.ERROR_BAD_API_ARGUMENT,
                                  "fileName=" + document.getFileName()));
        }

        // The node must be locked, i.e. attached, before reading.
        if (!isLocked())
        {
            throw (new E57Exception(ErrorCode.ERROR_NODE_UNATTACHED,
                                  "fileName=" + document.getFileName()));
        }

        return (new PointDataReader(this, sinks));
    }

    @Override
    public final boolean acceptsChild(String pathName)
    {
        // Throws for every path, including the empty one.
        throw (new E57Exception(ErrorCode.ERROR_NOT_IMPLEMENTED,
                              "this->pathName=" + this.getPathName() + " pathName=" + pathName));
    }

    @Override
    final void lock()
    {
        // Locking reaches the prototype and codecs, whichever are set.
        super.lock();

        if (prototype != null)
        {
            prototype.lock();
        }

        if (codecs != null)
        {
            codecs.lock();
        }
    }

    @Override
    public final boolean isEquivalentTo(Node other)
    {
        if (!(other instanceof CompressedVectorNode))
        {
            return (false);
        }

        CompressedVectorNode cv2 = (CompressedVectorNode) other;

        // fileOffset is not compared.
        if (this.recordCount != cv2.recordCount)
        {
            return (false);
        }

        // Both present are compared recursively. Exactly one null is not equivalent; both null
        // passes.
        if (this.prototype != null  &&  cv2.prototype != null)
        {
            if (!this.prototype.isEquivalentTo(cv2.prototype))
            {
                return (false);
            }
        }
        else if (this.prototype != cv2.prototype)
        {
            return (false);
        }

        if (this.codecs != null  &&  cv2.codecs != null)
        {
            if (!this.codecs.isEquivalentTo(cv2.codecs))
            {
                return (false);
            }
        }
        else if (this.codecs != cv2.codecs)
        {
            return (false);
        }

        return (true);
    }
}
