package org.zalvorio.codec;

import java.util.Arrays;

/**
 * Unpacker for a field whose minimum equals its maximum, so every record
 * holds the same value and no packet data is read. The constant is written
 * to the sink once per record.
 */
final class ConstantUnpacker extends Unpacker {

    /**
     * The total number of values this sink should write.
     */
    private final long totalCount;

    /**
     * Where the data ends up.
     */
    private ValueSink sink;

    /**
     * Is this item a scaled integer (true) or unscaled integer (false).
     */
    private final boolean scaled;

    /**
     * The base value to write to the output. Only an integer value may be
     * stored here. Its interpretation depends on the scaled flag.
     */
    private final long base;

    /**
     * Multiply the base value by this amount to get the final output. Only make
     * sense if scaled is true.
     */
    private final double scale;

    /**
     * Add this amount to the scaled value to get the final output for integers.
     * Only makes sense is scaled is true.
     */
    private final double translation;

    /**
     * Number of values written so far.
     */
    private long valuesWritten = 0;

    /**
     * Array view for cachedSink, rebuilt when the sink field holds a different object. When it is
     * null, values go through the sink's put methods.
     */
    private ValueSink cachedSink;
    private NumericView cache;

    /**
     * Instantiate a buffer with a stable constant value.
     *
     * @param scaled True for scaled integers, false for integers.
     * @param bytestreamNumber Passed to the parent class.
     * @param sink Where the data goes.
     * @param value The constant integer value.
     * @param scale Multiply the integer value by this number to get the scaled
     * output value.
     * @param translation Add this amount to the result, after multiplying by
     * scale.
     * @param count Number of values expected for the decoded stream.
     */
    ConstantUnpacker(boolean scaled, int bytestreamNumber, ValueSink sink,
            long value, double scale, double translation, long count) {
        // bytestreamNumber goes to the base class only; this class never reads packet bits.
        super(bytestreamNumber);

        this.totalCount = count;
        this.sink = sink;

        this.scaled = scaled;
        this.base = value;
        this.scale = scale;
        this.translation = translation;
    }

    @Override
    public final long getValuesDecoded() {
        return valuesWritten;
    }


    /**
     * The packet is ignored. The return value counts values written, not bytes. It is 0 once the
     * sink is full or all totalCount values are written.
     */
    @Override
    public final int unpack(byte[] packet, int offset, int count) {
        /* How many items?

         Limit the writes to the room left in the sink and to the values
         still expected. The packet data is not read. */
        long toFill = sink.getCapacity() - sink.getPosition();

        if (toFill > (totalCount - valuesWritten)) {
            toFill = totalCount - valuesWritten;
        }

        if (toFill > 0) {
            if (cachedSink != this.sink) {
                // The cache is invalidated
                cachedSink = this.sink;
                // The mask is 0 because no bits are read. base is passed in place of a minimum.
                cache = NumericView.create(sink, base, 0, scaled, scale, translation);
            }

            if (cache != null) {
                // The array path fills the whole run at once instead of making toFill sink calls.
                fill(cache, (int) toFill, base, scale, translation);
                valuesWritten += toFill;
                return (int) toFill;
            }
        }

        // Fill each output value from the unpacked value
        for (long ix = 0; ix < toFill; ix++) {
            if (this.scaled) {
                this.sink.putScaled(base, this.scale, this.translation);
            } else {
                this.sink.putInt(base);
            }
        }

        valuesWritten += toFill;
        return (int) toFill;
    }

    /**
     * Fill the next values of the view's array with the constant.
     */
    private static void fill(NumericView view, int valueCount, long value, double scale, double translation) {
        // Fills indices from the sink's position up to position + valueCount, then advances the
        // target by the same amount. Any mode other than 0 to 7 throws.
        int from = (int) view.target.getPosition();
        int to = from + valueCount;
        switch (view.mode) {
            case 0:
                Arrays.fill(view.bytes, from, to, (byte) value);
                break;
            case 1:
                Arrays.fill(view.shorts, from, to, (short) value);
                break;
            case 2:
                Arrays.fill(view.ints, from, to, (int) value);
                break;
            case 3:
                Arrays.fill(view.longs, from, to, value);
                break;
            case 4:
                // A long widened to float may round above 2^24.
                Arrays.fill(view.floats, from, to, value);
                break;
            case 5:
                Arrays.fill(view.doubles, from, to, value);
                break;
            case 6:
                // The scaled value is computed once and copied into every slot.
                Arrays.fill(view.floats, from, to, (float) (value * scale + translation));
                break;
            case 7:
                Arrays.fill(view.doubles, from, to, value * scale + translation);
                break;
            default:
                throw new IllegalStateException("mode=" + view.mode);
        }
        view.target.advance(valueCount);
    }
}
