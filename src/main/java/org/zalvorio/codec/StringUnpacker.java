package org.zalvorio.codec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Decode packed strings into output fields. This class reads the length
 * header of each string, collects its bytes, and passes the finished string
 * to the sink.
 * <p>
 * @see StringNode
 */
final class StringUnpacker extends BitUnpacker {

    /**
     * A flag indicating that the next item in the channel is expected to be a
     * string length.
     */
    private boolean expectingLength = true;

    /**
     * Number of bytes (1 or 8) in the length header.
     */
    private int lengthBytes = 1;

    /**
     * Place to capture string lengths.
     */
    private final byte[] lengthBuffer = new byte[8];
    /**
     * Header bytes collected so far. A header may be split across chunks, so this survives between
     * calls.
     */
    private int lengthFill = 0;

    /**
     * Number of bytes in the next string.
     */
    private long stringLength = 0;

    /**
     * Collects the bytes of the current string.
     */
    private final ByteArrayOutputStream stringBytes = new ByteArrayOutputStream();
    /**
     * One chunk never holds more than 1024 staged bytes, so a single copy always fits here.
     */
    private final byte[] chunkBuffer = new byte[1024];

    /**
     * Number of bytes read for this string so far.
     */
    private long stringRead = 0;

    StringUnpacker(int bytestreamNumber, ValueSink sink, long count) {
        // One byte per slot, so strings are always byte-aligned and start at bit 0.
        super(bytestreamNumber, sink, 1, count);
    }

    @Override
    final int unpackChunk(ByteBuffer sourceBuf, int sourceOffset, int sourceFirstBit, int sourceEndBit) {
        if (sourceFirstBit != 0) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL, "firstBit=" + sourceFirstBit);
        }

        int byteIx = 0;
        int byteCount = (sourceEndBit - sourceFirstBit) >> 3;
        // Stops when every expected string is written, the chunk is used up, or the sink is full.
        // A partial header or string waits for the next chunk.
        while (valuesWritten < count && byteIx < byteCount
                && sink.getPosition() < sink.getCapacity()) {
            if (expectingLength) {
                // Reading the length header, which is either 1 or 8 bytes long.
                while (byteIx < byteCount) {
                    /* If reading the header, add bytes to the buffer until the
                     * value is complete. There are only two valid lengths: 1 and 8.
                     */
                    if (lengthFill == 0 || lengthFill < lengthBytes) {
                        // The low bit of the first header byte selects the header size: set means
                        // 8 bytes, clear means 1. The length is the header value shifted right by
                        // one. For example, the single byte 0x0A gives 5, and an 8-byte header
                        // starting 0x0B, 0x01 gives 5 + 128 = 133.
                        if (lengthFill == 0) {
                            // Look at the low bit to see what's inside.
                            if ((sourceBuf.get(sourceOffset) & 0x01) != 0) {
                                lengthBytes = 8;
                            } else {
                                lengthBytes = 1;
                            }
                        }

                        lengthBuffer[lengthFill++] = sourceBuf.get(sourceOffset++);
                    } else {
                        break;
                    }
                    byteIx++;
                }

                // When the length is done being read, complete processing.
                if (lengthFill > 0 && lengthFill == lengthBytes) {
                    // Decode the length, dropping the low flag bit.
                    if (lengthBytes == 1) {
                        // One byte header
                        stringLength = ((long) (lengthBuffer[0] & 0x0FF) >> 1);
                    } else {
                        // Eight byte header, little endian
                        stringLength = (((long) (lengthBuffer[0] & 0x0FF) >> 1))
                                + ((long) (lengthBuffer[1] & 0x0FF) << 7)
                                + ((long) (lengthBuffer[2] & 0x0FF) << 15)
                                + ((long) (lengthBuffer[3] & 0x0FF) << 23)
                                + ((long) (lengthBuffer[4] & 0x0FF) << 31)
                                + ((long) (lengthBuffer[5] & 0x0FF) << 39)
                                + ((long) (lengthBuffer[6] & 0x0FF) << 47)
                                + ((long) (lengthBuffer[7] & 0x0FF) << 55);

                    }

                    // Keeps the length within int range, so numBytesToCopy and the byte collector
                    // never overflow.
                    if (stringLength > ((long) Integer.MAX_VALUE - 8)) {
                        // Just a safety catch for crazy inputs.
                        throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "stringLength=" + stringLength + " maximum=" + ((long) Integer.MAX_VALUE - 8));
                    }

                    expectingLength = false;

                    // Header state is cleared so the header of the next string starts fresh.
                    lengthBytes = 1;
                    Arrays.fill(lengthBuffer, (byte) 0); // initialize to all zeros
                    lengthFill = 0;

                    // Begin reading the string next.
                    stringBytes.reset();
                    stringRead = 0;
                }
            }

            // Runs in the same pass once a header completes. A zero-length string is emitted here
            // without consuming a byte.
            if (!expectingLength) {
                // Copy as much of the rest of the string as this chunk holds.
                long remainingString = stringLength - stringRead;

                int numBytesAvail = byteCount - byteIx;
                int numBytesToCopy = remainingString < numBytesAvail
                        ? (int) remainingString
                        : numBytesAvail;

                // The limit is narrowed so the relative get reads exactly these bytes, then
                // restored to capacity for the staging code.
                sourceBuf.limit(sourceOffset + numBytesToCopy).position(sourceOffset);
                int got = numBytesToCopy;
                sourceBuf.get(chunkBuffer, 0, numBytesToCopy);
                sourceBuf.limit(sourceBuf.capacity());
                stringBytes.write(chunkBuffer, 0, numBytesToCopy);

                sourceOffset += got;
                byteIx += got;
                stringRead += got;

                // Bytes are decoded as UTF-8; malformed sequences are replaced rather than
                // rejected.
                if (stringRead == stringLength) {
                    // Generate string
                    sink.putString(new String(stringBytes.toByteArray(), StandardCharsets.UTF_8));
                    valuesWritten += 1;

                    // Reset conditions to find a header next
                    expectingLength = true;
                    lengthBytes = 1;
                    Arrays.fill(lengthBuffer, (byte) 0);
                    lengthFill = 0;

                    stringLength = 0;
                    stringBytes.reset();
                    stringRead = 0;
                }
            }
        }

        // Return the number of bits consumed
        return byteIx << 3;
    }
}
