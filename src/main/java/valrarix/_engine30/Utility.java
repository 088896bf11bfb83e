/*
 * Static helpers for GL data. Every buffer sits on a direct ByteBuffer in the platform's byte
 * order and is sized by element width through typed views. floatToHalf packs a float into 16 bits
 * by moving its sign, rebiasing its exponent and rounding its mantissa.
 */
package valrarix._engine30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

// Direct, native-order buffers for GL, and half-float conversion
public class Utility {

	public static ByteBuffer allocateByteBuffer(int bytes) {
		return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
	}

	public static IntBuffer createIntBuffer(int count) {
		return allocateByteBuffer(count * 4).asIntBuffer();
	}

	public static ShortBuffer createShortBuffer(int count) {
		return allocateByteBuffer(count * 2).asShortBuffer();
	}

	public static FloatBuffer createFloatBuffer(int count) {
		return allocateByteBuffer(count * 4).asFloatBuffer();
	}

	// Copies count floats from source, starting at offset, to the buffer's position
	public static void copyToBuffer(float source[], int offset, FloatBuffer dest, int count) {
		dest.put(source, offset, count);
	}

	/**
	 * IEEE 754 half float (1 sign, 5 exponent, 10 mantissa bits), rounded to nearest. Values too
	 * large become infinity, values too small become zero or a subnormal; NaN stays NaN.
	 */
	public static short floatToHalf(float value) {
		int bits = Float.floatToRawIntBits(value);
		// Moves the float's sign from bit 31 to the half's bit 15.
		int sign = (bits >>> 16) & 0x8000;
		int floatExponent = (bits >>> 23) & 0xff;
		int mantissa = bits & 0x7fffff;
		int exponent = floatExponent - 127 + 15;

		// Infinity keeps a zero mantissa; NaN sets the top mantissa bit, which gives 0x7e00.
		if( floatExponent == 0xff )
			return (short) (sign | 0x7c00 | (mantissa != 0 ? 0x200 : 0));
		if( exponent >= 0x1f )
			return (short) (sign | 0x7c00);
		if( exponent <= 0 ) {
			// Floats with a zero exponent field also arrive here, since they rebias to -112, and
			// come back as a signed zero.
			if( exponent < -10 )
				return (short) sign;
			// Subnormal: the implicit leading 1 is shifted into the mantissa
			mantissa |= 0x800000;
			// For 2^-24 the exponent is -9, so shift is 23, and 0x800000 >> 23 gives the smallest
			// subnormal, 0x0001.
			int shift = 14 - exponent;
			int half = mantissa >> shift;
			if( ((mantissa >> (shift - 1)) & 1) != 0 )
				half++;
			return (short) (sign | half);
		}
		// A carry out of the mantissa on rounding moves into the exponent, as it should
		int half = (exponent << 10) | (mantissa >> 13);
		// Bit 12 is the highest bit dropped, and when it is set the result rounds up. 1 + 1/4096
		// has only bit 11 set, so it stays 0x3c00.
		if( (mantissa & 0x1000) != 0 )
			half++;
		return (short) (sign | half);
	}
}
