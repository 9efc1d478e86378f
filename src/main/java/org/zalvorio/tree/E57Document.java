package org.zalvorio.tree;

import java.util.ArrayList;
import java.util.List;

import org.zalvorio.packet.FileHeader;
import org.zalvorio.packet.PagedFile;
import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Reads the structure of an E57 file as a tree of Node objects,
 * and accesses its associated 2D images.
 */
public final class E57Document implements AutoCloseable {
    /**
     * Used only in exception messages, and still readable after close().
     */
    private final String fileName;              ///< File name, used for diagnostics
    /**
     * Cleared only by close(). Most accessors check it and throw ERROR_IMAGE_FILE_NOT_OPEN once it
     * is false.
     */
    private boolean open;                       ///< Is false when original file closed
    /**
     * Set near the end of the constructor. It stays null if the constructor throws before that
     * point.
     */
    private ByteSource fileAccess;              ///< Allows seeks and reads of entire file
    private PagedFile pagedFile;                ///< Low level file access, used for closing
    /**
     * Only tree classes change it, through addRef() and releaseRef(). Neither one checks the
     * count's value.
     */
    private int refCount = 0;                   ///< Reference count for open file
    /**
     * Parallel to namespaceUris. The prefix at index i maps to the URI at the same index.
     */
    private final List<String> prefixes = new ArrayList<String>();    ///< like "foo"
    private final List<String> namespaceUris = new ArrayList<String>(); ///< like "http://www.astm.org/COMMIT/E57/2010-e57-v1.0"
    /**
     * Assigned through setRoot(). It is null until that runs.
     */
    private StructureNode root;                 ///< Root node of the E57 file
    
    /**
     * Open an E57 file.
     *
     * @param fileName Path to input file.
     * @param percentCheck Value passed on to the paged file reader.
     */
    public E57Document(String fileName, int percentCheck) {
        // This is set before anything else, so the failure messages below can name the file.
        this.fileName = fileName;
        // This must be true before the XML is parsed, because the parse receives this document and
        // the guarded accessors would throw otherwise.
        this.open = true;

        PagedFile file = null;
        try {
        	// Open reader on the E57 file, read and verify header
        	file = new PagedFile(fileName, percentCheck);

        	// The header gives the location and length of the XML section.
        	FileHeader fileHeader = FileHeader.read(file);

        	// The unsigned comparisons treat a negative long as a very large offset, so an
        	// out-of-range value fails here. Testing the offset first keeps the subtraction from
        	// going below zero. For example, with length 1000 and offset 900, an XML length of 200
        	// exceeds the 100 bytes left, so the constructor throws.
        	long xmlLogicalOffset = PagedFile.toLogicalOffset(fileHeader.getXmlPhysicalOffset());
        	long xmlLogicalLength = fileHeader.getXmlLogicalLength();

        	// Verify that XML section is before the end of the file
        	if (Long.compareUnsigned(xmlLogicalOffset, file.getLogicalLength()) > 0
        			|| Long.compareUnsigned(xmlLogicalLength, file.getLogicalLength() - xmlLogicalOffset) > 0) {
        		throw new E57Exception(ErrorCode.ERROR_INTERNAL, "fileName=" + fileName + " xmlLogicalOffset=" + xmlLogicalOffset + " xmlLogicalLength=" + Long.toUnsignedString(xmlLogicalLength)
        		+ " length=" + file.getLogicalLength());
        	}

        	// A Java array is indexed by int, so a section over Integer.MAX_VALUE bytes cannot be
        	// held in one buffer.
        	if (xmlLogicalLength > Integer.MAX_VALUE) { // check for too big
        		throw new E57Exception(ErrorCode.ERROR_INTERNAL, "fileName=" + fileName + " xmlLogicalLength=" + xmlLogicalLength + " (XML section larger than 2 GiB)");
        	}

        	// Read the XML metadata
        	byte[] xmlBuffer = new byte[(int)xmlLogicalLength];
        	file.setPosition(xmlLogicalOffset);
        	file.read(xmlBuffer, 0, xmlBuffer.length);
        	// The file is recorded here so that close() can release it later.
        	this.pagedFile = file;

        	// Arrange for subsequent reading of XML
        	final PagedFile source = file;
        	// The anonymous source holds onto the same PagedFile. Each read first seeks to the
        	// offset it is given.
        	this.fileAccess = new ByteSource() {

				@Override
				public long toLogicalOffset(long physicalOffset) {
					return PagedFile.toLogicalOffset(physicalOffset);
				}

				@Override
				public void readBytes(long logicalOffset, byte[] buffer, int offset, int byteCount) {
					source.setPosition(logicalOffset);
					source.read(buffer, offset, byteCount);
				}
        	};

        	// Parse the XML
        	new XmlParser(this).parse(xmlBuffer);
        } catch (RuntimeException e){
        	// Ensure all file resources are free'd
        	if (file != null) {
        		// On any RuntimeException the file is closed before the exception is rethrown, so
        		// a failed constructor does not leave the file open.
        		file.close();
        	}

        	throw e;
        }
    }

