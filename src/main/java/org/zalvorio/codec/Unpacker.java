package org.zalvorio.codec;

import org.zalvorio.tree.CompressedVectorNode;
import org.zalvorio.tree.FloatNode;
import org.zalvorio.tree.IntegerNode;
import org.zalvorio.tree.Node;
import org.zalvorio.tree.ScaledIntegerNode;
import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Top-level abstract base class for decoding compressed vector data. An
 * implementation exists for each type of prototype field.
 * <p>
 * An instance is created to decode values into a particular field. Once
 * created, give it packet data, and it fills the field's sink as far as
 * possible.
 * <p>
 * Bytes for values can be spread throughout the pending input, and continue in
 * the next packet.
 */
public abstract class Unpacker {

    private final int bytestreamNumber;

    /**
     * Abstract constructor.
     *
     * @param bytestreamNumber Stored by the base class.
     */
    Unpacker(int bytestreamNumber) {
        this.bytestreamNumber = bytestreamNumber;
    }

    /**
     * Instantiate a new decoder for a particular prototype Node. The
     * prototype's native type determines which sub-class to be returned.
     *
     * @param bytestreamNumber Passed to the decoder.
     * @param compressedVector The instance to query for additional information.
     * @param sink The value-sink for writing out the result. Its path name
     * selects the prototype field.
     */
    public static Unpacker create(int bytestreamNumber, CompressedVectorNode compressedVector,
            ValueSink sink) {
        // The sink's path name selects the prototype field, and the record count sets how many
        // values the decoder accepts.
        Node prototype = compressedVector.getPrototype().getChild(sink.getPathName());
        long count = compressedVector.getRecordCount();

        switch (prototype.getType()) {
            case TYPE_INTEGER:
                IntegerNode intNode = (IntegerNode) prototype;
                // A width of 0 means minimum equals maximum; such fields are never read from
                // packets.
                int bitWidth = minimumBitSize(intNode.getMinimum(), intNode.getMaximum());
                if (bitWidth == 0) {
                    // Fixed value, create a quick solver
                    return new ConstantUnpacker(false, bytestreamNumber, sink, intNode.getMinimum(), 1, 0, count);
                }
                
                // Plain integers pass scale 1 and translation 0; with scaled false these are not
                // applied.
                return new IntegerUnpacker(false, bytestreamNumber, sink, 
                        intNode.getMinimum(), 1, 0, bitWidth, count);

            case TYPE_SCALED_INTEGER:
                ScaledIntegerNode scaledIntNode = (ScaledIntegerNode) prototype;
                bitWidth = minimumBitSize(scaledIntNode.getMinimum(), scaledIntNode.getMaximum());
                if (bitWidth == 0) {
                    // Fixed value, create a quick solver
                    return new ConstantUnpacker(true, bytestreamNumber, sink,
                            scaledIntNode.getMinimum(),
                            scaledIntNode.getScale(), scaledIntNode.getOffset(), count);
                }
                return new IntegerUnpacker(true, bytestreamNumber, sink,
                        scaledIntNode.getMinimum(),
                        scaledIntNode.getScale(), scaledIntNode.getOffset(), bitWidth, count);
            // Floats and strings are never treated as constant and need no bit width.
            case TYPE_FLOAT:
                FloatNode floatNode = (FloatNode) prototype;
                return new FloatUnpacker(bytestreamNumber, sink, floatNode.getPrecision(), count);
            case TYPE_STRING:
                return new StringUnpacker(bytestreamNumber, sink, count);
            default:
                throw new E57Exception(ErrorCode.ERROR_BAD_PROTOTYPE, "nodeType=" + prototype.getType().getTypeCode());
        }
    }

    /**
     * If the range exceeds Long.MAX_VALUE, end - start wraps negative and the result is 64. For
     * example, Long.MIN_VALUE..Long.MAX_VALUE gives -1, so 64 bits.
     */
    private static int minimumBitSize(long start, long end) {
        if (end == start) {
            // Special case for constant values
            return 0;
        }

        // The number of bits needed is 64 minus the leading zeros of the range.
        // E.g., 0..310 starts with 55 bits zero, so we need 9 bits to hold
        // the range.
        long maximumValue = end - start;
        // For example, -5..5 has a range of 10, which needs 4 bits.
        return 64 - Long.numberOfLeadingZeros(maximumValue);
    }

    /**
     * Tell the caller how many values have been decoded so far.
     *
     * @return The number of values this decoder has written.
     */
    public abstract long getValuesDecoded();

    /**
     * Supply packet data to the decoder.
     * <p>
     * @param inputBuffer Byte data containing pending packet data to be
     * unpacked.
     * @param offset Starting offset in the input array. The decoder is given
     * all bytes from offset to offset + count.
     * @param count Number of bytes in the input buffer
     *
     * @return For bit unpackers, the number of input bytes taken; for
     * constant unpackers, the number of values written.
     */
    public abstract int unpack(byte[] inputBuffer, int offset, int count);
}
