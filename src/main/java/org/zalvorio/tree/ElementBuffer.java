/*
 * Receives a stream of decoded values for one element path and writes them one by one into a
 * caller-supplied primitive array, placing the n-th value at array index n times stride. The
 * constructors check that the document is open, that the path parses, that the array type matches
 * the memory representation and that the array is long enough for capacity values at that stride.
 * Each put method range-checks its value against the representation, writes it at the current
 * position and then advances. flush rewinds the position to zero for the next batch.
 * Integer-to-float and float-to-integer stores are refused unless conversion was requested, and
 * putScaled applies scale and offset only when scaled storage was requested.
 */
package org.zalvorio.tree;

import java.lang.reflect.Array;

import org.zalvorio.codec.ValueSink;
import org.zalvorio.util.E57Exception;
import org.zalvorio.util.ErrorCode;

/**
 * Buffer receiving the values of one path, stored into a typed array with a stride.
 */
public final class ElementBuffer implements ValueSink {
	private final String pathName;
	private final MemoryRepresentation memoryRepresentation;
	/**
	 * The caller's array itself, written in place; its runtime class must be one of the primitive
	 * array types the constructor pairs with the representation.
	 */
	private final Object buffer;
	/**
	 * Maximum number of values taken before a flush; every put throws ERROR_INTERNAL once
	 * nextIndex reaches it.
	 */
	private final long capacity;
	private final boolean doConversion;
	private final boolean scaledStore;
	/**
	 * Distance in array elements between consecutive values, never below 1 because a requested 0
	 * is stored as 1.
	 */
	private final long stride;
	/**
	 * Count of values written since construction or the last flush, not an array index; the array
	 * index is nextIndex * stride.
	 */
	private long nextIndex = 0;

	/**
	 * The byte, short and int forms take the representation from the caller, so the same array
	 * type can hold either the signed or the unsigned kind of that width.
	 */
	public ElementBuffer(E57Document document, String pathName, byte[] buffer, MemoryRepresentation memoryRepresentation, long capacity, boolean doConversion,
			boolean scaledStore, long stride) {
		this(document, pathName, (Object) buffer, memoryRepresentation, capacity, doConversion, scaledStore, stride);
	}

	public ElementBuffer(E57Document document, String pathName, short[] buffer, MemoryRepresentation memoryRepresentation, long capacity, boolean doConversion,
			boolean scaledStore, long stride) {
		this(document, pathName, (Object) buffer, memoryRepresentation, capacity, doConversion, scaledStore, stride);
	}

	public ElementBuffer(E57Document document, String pathName, int[] buffer, MemoryRepresentation memoryRepresentation, long capacity, boolean doConversion,
			boolean scaledStore, long stride) {
		this(document, pathName, (Object) buffer, memoryRepresentation, capacity, doConversion, scaledStore, stride);
	}

	/**
	 * Float and double arrays admit only one representation each, so it is fixed here.
	 */
	public ElementBuffer(E57Document document, String pathName, float[] buffer, long capacity, boolean doConversion, boolean scaledStore, long stride) {
		this(document, pathName, buffer, MemoryRepresentation.REAL32, capacity, doConversion, scaledStore, stride);
	}

	public ElementBuffer(E57Document document, String pathName, double[] buffer, long capacity, boolean doConversion, boolean scaledStore, long stride) {
		this(document, pathName, buffer, MemoryRepresentation.REAL64, capacity, doConversion, scaledStore, stride);
	}