    /**
     * Throws if the document is closed, or if no file was ever recorded.
     */
    final PagedFile getPagedFile() {
        checkOpen();
        if(pagedFile == null) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL, "fileName=" + fileName);
        }
        return pagedFile;
    }

    public final int getRefCount() {
    	return refCount;
    }

	final void addRef() {
		++refCount;
	}

	final void releaseRef() {
		--refCount;
	}

    public final StructureNode getRoot() {
        checkOpen();
        return root;
    }

    final void setRoot(StructureNode r) {
        root = r;
    }

    /**
     * Query if an file is open.
     *
     * @return True if the Document is open.
     */
    public final boolean isOpen() {
        return open;
    }

    /**
     * Close the document and free all resources.
     */
    @Override
    public final void close() {
        // A second call finds pagedFile null and only sets open to false, so calling close() twice
        // is harmless.
        if(pagedFile != null) {
            pagedFile.close();
            pagedFile = null;
        }
        open = false;
    }

    /**
     * Return file name as a string.
     *
     * @return E57 file name.
     */
    public final String getFileName() {
        return fileName;
    }

    /**
     * Add a prefix and its URI to namespace list.
     * Throws if prefix or uri already in list.
     *
     * @param prefix Namespace prefix, like "foo".
     * @param uri URI of namespace, like "http://www.astm.org/COMMIT/E57/2010-e57-v1.0".
     */
	public final void registerNamespace(String prefix, String uri){
        // Both checks run before anything is added. A rejected prefix or URI leaves the two lists
        // unchanged.
        checkOpen();

        // Check if already in list
		if(getNamespaceUri(prefix) != null){
			throw new E57Exception(ErrorCode.ERROR_DUPLICATE_NAMESPACE_PREFIX,"prefix="+prefix+" uri="+uri);
		}

		// Search table for uri already there
		{
			checkOpen();
			String result = null;

			// This searches by URI, because a URI may be registered under only one prefix.
			for(int i = 0; i < prefixes.size(); i++) {
				if(namespaceUris.get(i).equals(uri)) {
					result =  prefixes.get(i);
					break;
				}
			}

			if(result != null) {
				throw new E57Exception(ErrorCode.ERROR_DUPLICATE_NAMESPACE_URI,"prefix="+prefix+" uri="+uri);
			}
		}

		prefixes.add(prefix);
		namespaceUris.add(uri);
	}

	///< Return the URI associated with this prefix, or null if not found.
	public final String getNamespaceUri(String prefix) {
		checkOpen();

		for (int i = 0; i < this.prefixes.size(); i++) {
			if (this.prefixes.get(i).equals(prefix)) {
				return this.namespaceUris.get(i);
			}
		}

		return null;
	}

	// Test if the given ASCII char can start a name; only letters and underscore are accepted.
	private static boolean isNameStartChar(char ch) {
		return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch == '_');
	}

    ///< Check if matches form like an XML element name.
    public final boolean isValidElementName(String elementName) {
    	QualifiedName qname;

    	try {
                // A closed document also makes this return false, because checkOpen throws an
                // E57Exception, which is caught below.
                checkOpen();
                final int strLen = elementName.length();
                if (strLen == 0) {
                	throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"elementName="+elementName);
                }

                char ch0 = elementName.charAt(0);
                // A name that starts with a digit must be all digits, such as "12", and acts as a
                // list index. "1a" is rejected.
                if (ch0 >= '0' && ch0 <= '9') {
                	for (int j = 1; j < strLen; j++) {
                		char ch = elementName.charAt(j);
                		if (ch < '0' || ch > '9') {
                			throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"elementName="+elementName);
                		}
                	}

                	qname = new QualifiedName("", "");
                }
                else {
                	// Characters at or above 128 are not tested, here or in the loop below.
                	if (ch0 < 128 && !isNameStartChar(ch0)) {
                		throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"elementName="+elementName);
                	}

                	// Test that other characters all good
                	for (int j = 1; j < strLen; j++) {
                		char ch = elementName.charAt(j);
                		if (ch < 128) {
                			// ASCII checking
                			if ( !(    isNameStartChar(ch)
                					|| (ch == ':')
                					|| (ch >= '0' && ch <= '9')
                					|| (ch == '-')
                					|| (ch == '.') ) ) {
                				throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"elementName="+elementName);
                			}
                		}
                	}

                	// Test for colon and parse prefix if present
                	int colonIndex;
                	// At most one colon is allowed, with text on both sides. "a:b:c", "x:" and
                	// ":x" are all rejected.
                	colonIndex = elementName.indexOf(':');

                	if (colonIndex >= 0) {
                		int colonIndex2;
                		colonIndex2 = elementName.indexOf(':',colonIndex+1);

                		if (colonIndex2 >= 0) {
                			throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"elementName="+elementName);
                		}

                		final String prefix = elementName.substring(0, colonIndex);
                		final String localPart = elementName.substring(colonIndex+1);

                		if (prefix.isEmpty() || localPart.isEmpty()) {
                			throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"elementName="+elementName+" prefix="+prefix+" localPart="+localPart);
                		}

						qname = new QualifiedName(prefix, localPart);
                	}
                	else {
                		qname = new QualifiedName("", elementName);
                	}
                }

            // A prefix must already be registered. "foo:bar" passes only after "foo" has been
            // added.
            if (!qname.getPrefix().isEmpty() && this.getNamespaceUri(qname.getPrefix()) == null) {
                throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"elementName="+elementName+" prefix="+qname.getPrefix());
            }
        } catch (E57Exception e) {
            return false; // if exceptions, return false
        }

        return true;
    }

    /**
     * Examples: "/a/b" gives absolute [a, b], "a/" gives relative [a, ""], and "/" throws. An
     * empty segment, as in "a//b", fails the name check and throws.
     */
    final ParsedPath parsePath(String pathName) {
        List<String> elements = new ArrayList<String>();

        // An empty path is invalid
        if (pathName.isEmpty()) {
            throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"pathName="+pathName);
        }

        boolean isRelative;

        int ix = 0;
        if (pathName.charAt(0) == '/') {
            isRelative = false;
            ix++;
        }
        else {
            isRelative = true;
        }

        while (ix < pathName.length()) {
            int slashIx;

            // Find slash position and collect name part
            slashIx = pathName.indexOf('/', ix);
            String element;
            if (slashIx < 0) {
                element = pathName.substring(ix);
            }
            else {
                element = pathName.substring(ix, slashIx);
            }

            // Test the name part for valid syntax
            if (!isValidElementName(element)) {
                throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME, "pathName=" + pathName + " elementName=" + element);
            }

            elements.add(element);

            if (slashIx < 0) { // was last element
                break;
            }
            else {
                ix = slashIx + 1;
            }

            // At end but there is trailing '/' so add an empty element.
            if (ix == pathName.length()) {
                // The empty trailing element is added without running the name check.
                elements.add("");
                break;
            }
        }

        // An absolute path needs at least one element following '/'
        if (!isRelative && elements.isEmpty()) {
            throw new E57Exception(ErrorCode.ERROR_BAD_PATH_NAME,"pathName="+pathName);
        }

        return new ParsedPath(isRelative, elements);
    }

    /**
     * isRelative is not used, so no leading '/' is written. For example, [a, b] becomes "a/b".
     */
    static String joinPath(boolean isRelative, List<String> elements) {
        final char pathSeparator = '/';
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < elements.size(); ++i) {
            result.append(elements.get(i));
            if (i < (elements.size() - 1)) {
                result.append(pathSeparator);
            }
        }

        return result.toString();
    }

    final long toLogicalOffset(long physicalOffset) {
        checkOpen();
        checkFileAccess();
        return fileAccess.toLogicalOffset(physicalOffset);
    }

    final void readBytes(long logicalOffset, byte[] buffer, int offset, int byteCount) {
        checkOpen();
        checkFileAccess();
        // A closed document, or a document with no file access, throws before any read.
        fileAccess.readBytes(logicalOffset, buffer, offset, byteCount);
    }

    private void checkFileAccess() {
        if(fileAccess == null) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL,"fileName="+fileName+" has no file access");
        }
    }
    
    /**
     * Gets the i-th image node (field "/images2D[i]"), or null on error.
     *
     * @param index Which image to get.
     * @return The image node if successful, or null otherwise.
     */
    private StructureNode getImageNode(int index) {
        // Root of tree has the image node list, if present
        final Node root = this.root;

        // Returns null if there is no root, no /images2D field, or an index out of range. It does
        // not check whether the document is open.
        if (root == null || ! root.acceptsChild("/images2D")) {
            return null;
        }

        // The absolute path is looked up from the tree root.
        final VectorNode imageVector = root.getChild("/images2D").castTo(VectorNode.class);

        if (index < 0 || index >= imageVector.getChildCount()) {
            return null;
        }

        return imageVector.getChild(index).castTo(StructureNode.class);
    }
    
    /**
     * Returns the count of images found in the E57 file.
     *
     * @return The number of images in the E57 file.
     */
    public final int getImageCount() {
    	// Returns 0 when there is no root or no /images2D field. It does not call checkOpen.
    	if (this.root == null || ! root.acceptsChild("/images2D")) {
    		return 0;
    	}
    	else {
    		return this.root.getChild("/images2D").castTo(VectorNode.class).getChildCount();
    	}
    }
    
    /**
     * Gets the description of the i-th image.
     *
     * @param index Which image to get.
     * @return The image description if the image exists, otherwise null.
     */
    public final ImageInfo getImage(int index) {
        final StructureNode imageNode = getImageNode(index);
        if (imageNode == null) {
            return null; // couldn't find image node
        }

        // Look for one of these exclusive image nodes, use it if found
        final String projectionName;
        final ProjectionType projectionId;

        // The order of these tests sets the priority: visual, then pinhole, spherical and
        // cylindrical. Only the first match is reported.
        if (imageNode.acceptsChild("visualReferenceRepresentation")) {
            projectionName = "visualReferenceRepresentation";
            projectionId = ProjectionType.PROJECTION_VISUAL;
        } else if (imageNode.acceptsChild("pinholeRepresentation")) {
            projectionName = "pinholeRepresentation";
            projectionId = ProjectionType.PROJECTION_PINHOLE;
        } else if (imageNode.acceptsChild("sphericalRepresentation")) {
            projectionName = "sphericalRepresentation";
            projectionId = ProjectionType.PROJECTION_SPHERICAL;
        } else if (imageNode.acceptsChild("cylindricalRepresentation")) {
            projectionName = "cylindricalRepresentation";
            projectionId = ProjectionType.PROJECTION_CYLINDRICAL;
        } else {
            return null; // no image projection found
        }

        final StructureNode imageProjectionNode = imageNode.getChild(projectionName).castTo(StructureNode.class);

        // Make sure minimum fields present
        if (!  (   imageProjectionNode.acceptsChild("imageWidth")
                && imageProjectionNode.acceptsChild("imageHeight")) ) {
            return null;  // missing one of these fields
        }
        final long width = imageProjectionNode.getChild("imageWidth").castTo(IntegerNode.class).getValue();
        final long height = imageProjectionNode.getChild("imageHeight").castTo(IntegerNode.class).getValue();

        long imageLength = 0;
        ImageFormat imageFormat = ImageFormat.IMAGE_NONE;
        ImageFormat maskFormat = ImageFormat.IMAGE_NONE;
        ImageFormat visualFormat = ImageFormat.IMAGE_NONE;

        // JPEG is preferred over PNG if both are present.
        if (imageProjectionNode.acceptsChild("jpegImage")) {
            imageFormat = ImageFormat.IMAGE_JPEG;
            imageLength = imageProjectionNode.getChild("jpegImage").castTo(BlobNode.class).getLength();
        }
        else if (imageProjectionNode.acceptsChild("pngImage")) {
            imageFormat = ImageFormat.IMAGE_PNG;
            imageLength = imageProjectionNode.getChild("pngImage").castTo(BlobNode.class).getLength();
        }

        if (imageProjectionNode.acceptsChild("imageMask")) {
            maskFormat = ImageFormat.IMAGE_MASK_PNG;
            // When there is neither JPEG nor PNG, the mask's format and length are reported as the
            // image.
            if (imageFormat == ImageFormat.IMAGE_NONE) {  // if no 2D image, pretend mask is image
                imageFormat = maskFormat;
                imageLength = imageProjectionNode.getChild("imageMask").castTo(BlobNode.class).getLength();
            }
        }

        // visualFormat is set only for the visual reference projection.
        if (projectionId == ProjectionType.PROJECTION_VISUAL) {
            visualFormat = imageFormat;
        }

        return new ImageInfo(projectionId, imageFormat, width, height,
                imageLength, maskFormat, visualFormat);
    }

    
    /**
     * Returns byteCount after the read. It returns 0 without reading if the image, the projection
     * or the field is missing, or if the projection is PROJECTION_NONE.
     */
    public final long readImageData(int index, ProjectionType projectionId, ImageFormat format, byte[] buffer, long offset,
            int byteCount) {
        final StructureNode imageNode = getImageNode(index);
        if (imageNode == null) {
            // No open file or couldn't find node
            return 0L;
        }

        final String imageName;
        // Unlike getImage, the caller chooses the projection. Each projection maps to its own
        // field name.
        switch (projectionId) {
        case PROJECTION_VISUAL: {
            imageName = "visualReferenceRepresentation";
            break;
        }
        case PROJECTION_PINHOLE: {
            imageName = "pinholeRepresentation";
            break;
        }
        case PROJECTION_SPHERICAL: {
            imageName = "sphericalRepresentation";
            break;
        }
        case PROJECTION_CYLINDRICAL: {
            imageName = "cylindricalRepresentation";
            break;
        }
        case PROJECTION_NONE:
        default:
            // No readable image projection
            return 0L;
        }
        // Chosen projection not in image record
        if (!imageNode.acceptsChild(imageName)) return 0L;

        final StructureNode imageProjectionNode = imageNode.getChild(imageName).castTo(StructureNode.class);

        final String fieldName;
        switch (format) {
        case IMAGE_JPEG:
            fieldName = "jpegImage";
            break;
        case IMAGE_PNG:
            fieldName = "pngImage";
            break;
        case IMAGE_MASK_PNG:
            fieldName = "imageMask";
            break;
        default:
            // Unknown format
            return 0L;
        }

        if (!imageProjectionNode.acceptsChild(fieldName)) return 0L; // projection not in image record

        // Read the data
        imageProjectionNode.getChild(fieldName).castTo(BlobNode.class).readBlob(buffer, offset, byteCount);
        return byteCount;
    }

    // Make sure file not already closed
    private void checkOpen() {
        if (!open) {
            throw new E57Exception(ErrorCode.ERROR_IMAGE_FILE_NOT_OPEN,"fileName="+fileName);
        }
    }
}
