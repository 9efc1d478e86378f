package org.zalvorio.codec;

import java.nio.ByteBuffer;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Decode packed bytes into integer or scaled integer values.
 * <p>
 * @see IntegerNode
 * @see ScaledIntegerNode
 */
final class IntegerUnpacker extends BitUnpacker {

    private final boolean scaled;

    private final long minimum;
    private final double scale, translation;

    /**
     * Slot size in bits, 8, 16, 32 or 64, the same as bitsPerSlot in the base class.
     */
    private final int bitsPerSlot;
    private final int bitWidth;

    private final long mask;

    private ValueSink cachedSink;
    private NumericView cache;

    /**
     * Instantiate an integer decoder for an integer or scaled integer value.
     *
     * @param scaled True if this is a scaled integer value (with scale and
     * offset information), false if it's just an integer.
     * @param bytestreamNumber Passed to the base class.
     * @param sink Where the decoded data goes.
     * @param minimum Minimum encoded value; added to each unpacked value.
     * @param scale Multiply packed input data by this to convert to doubles in
     * the output. Used for scaled integers only.
     * @param translation Add this amount to scaled values in the output. Used
     * for scaled integers only.
     * @param bitWidth Number of bits to read from the input to form a value.
     * @param count Number of values to decode from the packed input.
     */
    IntegerUnpacker(boolean scaled, int bytestreamNumber, ValueSink sink,
            long minimum, double scale, double translation,
            int bitWidth, long count) {
        // The bit width rounded up to a slot size. For example, 9 bits use 2-byte slots and 33
        // bits use 8-byte slots.
        super(bytestreamNumber, sink,
                bitWidth <= 8 ? 1 : (bitWidth <= 16 ? 2 : (bitWidth <= 32 ? 4 : 8)),
                count);
        this.scaled = scaled;

        this.minimum = minimum;
        this.scale = scale;
        this.translation = translation;
        this.bitWidth = bitWidth;
        this.bitsPerSlot = 8 * bytesPerValue;

        // 64 is handled separately because Java masks shift counts to 6 bits, so 1L << 64 is 1 and
        // would give a zero mask. A width of 9 gives 0x1FF.
        mask = bitWidth == 64 ? 0xFFFFFFFFFFFFFFFFL : (1L << bitWidth) - 1L;
    }

