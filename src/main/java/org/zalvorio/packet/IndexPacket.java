/*
 * Parses and checks an index packet of type 0. Its 16-byte header holds the type, the length minus
 * 1 at bytes 2–3, the entry count at 4–5 and the index level at 6, and bytes 7 through 15 must be
 * zero. It is followed by 8-byte entries. validate tests these in a fixed order and throws on the
 * first violation.
 */
package org.zalvorio.packet;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

public final class IndexPacket {
   private final byte[] packet;
   private final int packetType;
   private final int lengthMinus1;
   private final int entryCount;
   private final int indexLevel;

   /**
    * Only bytes 0 to 6 are read here; validate later reads through byte 15.
    */
   IndexPacket(byte[] packet) {
      this.packet = packet;
      this.packetType = packet[0] & 255;
      this.lengthMinus1 = ByteReader.readUInt16(packet, 2);
      this.entryCount = ByteReader.readUInt16(packet, 4);
      this.indexLevel = packet[6] & 255;
   }

   public final void validate(int bufferLength) {
      if (this.packetType != 0) {
         throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetType=" + this.packetType);
      } else {
         int packetLength = this.lengthMinus1 + 1;
         if (packetLength < 16) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength);
         } else if (packetLength % 4 != 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength);
         } else if (this.entryCount == 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "entryCount=" + this.entryCount);
         } else if (this.entryCount > 2048) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "entryCount=" + this.entryCount);
         } else if (this.indexLevel > 5) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "indexLevel=" + this.indexLevel);
         } else if (this.indexLevel > 0 && this.entryCount < 2) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "indexLevel=" + this.indexLevel + " entryCount=" + this.entryCount);
         } else {
            // The reserved-byte check runs before the buffer check, so the array must hold 16
            // bytes even when bufferLength is set.
            for(int i = 0; i < 9; ++i) {
               if (this.packet[i + 7] != 0) {
                  throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "i=" + i);
               }
            }

            if (bufferLength > 0 && packetLength > bufferLength) {
               throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength + " bufferLength=" + bufferLength);
            } else {
               // Each entry takes 8 bytes after the 16-byte header. With 3 entries neededLength is
               // 40, so a length of 36 fails and 40 passes; the 2048-entry limit gives a maximum
               // of 16400.
               int neededLength = 16 + 8 * this.entryCount;
               if (packetLength < neededLength) {
                  throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength + " neededLength=" + neededLength);
               }
            }
         }
      }
   }
}
