/*
 * Reads and checks the 32-byte header of a compressed vector section. Byte 0 is the section id and
 * bytes 1 to 7 are reserved. Three little-endian 64-bit values follow: the section logical length
 * and the data and index physical offsets. validate requires id 1, zero reserved bytes and a
 * length that is a multiple of 4; when a positive file size is given, all three values must lie
 * below it.
 */
package org.zalvorio.packet;

import java.util.Arrays;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

public final class SectionHeader {
   private final int sectionId;
   private final byte[] reserved;
   private final long sectionLogicalLength;
   private final long dataPhysicalOffset;
   private final long indexPhysicalOffset;

   private SectionHeader(int sectionId, byte[] reserved, long sectionLogicalLength, long dataPhysicalOffset, long indexPhysicalOffset) {
      // The reserved array is always 7 bytes; parse always passes exactly 7, copied from bytes 1
      // to 7.
      this.reserved = new byte[7];
      this.sectionId = sectionId;
      System.arraycopy(reserved, 0, this.reserved, 0, reserved.length);
      this.sectionLogicalLength = sectionLogicalLength;
      this.dataPhysicalOffset = dataPhysicalOffset;
      this.indexPhysicalOffset = indexPhysicalOffset;
   }

   public static SectionHeader parse(PagedFile file) {
      byte[] data = new byte[32];
      file.read(data, 0, 32);
      // The header is read at the paged file's current logical position, which the caller must set
      // beforehand.
      return new SectionHeader(data[0] & 255, Arrays.copyOfRange(data, 1, 8), ByteReader.readUInt64(data, 8), ByteReader.readUInt64(data, 16), ByteReader.readUInt64(data, 24));
   }

   /**
    * A filePhysicalSize of zero or less skips the three bound checks.
    */
   public final void validate(long filePhysicalSize) {
      if (this.sectionId != 1) {
         throw new E57Exception(ErrorCode.ERROR_BAD_CV_HEADER, "sectionId=" + this.sectionId + " (expected 1)");
      } else {
         for(int i = 0; i < this.reserved.length; ++i) {
            if (this.reserved[i] != 0) {
               throw new E57Exception(ErrorCode.ERROR_BAD_CV_HEADER, "i=" + i + " reserved=" + (this.reserved[i] & 255));
            }
         }

         if (this.sectionLogicalLength % 4L != 0L) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_HEADER, "sectionLogicalLength=" + this.sectionLogicalLength);
         } else if (filePhysicalSize > 0L && Long.compareUnsigned(this.sectionLogicalLength, filePhysicalSize) >= 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_HEADER, "sectionLogicalLength=" + this.sectionLogicalLength + " filePhysicalSize=" + filePhysicalSize);
         } else if (filePhysicalSize > 0L && Long.compareUnsigned(this.dataPhysicalOffset, filePhysicalSize) >= 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_HEADER, "dataPhysicalOffset=" + this.dataPhysicalOffset + " filePhysicalSize=" + filePhysicalSize);
         } else if (filePhysicalSize > 0L && Long.compareUnsigned(this.indexPhysicalOffset, filePhysicalSize) >= 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_HEADER, "indexPhysicalOffset=" + this.indexPhysicalOffset + " filePhysicalSize=" + filePhysicalSize);
         }
      }
   }

   public final long getSectionLogicalLength() {
      return this.sectionLogicalLength;
   }

   public final long getDataPhysicalOffset() {
      return this.dataPhysicalOffset;
   }
}
