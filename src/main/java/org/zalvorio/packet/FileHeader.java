/*
 * Reads and checks the 48-byte file header from the paged file's current position, which is 0 on a
 * freshly opened file. All fields are decoded first and checked afterwards. The signature must
 * match "ASTM-E57", the version must be 0.x or 1.0, the stored physical length must equal the real
 * file length, and a nonzero major version needs a page size of 1024.
 */
package org.zalvorio.packet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

public final class FileHeader {
   private byte[] signature = new byte[8];
   private long majorVersion;
   private long minorVersion;
   private long filePhysicalLength;
   private long xmlPhysicalOffset;
   private long xmlLogicalLength;
   private long pageSize;

   private FileHeader() {
   }

   /**
    * Layout: 8-byte signature, 4-byte major and minor versions at 8 and 12, then 8-byte physical
    * length, XML offset, XML length and page size at 16, 24, 32 and 40, all little-endian.
    */
   public static FileHeader read(PagedFile file) {
      byte[] data = new byte[48];
      file.read(data, 0, 48);
      FileHeader header = new FileHeader();
      System.arraycopy(data, 0, header.signature, 0, 8);
      header.majorVersion = ByteReader.readUInt32(data, 8);
      header.minorVersion = ByteReader.readUInt32(data, 12);
      header.filePhysicalLength = ByteReader.readUInt64(data, 16);
      header.xmlPhysicalOffset = ByteReader.readUInt64(data, 24);
      header.xmlLogicalLength = ByteReader.readUInt64(data, 32);
      header.pageSize = ByteReader.readUInt64(data, 40);
      if (!Arrays.equals(header.signature, "ASTM-E57".getBytes(StandardCharsets.US_ASCII))) {
         throw new E57Exception(ErrorCode.ERROR_BAD_FILE_SIGNATURE, "fileName=" + file.getFileName());
      } else if (header.majorVersion > 1L) {
         throw new E57Exception(ErrorCode.ERROR_UNKNOWN_FILE_VERSION, "fileName=" + file.getFileName() + " header.majorVersion=" + header.majorVersion + " header.minorVersion=" + header.minorVersion);
      } else if (header.majorVersion == 1L && header.minorVersion > 0L) {
         throw new E57Exception(ErrorCode.ERROR_UNKNOWN_FILE_VERSION, "fileName=" + file.getFileName() + " header.majorVersion=" + header.majorVersion + " header.minorVersion=" + header.minorVersion);
      } else if (header.filePhysicalLength != file.getFileLength()) {
         throw new E57Exception(ErrorCode.ERROR_BAD_FILE_LENGTH, "fileName=" + file.getFileName() + " header.filePhysicalLength=" + header.filePhysicalLength + " file->length=" + file.getFileLength());
      } else if (header.majorVersion != 0L && header.pageSize != 1024L) {
         throw new E57Exception(ErrorCode.ERROR_BAD_FILE_LENGTH, "fileName=" + file.getFileName());
      } else {
         return header;
      }
   }

   /**
    * The XML offset and length are returned as stored; read does not check them against the file
    * length.
    */
   public final long getXmlPhysicalOffset() {
      return this.xmlPhysicalOffset;
   }

   public final long getXmlLogicalLength() {
      return this.xmlLogicalLength;
   }
}
