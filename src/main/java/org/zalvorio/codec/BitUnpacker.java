package org.zalvorio.codec;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Base for unpackers that stage packet bytes in a bit buffer before decoding
 * them into natural storage. Subclasses are {@link IntegerUnpacker},
 * {@link FloatUnpacker}, and {@link StringUnpacker}. Each instance remembers
 * fractional bits between chunks.
 */
abstract class BitUnpacker extends Unpacker {

    /**
     * The number of unpacked values expected.
     */
    final long count;
    /**
     * Not final. Subclasses cache an array view keyed on this exact sink and rebuild it when the
     * field holds a different object.
     */
    ValueSink sink;

    /**
     * Staging buffer for packet bytes that have not been unpacked yet.
     */
    private ByteBuffer buffer = ByteBuffer.allocateDirect(1024 + 8).order(ByteOrder.LITTLE_ENDIAN);

    /**
     * bitOffset counts bits already decoded in the first staged slot and is kept below
     * bitsPerSlot between rounds. byteCount is the number of staged bytes, at most 1024.
     */
    private int bitOffset = 0;
    private int byteCount = 0;

    /**
     * Bits per stored value. This is the bytes per value multiplied by 8, and
     * is saved for convenience.
     */
    private int bitsPerSlot;

    /**
     * Bytes per stored value. For integer and scaled integer decoders this is
     * 1, 2, 4 or 8 depending on the bit width; for string decoders it is 1;
     * for float decoders it is 8 or 4.
     */
    final int bytesPerValue;

    /**
     * The number of values that were written to the sink so far.
     */
    long valuesWritten = 0;

    /**
     * Zero-initialize the decoder.
     *
     * @param bytestreamNumber Passed to the base class.
     * @param sink Where to store the values.
     * @param bytesPerValue The number of bytes per unpacked value.
     * @param count Number of values in the chunk.
     */
    BitUnpacker(int bytestreamNumber, ValueSink sink, int bytesPerValue, long count) {
        super(bytestreamNumber);
        this.count = count;
        this.sink = sink;
        // For example, 2 bytes per value gives 16-bit slots. The buffer's 8 spare bytes past 1024
        // let an 8-byte read that starts near the end of the staged data stay inside capacity.
        this.bitsPerSlot = 8 * bytesPerValue;
        this.bytesPerValue = bytesPerValue;
    }

    @Override
    public final long getValuesDecoded() {
        return valuesWritten;
    }

    @Override
    public final int unpack(byte[] packet, int offset, int count) {
        // Each round stages up to 1024 - byteCount bytes, lets unpackChunk decode, then drops
        // fully used slots. With a null packet nothing new is staged, but bits already staged are
        // still decoded.
        int remaining = count;
        int bitsEaten;
        do {
            int toCopy;
            // Move packet data to bit buffer
            if ((toCopy = Math.min(remaining, 1024 - byteCount)) > 0 && packet != null) {
                buffer.limit(buffer.capacity());
                buffer.position(byteCount);
                buffer.put(packet, offset, toCopy);

                byteCount += toCopy;
                remaining -= toCopy;
                offset += toCopy;
            }

            // Use the provided unpackChunk function to convert from source
            // buffer to natural storage.
            int chunkFirstBit = (bitOffset / bitsPerSlot) * bitsPerSlot;
            int chunkEndBit = byteCount << 3;

            int chunkByteOffset = (bitOffset / bitsPerSlot) * bytesPerValue;
            int firstBit = bitOffset - chunkFirstBit;
            int endBit = chunkEndBit - chunkFirstBit;

            // Returned amount of stuff consumed
            bitsEaten = unpackChunk(buffer, chunkByteOffset, firstBit, endBit);

            // A decoder may never consume more bits than are staged.
            if (bitsEaten > (chunkEndBit - bitOffset)) {
                throw new E57Exception(ErrorCode.ERROR_INTERNAL,
                        "bitsEaten=" + bitsEaten
                        + " endBit=" + chunkEndBit
                        + " inBufferFirstBit=" + bitOffset);
            }
            bitOffset += bitsEaten;

            // Remove consumed bytes from the staging buffer
            int firstNaturalByte = (bitOffset / bitsPerSlot) * bytesPerValue;
            if (firstNaturalByte > byteCount) {
                throw new E57Exception(ErrorCode.ERROR_INTERNAL,
                        "firstNaturalByte=" + firstNaturalByte
                        + " inBufferEndByte=" + byteCount);
            }
            toCopy = (byteCount - firstNaturalByte);
            // compact() moves bytes firstNaturalByte up to byteCount to the front. Nothing needs
            // moving when no slot was consumed or nothing is left.
            if (toCopy > 0 && firstNaturalByte > 0) {
                buffer.limit(byteCount);
                buffer.position(firstNaturalByte);
                buffer.compact();
            }
            byteCount = toCopy;

            bitOffset %= bitsPerSlot;
        } while (remaining > 0 && bitsEaten > 0);
        // Stop when all input has been staged or unpackChunk consumed no bits.

        return count - remaining;
    }

    /**
     * Uniform function to convert between the staging buffer with arbitrary
     * packets into natural storage.
     */
    abstract int unpackChunk(ByteBuffer packedData,
            int packetStartByte, int start, int end);
}
