package org.zalvorio.packet;

import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Caches packets read from the file in RAM.
 */
public final class PacketCache {

    /** Stream the packets are read from. */
    private final PagedFile stream;

    /** Helps detect nested locks. */
    private int lockCount;

    /** Logical offset of each cached packet. */
    private final long[] offsets;

    /** Packet buffers. */
    private final byte[][] buffers;

    /** Last access tick for an entry. */
    private final int[] lastUsed;

    /** Total accesses to the cache. */
    private int useCounter;

    /**
     * Allocate a new packet cache.
     * @param compressedStream Stream the packets are read from.
     * @param capacity Unused, the cache always holds 32 packets.
     */
    public PacketCache(final PagedFile compressedStream, final int capacity) {
        this.lockCount = 0;
        this.useCounter = 0;
        this.stream = compressedStream;

        // An offset of 0 marks an empty slot. lockPacket rejects offset 0, so an empty slot never
        // matches a request.
        this.offsets = new long[32];
        this.buffers = new byte[32][];
        this.lastUsed = new int[32];

        for (int idx = 0; idx < 32; ++idx) {
            // Each buffer holds 65536 bytes, the largest length the header can give: 65535 plus
            // one.
            this.buffers[idx] = new byte[65536];
        }
    }

    /**
     * Pin the packet at the given offset into cache and lock it.
     * @returns A managed handle locking the packet.
     * @param packetLogicalOffset Seek to this offset.
     */
    public final PacketHandle lockPacket(final long packetLogicalOffset) {
        long packetLogicalOffset_ = packetLogicalOffset;

        // Only one packet may be locked at a time. A second lock could have its buffer overwritten
        // when a miss reuses that slot.
        if (lockCount > 0) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL, "lockCount=" + lockCount);
        }

        if (packetLogicalOffset_ == 0) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL, "packetLogicalOffset=" + packetLogicalOffset_);
        }

        // Find cache entry to be reused (invalid or least recently used)
        int replacePos = 0;
        // Slots start at tick 0, so unused slots are reused before used ones. The strict
        // comparison keeps the lowest index on ties.
        int leastRecentUseCounter = this.lastUsed[0];

        for (int idx = 0; idx < buffers.length; ++idx) {
            if (packetLogicalOffset_ == this.offsets[idx]) {
                this.lastUsed[idx] = ++useCounter;

                lockCount = lockCount + 1;
                return new PacketHandle(this, idx);
            }

            if (this.lastUsed[idx] < leastRecentUseCounter) {
                replacePos = idx;
                leastRecentUseCounter = this.lastUsed[idx];
            }
        }

        // Cache miss, read packet length from header
        stream.setPosition(packetLogicalOffset_);
        byte[] header = new byte[4];
        this.stream.read(header, 0, header.length);

        // Bytes 2 and 3 of the header hold the length minus one; a stored 255 means a 256-byte
        // packet.
        int packetLength = 1 + ByteReader.readUInt16(header, 2);
        if (packetLength > 65536) {
            throw new E57Exception(ErrorCode.ERROR_BAD_CV_PACKET, "packetLength=" + packetLength);
        }

        // Read to buffer and return pointer to it
        byte[] buffer = this.buffers[replacePos];

        this.offsets[replacePos] = 0; // cleared in case reading fails
        stream.setPosition(packetLogicalOffset_);
        this.stream.read(buffer, 0, packetLength);

        // The packet is validated before its offset is recorded, so a packet that fails validation
        // is never found by a later lookup.
        switch (header[0] & 0xFF) {
            case 0:
                new IndexPacket(buffer).validate(packetLength);
                break;
            case 1:
                new DataPacket(buffer).validate(packetLength);
                break;
            case 2:
                new IgnoredPacket(buffer).validate(packetLength);
                break;
            default:
                throw new E57Exception(ErrorCode.ERROR_INTERNAL, "packetType=" + (header[0] & 0xFF));
        }

        this.offsets[replacePos] = packetLogicalOffset_;
        this.lastUsed[replacePos] = ++this.useCounter;

        lockCount = lockCount + 1;
        return new PacketHandle(this, replacePos);
    }

    /**
     * Release the lock on a packet to allow caching.
     * Note: should only be called by the handle to not complicate the cache.
     */
    final void unlock() {
        // Exactly one lock must be outstanding, matching the single-lock rule in lockPacket.
        if (lockCount != 1) {
            throw new E57Exception(ErrorCode.ERROR_INTERNAL, "lockCount=" + lockCount);
        }
        lockCount = lockCount - 1;
    }

    final byte[] getBuffer(final int index) {
        return this.buffers[index];
    }
} // PacketCache