	/**
	 * Called by other typed constructor.
	 */
	private ElementBuffer(E57Document document, String pathName, Object buffer, MemoryRepresentation memoryRepresentation, long capacity,
			boolean proposedDoConversion, boolean proposedScaledStore, long stride) {

		// Checks run in this order, so a closed document is reported before any problem with the
		// arguments.
		if (!document.isOpen()) {
			throw new E57Exception(ErrorCode.ERROR_IMAGE_FILE_NOT_OPEN, "fileName=" + document.getFileName());
		}

		// Parse the path to check that it is well formed.
		document.parsePath(pathName);

		if (buffer == null) {
			throw new E57Exception(ErrorCode.ERROR_BAD_BUFFER, "pathName=" + pathName);
		}

		// Each array type is paired with the representations of its width, e.g. byte[] passes with
		// INT8 or UINT8; any other array class leaves the flag false and is rejected below.
		boolean bufferIsCorrectType = false;
		if (buffer instanceof byte[]) {
			bufferIsCorrectType = memoryRepresentation == MemoryRepresentation.INT8 || memoryRepresentation == MemoryRepresentation.UINT8;
		} else if (buffer instanceof short[]) {
			bufferIsCorrectType = memoryRepresentation == MemoryRepresentation.INT16 || memoryRepresentation == MemoryRepresentation.UINT16;
		} else if (buffer instanceof int[]) {
			bufferIsCorrectType = memoryRepresentation == MemoryRepresentation.INT32 || memoryRepresentation == MemoryRepresentation.UINT32;
		} else if (buffer instanceof long[]) {
			bufferIsCorrectType = memoryRepresentation == MemoryRepresentation.INT64;
		} else if (buffer instanceof boolean[]) {
			bufferIsCorrectType = memoryRepresentation == MemoryRepresentation.BOOL;
		} else if (buffer instanceof float[]) {
			bufferIsCorrectType = memoryRepresentation == MemoryRepresentation.REAL32;
		} else if (buffer instanceof double[]) {
			bufferIsCorrectType = memoryRepresentation == MemoryRepresentation.REAL64;
		}
		if (!bufferIsCorrectType) {
			throw new E57Exception(ErrorCode.ERROR_BAD_API_ARGUMENT, "pathName=" + pathName + " memoryRepresentation=" + memoryRepresentation);
		}

		if (stride < 0) {
			throw new E57Exception(ErrorCode.ERROR_BAD_BUFFER, "pathName=" + pathName);
		}

		// A stride of 0 means packed and is treated as 1, both in the size check and in the stored
		// field.
		long zstride = (stride == 0) ? 1 : stride;
		int arrayLength = Array.getLength(buffer);

		// The last value lands at index (capacity - 1) * stride, which must not pass arrayLength -
		// 1. Example: arrayLength 10 and stride 3 give (10 - 1) / 3 = 3, so capacity up to 4 fits
		// (indexes 0, 3, 6, 9) and 5 is rejected. Capacity 0 is accepted for any array, even an
		// empty one.
		if (capacity < 0 || (capacity > 0 && (arrayLength == 0 || capacity - 1 > (arrayLength - 1) / zstride))) {
			throw new E57Exception(ErrorCode.ERROR_BAD_BUFFER, "pathName=" + pathName + " capacity=" + capacity + " stride=" + zstride + " arrayLength="
					+ arrayLength);
		}

		this.pathName = pathName;
		this.memoryRepresentation = memoryRepresentation;
		this.buffer = buffer;
		this.capacity = capacity;
		this.doConversion = proposedDoConversion;
		this.scaledStore = proposedScaledStore;
		this.stride = (stride == 0) ? 1 : stride;
	}

	@Override
	public final String getPathName() {
		return pathName;
	}

	public final MemoryRepresentation getMemoryRepresentation() {
		return memoryRepresentation;
	}

	@Override
	public final long getCapacity() {
		return capacity;
	}

	public final boolean isDoConversion() {
		return doConversion;
	}

	public final boolean isScaledStore() {
		return scaledStore;
	}

	@Override
	public final long getPosition() {
		return nextIndex;
	}

	/**
	 * Exposes the array only when values are packed; with a larger stride it returns null.
	 */
	public final Object getArray() {
		return (stride == 1) ? buffer : null;
	}

	/**
	 * Advances the write position by count values.
	 */
	public final void advance(int count) {
		// Skips count slots without writing them; count may be at most the room left, so nextIndex
		// never passes capacity.
		if (count < 0 || count > capacity - nextIndex) {
			throw new E57Exception(ErrorCode.ERROR_INTERNAL, "pathName=" + pathName + " count=" + count + " nextIndex=" + nextIndex + " capacity=" + capacity);
		}
		nextIndex += count;
	}

	@Override
	public final void flush() {
		// Rewinds to slot 0 so the next batch overwrites the array from the start; the array
		// contents are not cleared.
		nextIndex = 0;
	}

