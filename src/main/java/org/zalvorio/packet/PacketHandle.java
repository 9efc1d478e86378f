package org.zalvorio.packet;

import java.io.Closeable;

/**
 * Pin to a cached packet buffer.
 * <p>
 * Holds a lock on the {@link PacketCache}, as the cached packet data is used in place.
 */
public final class PacketHandle implements Closeable {

    /** Cache holding the locked packet. */
    private final PacketCache cache;

    /** Cache slot of the locked packet. */
    private final int index;

    /** Was the lock already released? */
    private boolean closed;

    /**
     * Wrap a packet locked by the cache.
     * @param cache Our packet cache.
     * @param index Cache slot of the locked packet.
     */
    PacketHandle(final PacketCache cache, final int index) {
        this.cache = cache;
        this.index = index;
    }

    /** Get the buffer containing the packet. */
    public final byte[] getBytes() {
        return cache.getBuffer(index);
    }

    @Override
    public final void close() {
        // close may be called more than once; only the first call releases the cache lock, so the
        // cache's lock count stays balanced.
        if (closed) {
            return;
        }

        // Marked closed before unlocking, so an unlock that throws is not tried again by a later
        // close.
        closed = true;

        try {
            cache.unlock();
        } catch (RuntimeException ex) {
            // Errors when unlocking are ignored
        }
    }
} // PacketHandle