    @Override
    final int unpackChunk(ByteBuffer sourceBuf, int sourceOffset, int sourceFirstBit, int sourceEndBit) {
        // Decoding must resume inside the first slot of the chunk.
        if (sourceFirstBit >= bitsPerSlot) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL, "firstBit=" + sourceFirstBit);
        }

        // Only whole values within the staged bits are taken. For example, 100 bits at width 9
        // give 11 values and leave 1 bit staged.
        long toCopy = Math.min(
                sink.getCapacity() - sink.getPosition(),
                (sourceEndBit - sourceFirstBit) / bitWidth);

        if (toCopy > count - valuesWritten) {
            // Don't write more than the values still expected
            toCopy = count - valuesWritten;
        }

        if (toCopy > 0) {
            if (cachedSink != this.sink) {
                cachedSink = this.sink;
                cache = NumericView.create(sink, minimum, mask, scaled, scale, translation);
            }

            if (cache != null) {
                unpackToView(cache, (int) toCopy, sourceBuf, sourceFirstBit, sourceOffset);
                valuesWritten += toCopy;
                // Returns bits consumed, the same as the slow path below.
                return (int) (toCopy * bitWidth);
            }
        }

        int slot = 0;

        // Bit position inside the current slot; it moves to the next slot once it reaches
        // bitsPerSlot.
        int bitOffset = sourceFirstBit;

        for (long n = 0; n < toCopy; ++n) {
            // Values are packed back to back into little-endian slots of
            // bitsPerSlot bits. A value may start in the middle of a slot and
            // run over into the next one.
            int bitsLeftInSlot = bitsPerSlot - bitOffset;

            long storage = readBytes(sourceBuf, sourceOffset + slot * bytesPerValue);

            /* Unpacked value */
            long unscaledValue;

            if (bitOffset == 0) {
                // The bits start at the first bit of the slot. They will end in the
                // low bits, but may run over some number of higher bits. Mask those
                // off.
                unscaledValue = storage & mask;
            } else if (bitWidth <= bitsLeftInSlot) {
                // All the bits wanted in this storage continuum. Shift down and mask.
                unscaledValue = (storage >>> bitOffset) & mask;
            } else {
                // bitWidth > bitsLeftInSlot; bits are in the first and second storage. Read
                // and compose from both byte buffers.
                long storage2 = readBytes(sourceBuf, sourceOffset + (slot + 1) * bytesPerValue);

                // For example, with 16-bit slots, offset 12 and width 9, bitsLeftInSlot is 4. The low
                // 4 bits come from storage >>> 12 and the upper 5 bits from storage2 << 4.
                unscaledValue = ((storage >>> bitOffset) | (storage2 << bitsLeftInSlot)) & mask;
            }

            // Packed values are offsets from minimum. Adding it back wraps on long overflow.
            long iv = minimum + unscaledValue;

            if (scaled) {
                sink.putScaled(iv, scale, translation);
            } else {
                sink.putInt(iv);
            }

            // The starting bit for the next number
            bitOffset += bitWidth;
            if (bitOffset >= bitsPerSlot) {
                bitOffset -= bitsPerSlot;
                slot++;
            }
        }

        valuesWritten += toCopy;
        return (int) (toCopy * bitWidth);
    }

    /**
     * Decode values straight into the array behind the view.
     */
    private void unpackToView(NumericView view, int valueCount, ByteBuffer sourceBuf,
            int sourceFirstBit, int sourceOffset) {
        int mode = view.mode;
        int start = (int) view.target.getPosition();
        // With at most 7 bits of offset into a byte, 7 + 57 = 64 bits always fit one little-endian
        // long read.
        if (bitWidth <= 57) {
            // A value of up to 57 bits always fits in one 64-bit read that
            // starts at the byte holding its first bit.
            long bitIndex = ((long) sourceOffset << 3) + sourceFirstBit;
            for (int n = 0; n < valueCount; n++) {
                // For example, bitIndex 21 reads the long at byte 2 and shifts right by 5. The
                // read can extend up to 7 bytes past the staged data, into the buffer's spare
                // bytes.
                long value = minimum + (sourceBuf.getLong((int) (bitIndex >>> 3)) >>> (int) (bitIndex & 7L) & mask);
                store(view, mode, start + n, value);
                bitIndex += bitWidth;
            }
            view.target.advance(valueCount);
        } else {
            int slot = 0;
            int bitOffset = sourceFirstBit;
            for (int n = 0; n < valueCount; n++) {
                long storage = readBytes(sourceBuf, sourceOffset + slot * bytesPerValue);
                long rawValue;
                if (bitOffset == 0) {
                    rawValue = storage;
                } else if (bitOffset + bitWidth <= bitsPerSlot) {
                    rawValue = storage >>> bitOffset;
                } else {
                    long storage2 = readBytes(sourceBuf, sourceOffset + (slot + 1) * bytesPerValue);
                    // bitOffset is above 0 in this branch, so the left shift stays below 64.
                    rawValue = storage2 << bitsPerSlot - bitOffset | storage >>> bitOffset;
                }
                store(view, mode, start + n, minimum + (rawValue & mask));
                if ((bitOffset += bitWidth) >= bitsPerSlot) {
                    bitOffset -= bitsPerSlot;
                    slot++;
                }
            }
            view.target.advance(valueCount);
        }
    }

    /**
     * Store one value into the view's array selected by its mode.
     */
    private void store(NumericView view, int mode, int index, long value) {
        // Modes 0 to 5 cast into byte, short, int, long, float and double arrays, keeping the low
        // bits on narrowing. Modes 6 and 7 apply scale and translation.
        switch (mode) {
            case 0:
                view.bytes[index] = (byte) value;
                break;
            case 1:
                view.shorts[index] = (short) value;
                break;
            case 2:
                view.ints[index] = (int) value;
                break;
            case 3:
                view.longs[index] = value;
                break;
            case 4:
                // Longs above 2^24 in magnitude can lose precision in a float.
                view.floats[index] = value;
                break;
            case 5:
                view.doubles[index] = value;
                break;
            case 6:
                view.floats[index] = (float) (value * scale + translation);
                break;
            default:
                view.doubles[index] = value * scale + translation;
                break;
        }
    }

    /**
     * Read one slot of bitsPerSlot bits from a packet, zero-extended to a
     * long.
     *
     * @param packetBytes Bytes to read from.
     * @param byteOffset The first byte to read.
     * @return A native format long.
     */
    private long readBytes(ByteBuffer packetBytes, int byteOffset) {
        // The masks zero-extend narrow slots, so a set top bit is not read as a sign. 8-byte slots
        // need no mask.
        switch (bitsPerSlot) {
            case 8:
                return (packetBytes.get(byteOffset) & 0x0FFL);
            case 16:
                return (packetBytes.getShort(byteOffset) & 0x0FFFFL);
            case 32:
                return (packetBytes.getInt(byteOffset) & 0x0FFFFFFFFL);
            default:
                return (packetBytes.getLong(byteOffset));
        }
    }
}