	@Override
	public final void putInt(long rawValue) {
		if (nextIndex >= capacity) {
			throw new E57Exception(ErrorCode.ERROR_INTERNAL, "pathName=" + pathName);
		}

		// The cast to int stays in range because nextIndex < capacity and the constructor proved
		// (capacity - 1) * stride is at most arrayLength - 1.
		int nextWritePos = (int) (nextIndex * stride);

		switch (memoryRepresentation) {
		case INT8:
			if (rawValue < Byte.MIN_VALUE || rawValue > Byte.MAX_VALUE) {
				throw newValueError(rawValue);
			}
			((byte[]) buffer)[nextWritePos] = (byte) rawValue;
			break;
		case UINT8:
			// Unsigned bytes accept 0 to 255 (127 - (-128)); the cast keeps the low eight bits, so
			// 200 is stored as the byte -56 and a reader must mask to recover it.
			if (rawValue < 0 || rawValue > (Byte.MAX_VALUE - Byte.MIN_VALUE)) {
				throw newValueError(rawValue);
			}
			((byte[]) buffer)[nextWritePos] = (byte) rawValue;
			break;
		case INT16:
			if (rawValue < Short.MIN_VALUE || rawValue > Short.MAX_VALUE) {
				throw newValueError(rawValue);
			}
			((short[]) buffer)[nextWritePos] = (short) rawValue;
			break;
		case UINT16:
			// Unsigned shorts accept 0 to 65535; values above 32767 are kept as the same sixteen
			// bits with the sign bit set.
			if (rawValue < 0 || rawValue > (Short.MAX_VALUE - Short.MIN_VALUE)) {
				throw newValueError(rawValue);
			}
			((short[]) buffer)[nextWritePos] = (short) rawValue;
			break;
		case INT32:
			if (rawValue < Integer.MIN_VALUE || rawValue > Integer.MAX_VALUE) {
				throw newValueError(rawValue);
			}
			((int[]) buffer)[nextWritePos] = (int) rawValue;
			break;
		case UINT32:
			// The long cast keeps the bound at 4294967295 instead of overflowing int arithmetic;
			// values above Integer.MAX_VALUE are stored with their sign bit set.
			if (rawValue < 0 || rawValue > (Integer.MAX_VALUE - (long) Integer.MIN_VALUE)) {
				throw newValueError(rawValue);
			}
			((int[]) buffer)[nextWritePos] = (int) rawValue;
			break;
		case INT64:
			((long[]) buffer)[nextWritePos] = rawValue;
			break;
		// Any nonzero raw value stores true.
		case BOOL:
			((boolean[]) buffer)[nextWritePos] = rawValue != 0;
			break;
		// An integer goes into a float array only when conversion was requested; widening a large
		// long to float can lose low-order bits.
		case REAL32:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			((float[]) buffer)[nextWritePos] = rawValue;
			break;
		case REAL64:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			((double[]) buffer)[nextWritePos] = rawValue;
			break;
		// String paths cannot take numbers, whatever the conversion flag.
		case USTRING:
			throw new E57Exception(ErrorCode.ERROR_EXPECTING_NUMERIC, "pathName=" + pathName);
		}

		// The position advances only after a successful store, so a thrown range error leaves
		// nextIndex on the same slot.
		++nextIndex;
	}

