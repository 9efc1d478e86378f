/*
 * Maps between logical offsets, which count only data bytes, and physical offsets, which include
 * each page's checksum. read converts the current position to a logical start and loads up to 64
 * whole pages at a time into a shared 64 KiB buffer. It optionally verifies each page's CRC-32C,
 * copies the data parts out and then moves the position past what was read. Callers set a logical
 * position with setPosition and then call read. fileOffset mirrors the RandomAccessFile pointer so
 * that sequential batches skip the seek.
 */
package org.zalvorio.packet;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32C;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

// Reads a file made of 1024-byte pages, each holding 1020 data bytes followed by a 4-byte checksum.
public final class PagedFile implements Closeable {
   private final String fileName;
   private final long logicalLength;
   private final long fileLength;
   private final int verifyPercent;
   private RandomAccessFile file;
   /**
    * The position is held as a physical offset; setPosition converts from logical and read
    * converts back.
    */
   private long position = 0L;
   /**
    * Holds the underlying file pointer as last left; -1 after a failed read forces the next call
    * to seek.
    */
   private long fileOffset = 0L;
   /**
    * The buffer holds 64 pages of 1024 bytes, matching the batch limit in read.
    */
   private final byte[] pageBuffer = new byte[65536];

   public PagedFile(String fileName, int verifyPercent) {
      this.fileName = fileName;
      // The percentage is clamped to 0..100, so 150 becomes 100 and -5 becomes 0.
      this.verifyPercent = Math.max(0, Math.min(verifyPercent, 100));

      try {
         this.file = new RandomAccessFile(fileName, "r");
      } catch (IOException e) {
         throw new E57Exception(ErrorCode.ERROR_OPEN_FAILED, "fileName=" + fileName + " error='" + e.getMessage() + "'", e);
      }

      try {
         this.fileLength = this.file.length();
      } catch (IOException e) {
         try {
            this.file.close();
         } catch (IOException closeError) {
         }

         throw new E57Exception(ErrorCode.ERROR_SEEK_FAILED, "fileName=" + fileName + " error='" + e.getMessage() + "'", e);
      }

      this.logicalLength = toLogicalOffset(this.fileLength);
   }

   public final String getFileName() {
      return this.fileName;
   }

   public static long toLogicalOffset(long physicalOffset) {
      // A physical offset of 2050 is page 2, offset 2, giving 2 * 1020 + 2 = 2042. Offsets inside
      // a checksum, such as 1023, clamp to the page's data end, 1020.
      return (physicalOffset >> 10) * 1020L + Math.min(physicalOffset & 1023L, 1020L);
   }

   public final void setPosition(long logicalPosition) {
      // This is the inverse mapping: logical 2042 gives page 2 and physical 2048 + 2 = 2050, and
      // logical 1020 gives physical 1024, the start of page 1.
      long page = logicalPosition / 1020L;
      this.position = (page << 10) + (logicalPosition - page * 1020L);
   }

   public final long getLogicalLength() {
      return this.logicalLength;
   }

   public final long getFileLength() {
      return this.fileLength;
   }

