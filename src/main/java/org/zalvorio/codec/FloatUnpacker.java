package org.zalvorio.codec;

import java.nio.ByteBuffer;

import org.zalvorio.tree.FloatPrecision;
import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Decode packed bytes into floating-point values. Handles both 32-bit single
 * and 64-bit double values.
 * <p>
 * @see FloatNode
 */
final class FloatUnpacker extends BitUnpacker {

    /**
     * cache is the array view for cachedSink. When it is null, every value goes through the sink's
     * put methods.
     */
    private final FloatPrecision precision;
    private ValueSink cachedSink;
    private NumericView cache;

    /**
     * Instantiate a float decoder for the given value.
     *
     * @param bytestreamNumber Passed to the base class.
     * @param sink Where the data winds up.
     * @param precision Storage format (single or double precision floating
     * point).
     * @param count Number of values that must be decoded. No more values than
     * this can be decoded.
     */
    FloatUnpacker(int bytestreamNumber, ValueSink sink,
            FloatPrecision precision, long count) {
        // 4 bytes per slot for single precision and 8 for double.
        super(bytestreamNumber, sink, precision == FloatPrecision.PRECISION_SINGLE ? 4 : 8, count);
        this.precision = precision;
    }

    @Override
    final int unpackChunk(ByteBuffer sourceBuf, int sourceOffset,
            int sourceFirstBit, int sourceEndBit) {
        // Floats fill whole byte-aligned slots, so a chunk must start on bit 0.
        if (sourceFirstBit != 0) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL,
                    "firstBit=" + sourceFirstBit);
        }

        long toCopy = sink.getCapacity() - sink.getPosition();

        // Limit to the room in the sink, the whole values in the chunk and
        // the values still expected.
        int valueByteLength = precision == FloatPrecision.PRECISION_SINGLE ? 4 : 8;
        long remaining = count - valuesWritten;
        // Only whole values are taken. For example, 100 staged bytes hold 800 bits, which is 12
        // doubles; the 4 leftover bytes stay staged.
        long possible = (sourceEndBit - sourceFirstBit) / (valueByteLength << 3);
        if (toCopy > possible) {
            // Will filling the value go past the packet limit?
            toCopy = possible;
        }
        if (toCopy > remaining) {
            toCopy = remaining;
        }

        int readIndex = sourceOffset, destIndex = 0;
        if (toCopy > 0) {
            if (cachedSink != this.sink) {
                // The cache is invalidated
                cachedSink = this.sink;
                cache = NumericView.createReal(sink, precision == FloatPrecision.PRECISION_DOUBLE);
            }

            if (cache != null) {
                // The view may store fewer than toCopy values. The loop below writes the rest
                // through the sink, starting at destIndex.
                destIndex = unpackToView(cache, (int) toCopy, sourceBuf, readIndex);
                readIndex += precision == FloatPrecision.PRECISION_DOUBLE ? destIndex*8 : destIndex*4;
            }
        }

        for (long n = destIndex; n < toCopy; ++n) {
            // Write numbers into the output.
            if (precision == FloatPrecision.PRECISION_SINGLE) {
                sink.putFloat(Float.intBitsToFloat(sourceBuf.getInt(readIndex)));
                readIndex += 4;
            } else {
                sink.putDouble(Double.longBitsToDouble(sourceBuf.getLong(readIndex)));
                readIndex += 8;
            }
        }
        valuesWritten += toCopy;

        // Bits consumed: 12 doubles return 12 * 8 * 8 = 768.
        return (int) ((toCopy << 3) * valueByteLength);
    }

    /**
     * Decode values straight into the array behind the view.
     *
     * @return The number of values stored. Decoding doubles into a float array
     * stops at the first infinite value.
     */
    private int unpackToView(NumericView view, int valueCount, ByteBuffer sourceBuf, int sourceOffset) {
        // Values go into the view's arrays starting at the sink's current position.
        int start = (int) view.target.getPosition();
        float[] floats = view.floats;
        double[] doubles = view.doubles;
        int n = 0;
        int readIndex = sourceOffset;
        if (precision == FloatPrecision.PRECISION_SINGLE) {
            // Mode 4 stores into the float array. Otherwise single values are widened into the
            // double array.
            if (view.mode == 4) {
                while (n < valueCount) {
                    floats[start + n] = Float.intBitsToFloat(sourceBuf.getInt(readIndex));
                    n++;
                    readIndex += 4;
                }
            } else {
                while (n < valueCount) {
                    doubles[start + n] = Float.intBitsToFloat(sourceBuf.getInt(readIndex));
                    n++;
                    readIndex += 4;
                }
            }
        } else if (view.mode == 5) {
            while (n < valueCount) {
                doubles[start + n] = Double.longBitsToDouble(sourceBuf.getLong(readIndex));
                n++;
                readIndex += 8;
            }
        } else {
            for (; n < valueCount; n++, readIndex += 8) {
                double value = Double.longBitsToDouble(sourceBuf.getLong(readIndex));
                // This is true only for infinities; NaN passes the test and is stored. On break,
                // the infinite value is left for the sink loop in unpackChunk.
                if (value < -Double.MAX_VALUE || Double.MAX_VALUE < value) {
                    break;
                }
                // Finite doubles beyond float range become float infinity in this cast, and others
                // may round.
                floats[start + n] = (float) value;
            }
        }
        view.target.advance(n);
        return n;
    }
}
