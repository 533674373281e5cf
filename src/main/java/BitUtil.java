/** Bit helpers for SoftFloat. */
public final class BitUtil {

	// count of leading zero bits, 32 for 0
	public static int leadingZeros(int value) {
		if(value == 0) {
			return 32;
		}

		int count = 0;
		// Shifts until the top bit is set, which makes the int negative. A negative value already
		// has that bit set, so it returns 0 at once. For 1, this takes 31 shifts.
		while(value > 0) {
			value <<= 1;
			++count;
		}

		return count;
	}

	/**
	 * Logical right shift that rounds what it drops to nearest, ties to even; the lowest dropped bit
	 * may be a sticky bit that marks bits lost before. Rounding up may carry into the next bit.
	 */
	public static int shiftRightRoundEven(int value, int count) {
		if(count <= 0) {
			return value;
		}

		// the value is under 2^32, so under half of 2^count
		if(count > 32) {
			return 0;
		}

		long bits = value & 0xFFFFFFFFL;
		long result = bits >>> count;
		long dropped = bits & (1L << count) - 1;
		long half = 1L << count - 1;
		if(dropped > half || dropped == half && (result & 1) != 0) {
			++result;
		}

		return (int) result;
	}
}