   public final void read(byte[] buffer, int bufferOffset, int length) {
      long start = toLogicalOffset(this.position);
      long end = start + length;
      if (end > this.logicalLength) {
         throw new E57Exception(ErrorCode.ERROR_INTERNAL, "fileName=" + this.fileName + " end=" + end + " length=" + this.logicalLength);
      } else {
         long page = start / 1020L;
         int pageOffset = (int)(start - page * 1020L);
         // The first copy is limited to what remains of the starting page; later pages give up to
         // 1020 bytes each.
         int chunk = Math.min(length, 1020 - pageOffset);

         while(length > 0) {
            // This is a ceiling division: with pageOffset 1000 and length 100, (1000 + 100 + 1019)
            // / 1020 = 2 pages.
            int pagesNeeded = (int)(((long)pageOffset + (long)length + 1020L - 1L) / 1020L);
            int pageCount = Math.min(pagesNeeded, 64);
            int bytesRead = this.readPages(page, pageCount);

            for(int i = 0; i < pageCount; ++i) {
               int pageStart = i << 10;
               int available = bytesRead - pageStart;
               // Each page of the batch must have been read in full, checksum included; a short
               // read fails here.
               if (available < 1024) {
                  throw new E57Exception(ErrorCode.ERROR_READ_FAILED, "fileName=" + this.fileName + " result=" + (available > 0 ? available : -1));
               }

               // At 100 every page is checked. Otherwise pages whose number is a multiple of
               // rint(100 / percent) are checked, for example every 4th page at 25 percent, and so
               // is every page once less than 1024 bytes remain to be copied.
               if (this.verifyPercent != 0 && (this.verifyPercent == 100 || page % (int)Math.rint(100.0D / this.verifyPercent) == 0L || length < 1024)) {
                  this.verifyPage(this.pageBuffer, pageStart, page);
               }

               System.arraycopy(this.pageBuffer, pageStart + pageOffset, buffer, bufferOffset, chunk);
               bufferOffset += chunk;
               length -= chunk;
               // Only the first page starts mid-page; every later page is copied from its start.
               pageOffset = 0;
               ++page;
               chunk = Math.min(length, 1020);
            }
         }

         // setPosition turns the logical end back into a physical position for the next read.
         this.setPosition(end);
      }
   }

   @Override
   public final void close() {
      // Closing twice does nothing, but a failed close leaves the handle set.
      if (this.file != null) {
         try {
            this.file.close();
         } catch (IOException e) {
            throw new E57Exception(ErrorCode.ERROR_CLOSE_FAILED, "fileName=" + this.fileName + " error='" + e.getMessage() + "'", e);
         }

         this.file = null;
      }

   }

   private void checkOpen(ErrorCode errorCode) {
      if (this.file == null) {
         throw new E57Exception(errorCode, "fileName=" + this.fileName + " error='file closed'");
      }
   }

   private void verifyPage(byte[] pageData, int offset, long page) {
      CRC32C checksum = new CRC32C();
      checksum.update(pageData, offset, 1020);
      // The CRC-32C of the 1020 data bytes is byte-reversed so it can be compared with the
      // little-endian stored value. In effect, the four checksum bytes hold the CRC most
      // significant byte first.
      long computed = Integer.reverseBytes((int)checksum.getValue()) & 4294967295L;
      long stored = ByteReader.readUInt32(pageData, offset + 1020);
      if (stored != computed) {
         throw new E57Exception(ErrorCode.ERROR_BAD_CHECKSUM, "fileName=" + this.fileName + " computedChecksum=" + computed + " storedChecksum=" + stored + " page=" + page + " length=" + this.fileLength);
      }
   }

   /**
    * Seeks only when the cached offset differs from the page's physical offset. It then reads
    * until the batch is full or end of file, and returns the byte count, which may be short. read
    * turns a short count into an error.
    */
   private int readPages(long page, int pageCount) {
      this.checkOpen(ErrorCode.ERROR_READ_FAILED);
      long physicalOffset = page << 10;
      this.checkOpen(ErrorCode.ERROR_SEEK_FAILED);
      if (physicalOffset != this.fileOffset) {
         try {
            this.file.seek(physicalOffset);
            this.fileOffset = physicalOffset;
         } catch (IOException e) {
            throw new E57Exception(ErrorCode.ERROR_SEEK_FAILED, "fileName=" + this.fileName + " offset=" + physicalOffset + " error='" + e.getMessage() + "'", e);
         }
      }

      int byteCount = pageCount << 10;
      int total = 0;

      int count;
      try {
         while(total < byteCount && (count = this.file.read(this.pageBuffer, total, byteCount - total)) >= 0) {
            total += count;
         }
      } catch (IOException e) {
         this.fileOffset = -1L;
         throw new E57Exception(ErrorCode.ERROR_READ_FAILED, "fileName=" + this.fileName + " error='" + e.getMessage() + "'", e);
      }

      this.fileOffset += total;
      return total;
   }
}