	@Override
	public final void putScaled(long rawValue, double scale, double offset) {
		// Without scaled storage the raw integer is stored unchanged, with all the checks of
		// putInt.
		if (!scaledStore) {
			putInt(rawValue);
			return;
		}

		if (nextIndex >= capacity) {
			throw new E57Exception(ErrorCode.ERROR_INTERNAL, "pathName=" + pathName);
		}

		int nextWritePos = (int) (nextIndex * stride);

		// Apply scale and offset; integer representations are rounded to the nearest integer.
		double scaledValue;
		if (memoryRepresentation == MemoryRepresentation.REAL32 || memoryRepresentation == MemoryRepresentation.REAL64) {
			scaledValue = (rawValue * scale) + offset;
		} else {
			// Rounds half up: raw 7, scale 0.5, offset 0 gives floor(3.5 + 0.5) = 4, and raw -7
			// gives floor(-3.5 + 0.5) = -3.
			scaledValue = Math.floor((rawValue * scale) + offset + 0.5);
		}

		switch (memoryRepresentation) {
		case INT8:
			// Range checks run on the rounded double before the cast, so an out-of-range result
			// throws ERROR_SCALED_VALUE_NOT_REPRESENTABLE rather than wrapping.
			if (scaledValue < Byte.MIN_VALUE || scaledValue > Byte.MAX_VALUE) {
				throw newScaledValueError(scaledValue);
			}
			((byte[]) buffer)[nextWritePos] = (byte) scaledValue;
			break;
		case UINT8:
			if (scaledValue < 0 || scaledValue > (Byte.MAX_VALUE - Byte.MIN_VALUE)) {
				throw newScaledValueError(scaledValue);
			}
			((byte[]) buffer)[nextWritePos] = (byte) scaledValue;
			break;
		case INT16:
			if (scaledValue < Short.MIN_VALUE || scaledValue > Short.MAX_VALUE) {
				throw newScaledValueError(scaledValue);
			}
			((short[]) buffer)[nextWritePos] = (short) scaledValue;
			break;
		case UINT16:
			if (scaledValue < 0 || scaledValue > (Short.MAX_VALUE - Short.MIN_VALUE)) {
				throw newScaledValueError(scaledValue);
			}
			((short[]) buffer)[nextWritePos] = (short) scaledValue;
			break;
		case INT32:
			if (scaledValue < Integer.MIN_VALUE || scaledValue > Integer.MAX_VALUE) {
				throw newScaledValueError(scaledValue);
			}
			((int[]) buffer)[nextWritePos] = (int) scaledValue;
			break;
		case UINT32:
			if (scaledValue < 0 || scaledValue > (Integer.MAX_VALUE - (long) Integer.MIN_VALUE)) {
				throw newScaledValueError(scaledValue);
			}
			((int[]) buffer)[nextWritePos] = (int) (long) scaledValue;
			break;
		case INT64:
			((long[]) buffer)[nextWritePos] = (long) scaledValue;
			break;
		case BOOL:
			((boolean[]) buffer)[nextWritePos] = scaledValue != 0;
			break;
		case REAL32:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			// A double beyond plus or minus Float.MAX_VALUE would become infinity when cast to
			// float, so it is rejected here.
			if (scaledValue < -Float.MAX_VALUE || scaledValue > Float.MAX_VALUE) {
				throw newScaledValueError(scaledValue);
			}
			((float[]) buffer)[nextWritePos] = (float) scaledValue;
			break;
		case REAL64:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			((double[]) buffer)[nextWritePos] = scaledValue;
			break;
		case USTRING:
			throw new E57Exception(ErrorCode.ERROR_EXPECTING_NUMERIC, "pathName=" + pathName);
		}

		++nextIndex;
	}

	@Override
	public final void putFloat(float value) {
		// A float always fits a float array, so passing false skips the REAL32 range check.
		setDoubleChecked(value, false);
	}

	@Override
	public final void putDouble(double value) {
		setDoubleChecked(value, true);
	}

