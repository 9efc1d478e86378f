/*
 * Checks the header of a packet of type 2, whose body is not examined. The length must be at least
 * 4 and a multiple of 4, and it must fit in the buffer when bufferLength is positive.
 */
package org.zalvorio.packet;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

public final class IgnoredPacket {
   private final int packetType;
   private final int lengthMinus1;

   /**
    * Reads bytes 0, 2 and 3, so the array needs at least 4 bytes.
    */
   IgnoredPacket(byte[] packet) {
      this.packetType = packet[0] & 255;
      this.lengthMinus1 = ByteReader.readUInt16(packet, 2);
   }

   /**
    * For example, a length-minus-1 field of 7 gives an 8-byte packet, which passes; a field of 5
    * gives 6 and fails the multiple-of-4 test.
    */
   public final void validate(int bufferLength) {
      if (this.packetType != 2) {
         throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetType=" + this.packetType);
      } else {
         int packetLength = this.lengthMinus1 + 1;
         if (packetLength < 4) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength);
         } else if (packetLength % 4 != 0) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength);
         } else if (bufferLength > 0 && packetLength > bufferLength) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength + " bufferLength=" + bufferLength);
         }
      }
   }
}
