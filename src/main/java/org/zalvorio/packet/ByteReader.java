/*
 * Decodes unsigned little-endian integers of 2, 4 and 8 bytes from a byte array at a given offset.
 * The 16- and 32-bit results come back in wider types so they are never negative.
 */
package org.zalvorio.packet;

public final class ByteReader {
   public static int readUInt16(byte[] data, int offset) {
      return data[offset] & 255 | (data[offset + 1] & 255) << 8;
   }

   public static long readUInt32(byte[] data, int offset) {
      return data[offset] & 255L | (data[offset + 1] & 255L) << 8 | (data[offset + 2] & 255L) << 16 | (data[offset + 3] & 255L) << 24;
   }

   public static long readUInt64(byte[] data, int offset) {
      long result = 0L;

      // The loop starts at the most significant byte, offset + 7, and shifts earlier bytes in
      // below it. A value above Long.MAX_VALUE comes out negative.
      for(int i = 7; i >= 0; --i) {
         result = result << 8 | data[offset + i] & 255L;
      }

      return result;
   }
}
