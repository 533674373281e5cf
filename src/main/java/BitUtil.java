/** Bit helpers for SoftFloat. */
public final class BitUtil {

	// count of leading zero bits, 32 for 0
	public static int leadingZeros(int value) {
		if(value == 0) {
			return 32;
		}

		int count = 0;
		while(value > 0) {
			value <<= 1;
			++count;
		}

		return count;
	}

	/**
	 * Logical right shift that ORs any 1 bit shifted out into bit 0, so rounding still sees that
	 * something was lost.
	 */
	public static int shiftRightJam(int value, int count) {
		if(count <= 0) {
			return value;
		}

		if(count >= 32) {
			return value != 0 ? 1 : 0;
		}

		return value >>> count | ((value << 32 - count) != 0 ? 1 : 0);
	}
}