	/**
	 * Every integer or boolean target needs doConversion, and the casts truncate toward zero, so
	 * 2.7 stored as INT8 becomes 2; the bounds are checked before truncation, so 127.5 is rejected
	 * for INT8.
	 */
	private void setDoubleChecked(double value, boolean doubleIsOkay) {
		if (nextIndex >= capacity) {
			throw new E57Exception(ErrorCode.ERROR_INTERNAL, "pathName=" + pathName);
		}

		int nextWritePos = (int) (nextIndex * stride);

		switch (memoryRepresentation) {
		case INT8:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			if (value < Byte.MIN_VALUE || value > Byte.MAX_VALUE) {
				throw newValueError(value);
			}
			((byte[]) buffer)[nextWritePos] = (byte) value;
			break;
		case UINT8:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			if (value < 0 || value > (Byte.MAX_VALUE - Byte.MIN_VALUE)) {
				throw newValueError(value);
			}
			((byte[]) buffer)[nextWritePos] = (byte) value;
			break;
		case INT16:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
				throw newValueError(value);
			}
			((short[]) buffer)[nextWritePos] = (short) value;
			break;
		case UINT16:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			if (value < 0 || value > (Short.MAX_VALUE - Short.MIN_VALUE)) {
				throw newValueError(value);
			}
			((short[]) buffer)[nextWritePos] = (short) value;
			break;
		case INT32:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
				throw newValueError(value);
			}
			((int[]) buffer)[nextWritePos] = (int) value;
			break;
		case UINT32:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			if (value < 0 || value > (Integer.MAX_VALUE - (long) Integer.MIN_VALUE)) {
				throw newValueError(value);
			}
			((int[]) buffer)[nextWritePos] = (int) (long) value;
			break;
		case INT64:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			if (value < Long.MIN_VALUE || value > Long.MAX_VALUE) {
				throw newValueError(value);
			}
			((long[]) buffer)[nextWritePos] = (long) value;
			break;
		case BOOL:
			if (!doConversion) {
				throw new E57Exception(ErrorCode.ERROR_CONVERSION_REQUIRED, "pathName=" + pathName);
			}
			((boolean[]) buffer)[nextWritePos] = value != 0;
			break;
		case REAL32:
			// Only double input is range-checked, so a finite double too large for float throws
			// instead of turning into infinity.
			if (doubleIsOkay && (value < -Float.MAX_VALUE || value > Float.MAX_VALUE)) {
				throw newValueError(value);
			}
			((float[]) buffer)[nextWritePos] = (float) value;
			break;
		case REAL64:
			((double[]) buffer)[nextWritePos] = value;
			break;
		case USTRING:
			throw new E57Exception(ErrorCode.ERROR_EXPECTING_NUMERIC, "pathName=" + pathName);
		}

		++nextIndex;
	}

	@Override
	public final void putString(String value) {
		// The representation is checked before the capacity, so a numeric buffer reports
		// ERROR_EXPECTING_U_STRING even when it is full.
		if (memoryRepresentation != MemoryRepresentation.USTRING) {
			throw new E57Exception(ErrorCode.ERROR_EXPECTING_U_STRING, "pathName=" + pathName);
		}

		if (nextIndex >= capacity) {
			throw new E57Exception(ErrorCode.ERROR_INTERNAL, "pathName=" + pathName);
		}

		((String[]) buffer)[(int) nextIndex] = value;
		++nextIndex;
	}

	private E57Exception newValueError(double value) {
		return new E57Exception(ErrorCode.ERROR_VALUE_NOT_REPRESENTABLE, "pathName=" + pathName + " value=" + value);
	}

	/**
	 * Same error code as the double overload, but the message keeps the exact integer, which a
	 * double could round.
	 */
	private E57Exception newValueError(long rawValue) {
		return new E57Exception(ErrorCode.ERROR_VALUE_NOT_REPRESENTABLE, "pathName=" + pathName + " value=" + rawValue);
	}

	private E57Exception newScaledValueError(double scaledValue) {
		return new E57Exception(ErrorCode.ERROR_SCALED_VALUE_NOT_REPRESENTABLE, "pathName=" + pathName + " scaledValue=" + scaledValue);
	}

	/**
	 * Requires newBuffer to match this one in path, representation, capacity, conversion flag and
	 * stride, checked in that order; the first mismatch throws ERROR_BUFFERS_NOT_COMPATIBLE naming
	 * both values. Strides are compared after 0 has become 1, so buffers built with 0 and 1 match.
	 */
	public final void checkCompatible(ElementBuffer newBuffer) {
		if (!pathName.equals(newBuffer.pathName)) {
			throw new E57Exception(ErrorCode.ERROR_BUFFERS_NOT_COMPATIBLE, "pathName=" + pathName + " newPathName=" + newBuffer.pathName);
		}
		if (memoryRepresentation != newBuffer.memoryRepresentation) {
			throw new E57Exception(ErrorCode.ERROR_BUFFERS_NOT_COMPATIBLE, "memoryRepresentation=" + memoryRepresentation + " newMemoryType=" + newBuffer.memoryRepresentation);
		}
		if (capacity != newBuffer.capacity) {
			throw new E57Exception(ErrorCode.ERROR_BUFFERS_NOT_COMPATIBLE, "capacity=" + capacity + " newCapacity=" + newBuffer.capacity);
		}
		if (doConversion != newBuffer.doConversion) {
			throw new E57Exception(ErrorCode.ERROR_BUFFERS_NOT_COMPATIBLE, "doConversion=" + doConversion + " newDoConversion=" + newBuffer.doConversion);
		}
		if (stride != newBuffer.stride) {
			throw new E57Exception(ErrorCode.ERROR_BUFFERS_NOT_COMPATIBLE, "stride=" + stride + " newStride=" + newBuffer.stride);
		}
	}
}
