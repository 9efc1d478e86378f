package org.zalvorio.tree;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * BLOB store in an E57 file.  Call readBlob(...) to get the contents
 * of the BLOB.
 */
public class BlobNode extends Node
{
    private final long length;
    private final long fileOffset;

    BlobNode(E57Document document, long fileOffset, long length)
    {
        super(document);
        this.length = length;
        // Converted to a logical offset once here; readBlob adds to the converted value.
        this.fileOffset = document.toLogicalOffset(fileOffset);        
    }

    @Override
    public final NodeType getType()
    {
        return (NodeType.TYPE_BLOB);
    }

    /**
     * @return length of this blob
     */
    public final long getLength()
    {
        checkFileOpen();

        return (length);
    }

    /**
     * Copies count bytes of the BLOB's logical contents, starting at offset start,
     * into buf.
     * @param buf Memory to receive the contents.
     * @param start Offset from start of logical blob contents
     * @param count Number of bytes to copy
     */
    public final void readBlob(byte[]buf, long start, int count)
    {
        checkFileOpen();

        // Written as start > length - count so start + count cannot overflow. E.g. length 100 and
        // count 30 allow start up to 70. count above buf.length is rejected.
        if (start < 0   ||  count < 0  ||  start > (length - count)  ||  count > buf.length)
        {
            throw (new E57Exception(ErrorCode.ERROR_BAD_API_ARGUMENT,
                                  "this->pathName=" + getPathName() +
                                  " start=" + start +
                                  " count=" + count +
                                  " length=" + length));
        }

        // The contents begin 16 bytes past the blob's start.
        long logicalOffset = fileOffset + 16 + start;

        // Bytes always land at buf[0].
        getDocument().readBytes(logicalOffset, buf, 0, count);
    }

    /**
     * Nothing can be added to a BlobNode, so only the empty path is accepted.
     */
    @Override
    public final boolean acceptsChild(String pathName)
    {
        return (pathName.isEmpty());
    }

    @Override
    public final boolean isEquivalentTo(Node other)
    {
        // Only the length is compared, not contents or offset.
        if (!(other instanceof BlobNode))
        {
            return (false);
        }

        BlobNode blob2 = (BlobNode) other;
        if (this.length != blob2.length)
        {
            return (false);
        }

        return (true);
    }
}
