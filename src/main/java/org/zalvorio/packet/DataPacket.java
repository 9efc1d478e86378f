/*
 * Parses and checks a data packet of type 1. The 6-byte header holds the type, a flags byte, the
 * logical length minus 1 and a bytestream count. A table of 2-byte byte counts, one per
 * bytestream, starts at offset 6, and the bytestream data follows in table order. Callers run
 * validate before trusting getOffset and getByteCount for slicing out a stream.
 */
package org.zalvorio.packet;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

public final class DataPacket {
   private final byte[] packet;
   private final int packetType;
   private final int flags;
   private final int logicalLengthMinus1;
   private final int bytestreamCount;

   /**
    * Header fields are read at once, so the array must hold at least 6 bytes or an
    * ArrayIndexOutOfBoundsException occurs.
    */
   public DataPacket(byte[] packet) {
      this.packet = packet;
      this.packetType = packet[0] & 255;
      this.flags = packet[1] & 255;
      this.logicalLengthMinus1 = ByteReader.readUInt16(packet, 2);
      this.bytestreamCount = ByteReader.readUInt16(packet, 4);
   }

   /**
    * A bufferLength of zero or less skips the buffer bound check. The table-size check runs before
    * the byte counts are summed, so the sum only reads table entries inside the declared length.
    */
   public final void validate(int bufferLength) {
      if (this.packetType != 1) {
         throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetType=" + this.packetType);
      } else {
         int packetLength = this.logicalLengthMinus1 + 1;
         if (packetLength < 6) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength);
         } else if (packetLength % 4 != 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength);
         } else if (bufferLength > 0 && packetLength > bufferLength) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength + " bufferLength=" + bufferLength);
         } else if (this.logicalLengthMinus1 > 7 && this.bytestreamCount == 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "bytestreamCount=" + this.bytestreamCount);
         } else if (6 + 2 * this.bytestreamCount > packetLength) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength + " bytestreamCount=" + this.bytestreamCount);
         } else {
            int totalByteCount = 0;

            for(int i = 0; i < this.bytestreamCount; ++i) {
               totalByteCount += this.getByteCount(i);
            }

            // For example, 2 bytestreams with counts 5 and 6 give needed = 6 + 4 + 11 = 21. The
            // only length that is a multiple of 4 and lies in 21..24 is 24, and bytes 21 through
            // 23 must then be zero.
            int needed = 6 + 2 * this.bytestreamCount + totalByteCount;
            // At most 3 bytes of zero padding may follow the bytestream data
            if (needed <= packetLength && needed + 3 >= packetLength) {
               for(int i = needed; i < packetLength; ++i) {
                  if (this.packet[i] != 0) {
                     throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "i=" + i);
                  }
               }

            } else {
               throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "needed=" + needed + "packetLength=" + packetLength);
            }
         }
      }
   }

   /**
    * The entry for stream n is at 6 + 2n, so stream 0's count is at bytes 6 and 7.
    */
   public final int getByteCount(int bytestreamNumber) {
      if (this.packetType != 1) {
         throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetType=" + this.packetType);
      } else if (bytestreamNumber >= this.bytestreamCount) {
         throw new E57Exception(ErrorCode.ERROR_INTERNAL, "bytestreamNumber=" + bytestreamNumber + "bytestreamCount=" + this.bytestreamCount);
      } else {
         return ByteReader.readUInt16(this.packet, 6 + 2 * bytestreamNumber);
      }
   }

   /**
    * The offset is the header plus the count table plus the counts of all earlier streams, summed
    * on each call. With counts 5 and 6, stream 1 starts at 6 + 4 + 5 = 15. An internal error is
    * thrown if the stream would end past the logical length.
    */
   public final int getOffset(int bytestreamNumber) {
      if (this.packetType != 1) {
         throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetType=" + this.packetType);
      } else if (bytestreamNumber >= this.bytestreamCount) {
         throw new E57Exception(ErrorCode.ERROR_INTERNAL, "bytestreamNumber=" + bytestreamNumber + "bytestreamCount=" + this.bytestreamCount);
      } else {
         int totalPreceding = 0;

         for(int i = 0; i < bytestreamNumber; ++i) {
            totalPreceding += this.getByteCount(i);
         }

         int byteCount = this.getByteCount(bytestreamNumber);
         if (6 + 2 * this.bytestreamCount + totalPreceding + byteCount > this.logicalLengthMinus1 + 1) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL, "bytestreamCount=" + this.bytestreamCount + " totalPreceding=" + totalPreceding + " byteCount=" + byteCount + " packetLogicalLengthMinus1=" + this.logicalLengthMinus1);
         } else {
            return 6 + 2 * this.bytestreamCount + totalPreceding;
         }
      }
   }

   public final int getPacketType() {
      return this.packetType;
   }

   public final int getLogicalLengthMinus1() {
      return this.logicalLengthMinus1;
   }

   public final byte[] getPacket() {
      return this.packet;
   }
}
