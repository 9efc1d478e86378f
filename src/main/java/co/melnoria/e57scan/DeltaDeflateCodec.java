package co.melnoria.e57scan;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Predictive delta coding of integer images followed by raw Deflate, either for one image with
 * several bytes per value or for two images with one byte per value together.
 */
public final class DeltaDeflateCodec{

   /**
    * One image with {@code planes} bytes per value: prediction residuals split into byte planes, then
    * Deflate.
    */
   public static byte[] encodeFrame(int[] frame, int columns, int rows, int planes){
      // The product must stay below 2³¹; 4096 × 2048 × 4 = 33,554,432 fits.
      var raw = new byte[columns * rows * planes];
      predictDeltaEncode(frame, columns, rows, planes, raw, 0);
      return deflate(raw);
   }

   public static int[] decodeFrame(byte[] data, int columns, int rows, int planes){
      // The exact dimensions are needed; the inflated data must fill columns·rows·planes bytes or
      // inflate throws.
      var raw = inflate(data, columns * rows * planes);
      return predictDeltaDecode(raw, 0, columns, rows, planes);
   }

   /**
    * Two images with one byte per value: the residuals of the second follow those of the first,
    * then both are deflated together.
    */
   public static byte[] encodePair(int[] planeA, int[] planeB, int columns, int rows){
      var raw = new byte[2 * (columns * rows)];
      predictDeltaEncode(planeA, columns, rows, 1, raw, 0);
      // The second image's residuals start at columns·rows.
      predictDeltaEncode(planeB, columns, rows, 1, raw, columns * rows);
      return deflate(raw);
   }

   public static int[][] decodePair(byte[] data, int columns, int rows){
      var raw = inflate(data, 2 * (columns * rows));
      return new int[][]{predictDeltaDecode(raw, 0, columns, rows, 1), predictDeltaDecode(raw, columns * rows, columns, rows, 1)};
   }

   /**
    * Writes the residuals against {@link #predictValue} as big-endian byte planes starting at {@code aOffset}.
    */
   private static void predictDeltaEncode(int[] current, int columns, int rows, int bytesPerSample, byte[] plane, int aOffset){
      var planeSize = columns * rows;
      for(var y = 0; y < rows; y++){
         for(var x = 0; x < columns; x++){
            var index = y * columns + x;
            // The residual wraps in int arithmetic and only its low 8·bytesPerSample bits are
            // stored. Example with one byte: value 3 and prediction 250 give −247, stored as 9;
            // decoding gives (9 + 250) & 0xFF = 3.
            var delta = current[index] - predictValue(current, columns, y, x);
            // Big-endian
            for(var i = 0; i < bytesPerSample; i++){
               // Plane i holds byte i of every residual, with i = 0 the most significant.
               plane[aOffset + i * planeSize + index] = (byte)(delta >>> ((bytesPerSample-1-i) << 3));
            }
         }
      }
   }

   private static int[] predictDeltaDecode(byte[] plane, int aOffset, int columns, int rows, int bytesPerSample){
      var planeSize = columns * rows;
      // One byte gives 0xFF and two give 0xFFFF. For four bytes, 1 << 32 is 1 in Java, so the mask
      // would be 0 and is replaced by −1, keeping all bits.
      var aMask = (1 << (bytesPerSample << 3))-1;
      if(bytesPerSample == 4) aMask = -1;
      var current = new int[planeSize];
      for(var y = 0; y < rows; y++){
         for(var x = 0; x < columns; x++){
            var index = y * columns + x;
            var delta = 0;
            for(var i = 0; i < bytesPerSample; i++){
               delta = (delta << 8) | (plane[aOffset + i * planeSize + index] & 0xFF);
            }
            // The mask means values round-trip only if they fit the width unsigned: 0–255 for one
            // byte and 0–65535 for two, which covers LOG16 codes. The prediction reads only cells
            // already decoded in the same row-major order, so it matches the encoder's.
            current[index] = (delta + predictValue(current, columns, y, x)) & (aMask);
         }
      }
      return current;
   }

   /**
    * Prediction from already known neighbours: 0 at the origin, the left value in the first row,
    * the upper value in the first column, otherwise left + upper − upper-left.
    */
   private static int predictValue(int[] img, int columns, int y, int x){
      if(y == 0){
         if(x == 0){
            return 0;
         }else{
            return img[x - 1];
         }
      }else if(x == 0){
         return img[(y - 1) * columns];
      }else{
         var index = y * columns + x;
         // The prediction may leave the value range; the wrap and mask cancel this out.
         return img[index - 1] + img[index - columns] - img[index - columns - 1];
      }
   }

   /**
    * Raw Deflate without the zlib header and checksum (nowrap).
    */
   static byte[] deflate(byte[] aInput){
      // nowrap must match the Inflater(true) used in inflate.
      var deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
      try{
         deflater.setInput(aInput);
         deflater.finish();
         // The initial capacity is only a guess; the stream grows as needed.
         var stream = new ByteArrayOutputStream(aInput.length / 4+64);
         var aBuffer = new byte[8192];
         while(!deflater.finished()){
            stream.write(aBuffer, 0, deflater.deflate(aBuffer));
         }
         return stream.toByteArray();
      }finally{
         deflater.end();
      }
   }

   static byte[] inflate(byte[] aData, int aLength){
      var aOutput = new byte[aLength];
      var inflater = new Inflater(true);
      try{
         inflater.setInput(aData);
         var aWritten = 0;
         for(; aWritten < aOutput.length; ){
            var n = inflater.inflate(aOutput, aWritten, aOutput.length - aWritten);
            // Without this check, the end of the stream or exhausted input would leave n = 0 and
            // the loop would never end.
            if(n == 0 && (inflater.finished() || inflater.needsInput())) break;
            aWritten += n;
         }
         // Short output is an error; input beyond aLength output bytes is not read.
         if(aWritten != aOutput.length){
            throw new VpzFormatException("truncated compressed data: " + aWritten + " bytes instead of " + aOutput.length);
         }
      }catch(DataFormatException aException){
         throw new VpzFormatException("data cannot be decompressed: "+aException.getMessage());
      }finally{
         inflater.end();
      }
      return aOutput;
   }

}
