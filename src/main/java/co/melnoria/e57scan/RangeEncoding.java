package co.melnoria.e57scan;

/**
 * How a range value is stored on disk.
 *
 * <p>{@link #LOG16 LOG_16} spaces the possible values evenly in terms of relative error. Code 0
 * is reserved for “no data”, code 1 to 65535 form the logarithmic scale. {@link #FLOAT32 F32} stores the
 * value as a 32-bit float.
 */
public enum RangeEncoding {

   /**
    * 16 bits per value: code 0 means “no data” and codes 1 to 65535 follow <pre>{@code code = 1 + round(ln(range / 0.1 m) / (ln(10000) / 65534))}</pre> which
    * spans the range from 0.1 m to 1000 m.
    */
   LOG16(1, 16/Byte.SIZE),

   /**
    * 32 bits per value, stored as a {@code float}.
    */
   FLOAT32(2, 32/Byte.SIZE);

   /*
    * The logarithmic scale: 65534 steps for a factor of 10000. code = 1 + round(ln(range / 0.1 m) / LOG_STEP)
    */
   public static final double LOG_STEP = Math.log(10_000.0) / 65534;
   private final int code;
   /**
    * Bytes per value: 16/8 = 2 for LOG16 and 32/8 = 4 for FLOAT32.
    */
   private final int width;

   RangeEncoding(int aCode, int aWidth){
      code = aCode;
      width = aWidth;
   }

   public final int getCode(){
      return code;
   }

   public final int getWidth(){
      return width;
   }

   /**
    * Only codes 1 and 2 are known; any other code throws.
    */
   public static RangeEncoding fromCode(int aCode){
      for(RangeEncoding aRangeEncoding: RangeEncoding.values()){
         if(aRangeEncoding.code == aCode){ return aRangeEncoding; }
      }
      throw new VpzFormatException("unknown range encoding: "+aCode);
   }

   /**
    * The stored code of a range value; {@code 0.0} means “no data” and is encoded as 0 for both
    * modes. <pre>
    * For {@link #LOG16 LOG_16}, values outside 0.1 m to 1000 m are clamped to the ends of the scale.</pre>
    *
    * @param range 0 or a valid range
    * @return valid stored code as described here
    */
   public final int encodeValue(double range){
      // Zero, negative and NaN ranges all encode as 0, "no data".
      if(range > 0){
         if(this == FLOAT32){
            // A positive range too small for a float becomes 0.0f, whose bits are 0 and so read
            // back as "no data".
            return Float.floatToIntBits((float)(range));
         }else{
            // Example: 1 m gives ln(10)/LOG_STEP = 65534/4 = 16383.5, which rounds to 16384, so
            // the code is 16385. 0.1 m gives code 1 and 1000 m gives 65535.
            long code = 1 + Math.round(Math.log(range / 0.1) / LOG_STEP);
            // Ranges below 0.1 m give a negative logarithm and ranges above 1000 m go past 65535,
            // so both are clamped.
            return (int)(Math.max(1, Math.min(65535, code)));
         }
      }else{
         return 0;
      }
   }

   /**
    * Returns the range value of a stored code (0 means “no data”).
    *
    * @param code valid code as described in {@link #encodeValue(double)}
    * @return range value or 0
    */
   public final double decodeValue(int code){
      if(code == 0){ return 0.0; }
      if(this == FLOAT32){
         return Float.intBitsToFloat(code);
      }else{
         // Example: code 16385 decodes to about 1.00007 m, half a step of roughly 1.4e-4 relative
         // away from 1 m.
         return 0.1 * Math.exp((code - 1) * LOG_STEP);
      }
   }

}
