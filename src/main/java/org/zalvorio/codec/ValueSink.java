package org.zalvorio.codec;

/**
 * Interface for storing unpacked data. Each sink receives the values of one
 * field and knows its capacity and current position.
 */
public interface ValueSink {

    /**
     * Return the number of values this sink can hold.
     *
     * @return The capacity of the sink.
     *
     * @see #getPosition()
     */
    long getCapacity();

    /**
     * Return the position of the next value to be written.
     *
     * @return The position of the next value to be written.
     *
     * @see #getCapacity()
     */
    long getPosition();

    /**
     * Copy a 32-bit float value to this value sink.
     *
     * @param value the value to send to the output.
     */
    void putFloat(float value);

    /**
     * Copy a 64-bit double value to this value sink.
     *
     * @param value the value to send to the output.
     */
    void putDouble(double value);

    /**
     * Store an integer value.
     *
     * @param value The integer value to write.
     * @see #putScaled
     */
    void putInt(long value);

    /**
     * Store a scaled integer value.
     *
     * @param value Unscaled integer value.
     * @param scale Multiply the value by the scale factor.
     * @param translation Add this value to the output value.
     *
     * @see #putInt
     */
    void putScaled(long value, double scale, double translation);

    /**
     * Copy a string out of the buffer and into the user's field.
     *
     * @param value String to store in the value sink.
     */
    void putString(String value);

    /**
     * Decoders write at most getCapacity() minus getPosition() values per call. A full sink stops
     * decoding, and staged bytes wait for a later call.
     */
    void flush();

    /**
     * Return the path name of this sink's field in the prototype.
     *
     * @return A path name.
     */
    String getPathName();

}
