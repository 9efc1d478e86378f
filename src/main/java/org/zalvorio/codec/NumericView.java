/*
 * Builds a typed view over an ElementBuffer's backing array so numbers can be written straight
 * into it. The factories pick a mode from the buffer's memory representation, the requested value
 * range and whether scaling and conversion apply. They return null whenever that fast path cannot
 * be used: the sink is not an ElementBuffer, the array is null, the range is invalid or does not
 * fit the target type, or a needed conversion is disabled.
 */
package org.zalvorio.codec;

import org.zalvorio.tree.ElementBuffer;
import org.zalvorio.tree.MemoryRepresentation;

/**
 * Which array field is set depends on the runtime type of the buffer's array. mode is
 * chosen by the factory methods: 0 for 8-bit, 1 for 16-bit, 2 for 32-bit and 3 for 64-bit integer
 * targets, 4/5 for REAL32/REAL64, 6/7 for scaled REAL32/REAL64, and 8 from createReal with single
 * set.
 */
final class NumericView {
   final int mode;
   final ElementBuffer target;
   final byte[] bytes;
   final short[] shorts;
   final int[] ints;
   final long[] longs;
   final float[] floats;
   final double[] doubles;

   private NumericView(int mode, ElementBuffer target, Object array) {
      this.mode = mode;
      this.target = target;
      // At most one of the six array fields ends up non-null, matching the array's runtime type;
      // for any other array type all six stay null.
      this.bytes = array instanceof byte[] ? (byte[])array : null;
      this.shorts = array instanceof short[] ? (short[])array : null;
      this.ints = array instanceof int[] ? (int[])array : null;
      this.longs = array instanceof long[] ? (long[])array : null;
      this.floats = array instanceof float[] ? (float[])array : null;
      this.doubles = array instanceof double[] ? (double[])array : null;
   }

   /**
    * The values span minimum to minimum + range, and range must be non-negative. A null result
    * means the caller must use another path; no exception is thrown.
    */
   static NumericView create(ValueSink sink, long minimum, long range, boolean scaled, double scale, double offset) {
      if (!(sink instanceof ElementBuffer)) {
         return null;
      } else {
         ElementBuffer buffer = (ElementBuffer)sink;
         Object array = buffer.getArray();
         // The subtraction guards against overflow when forming maximum: with minimum =
         // Long.MAX_VALUE - 5 and range = 10, the test 9223372036854775802 <= 9223372036854775797
         // fails and null is returned.
         if (array != null && range >= 0L && minimum <= Long.MAX_VALUE - range) {
            long maximum = minimum + range;
            MemoryRepresentation representation = buffer.getMemoryRepresentation();
            // The scaled path needs both the caller's scaled flag and a buffer that stores scaled
            // values; otherwise the raw integer range is checked below.
            if (scaled && buffer.isScaledStore()) {
               if (!buffer.isDoConversion()) {
                  return null;
               } else if (representation == MemoryRepresentation.REAL64) {
                  return new NumericView(7, buffer, array);
               } else {
                  // REAL32 is accepted only if neither scaled endpoint is infinite. For example,
                  // minimum 0, range 10, scale 2 and offset 1 give endpoints 1.0 and 21.0, which
                  // pass. Any other representation gets null here.
                  return representation != MemoryRepresentation.REAL32 || !isFinite(minimum * scale + offset) || !isFinite(maximum * scale + offset) ? null : new NumericView(6, buffer, array);
               }
            } else {
               // The integer range of the values must fit the target array's type
               switch (representation) {
                  case INT8:
                     return inRange(minimum, maximum, Byte.MIN_VALUE, Byte.MAX_VALUE) ? new NumericView(0, buffer, array) : null;
                  case UINT8:
                     // Unsigned 8-bit shares mode 0 with INT8, so a range of 0..255 passes but a
                     // minimum of -1 is rejected.
                     return inRange(minimum, maximum, 0L, 255L) ? new NumericView(0, buffer, array) : null;
                  case INT16:
                     return inRange(minimum, maximum, Short.MIN_VALUE, Short.MAX_VALUE) ? new NumericView(1, buffer, array) : null;
                  case UINT16:
                     return inRange(minimum, maximum, 0L, 65535L) ? new NumericView(1, buffer, array) : null;
                  case INT32:
                     return inRange(minimum, maximum, Integer.MIN_VALUE, Integer.MAX_VALUE) ? new NumericView(2, buffer, array) : null;
                  case UINT32:
                     return inRange(minimum, maximum, 0L, 4294967295L) ? new NumericView(2, buffer, array) : null;
                  case INT64:
                     // Any long fits, so the 64-bit integer case needs no range check.
                     return new NumericView(3, buffer, array);
                  case REAL32:
                     // Floating targets need the buffer's conversion flag; without it no view is
                     // made.
                     return buffer.isDoConversion() ? new NumericView(4, buffer, array) : null;
                  case REAL64:
                     return buffer.isDoConversion() ? new NumericView(5, buffer, array) : null;
                  default:
                     return null;
               }
            }
         } else {
            return null;
         }
      }
   }

   /**
    * For REAL32 the fromDouble flag selects kind 8 instead of 4. REAL64 ignores the flag.
    */
   static NumericView createReal(ValueSink sink, boolean fromDouble) {
      if (!(sink instanceof ElementBuffer)) {
         return null;
      } else {
         ElementBuffer buffer = (ElementBuffer)sink;
         Object array = buffer.getArray();
         if (array == null) {
            return null;
         } else {
            // Unlike create, there is no range or conversion check here, and integer
            // representations always yield null.
            switch(buffer.getMemoryRepresentation()) {
               case REAL32:
                  return new NumericView(fromDouble ? 8 : 4, buffer, array);
               case REAL64:
                  return new NumericView(5, buffer, array);
               default:
                  return null;
            }
         }
      }
   }

   /**
    * Both bounds are inclusive, and only the two endpoints are tested because every value lies
    * between them.
    */
   private static boolean inRange(long minimum, long maximum, long lowerBound, long upperBound) {
      return minimum >= lowerBound && maximum <= upperBound;
   }

   /**
    * Only infinities are rejected by this test.
    */
   private static boolean isFinite(double value) {
      return !Double.isInfinite(value);
   }
}
