/**
 * Software floating point working on IEEE 754 single-precision bit patterns held in ints.
 */
public final class SoftFloat {

	/**
	 * Read as unsigned 32-bit multipliers by roundPack and indexed by half the adjusted decimal
	 * exponent; the 47 entries pair index for index with exponentTable, whose value is the binary
	 * exponent handed to packFloat.
	 */
	private static final int mantissaInverses[] = { 
		-1003958181, 
		-1723866425, 
		-277622185, 
		-1156416428, 
		-1842974431, 
		-463728444, 
		-1301811943, 
		-1956564676, 
		-641213203, 
		-1440471911, 
		-2064892776, 
		-810475859, 
		-1572708361, 
		-41437709, 
		-971897307, 
		-1698818867, 
		-238485375, 
		-1125840795, 
		-1819087217, 
		-426404673, 
		-1272652747, 
		-1933784055, 
		-605618481, 
		-1412663534, 
		-2043167482, 
		-776530087, 
		-1546188227, 
		Integer.MIN_VALUE, 
		-939524096, 
		-1673527296, 
		-198967296, 
		-1094967296, 
		-1794967296, 
		-388717296, 
		-1243209483, 
		-1910781505, 
		-569676998, 
		-1384584250, 
		-2021230542, 
		-742253617, 
		-1519409734, 
		-2126562951, 
		-906835507, 
		-1647989336, 
		-159064233, 
		-1063793028, 
		-1770612399 
	};

	private static final short exponentTable[] = { 
		-211, 
		-204, 
		-198, 
		-191, 
		-184, 
		-178, 
		-171, 
		-164, 
		-158, 
		-151, 
		-144, 
		-138, 
		-131, 
		-125, 
		-118, 
		-111, 
		-105, 
		-98, 
		-91, 
		-85, 
		-78, 
		-71, 
		-65, 
		-58, 
		-51, 
		-45, 
		-38, 
		-31, 
		-25, 
		-18, 
		-12, 
		-5, 
		2, 
		8, 
		15, 
		22, 
		28, 
		35, 
		42, 
		48, 
		55, 
		62, 
		68, 
		75, 
		81, 
		88, 
		95 
	};

	/**
	 * Read unsigned by toString and indexed by the biased exponent shifted right by 3, so the 32
	 * entries, like those of decimalExponents, cover biased exponents 0 to 255, eight per entry.
	 */
	private static final int decimalMultipliers[] = { 
		-1285701758, 
		770371978, 
		1972152263, 
		504870979, 
		1292469707, 
		-986244846, 
		847032947, 
		-2126562951, 
		555111512, 
		1421085472, 
		-656988489, 
		931322575, 
		-1910781505, 
		610351563, 
		1562500000, 
		-294967296, 
		1024000000, 
		-1673527296, 
		671088640, 
		1717986918, 
		439804651, 
		1125899907, 
		-1412663534, 
		737869763, 
		1888946593, 
		483570328, 
		1237940039, 
		-1125840795, 
		811296384, 
		2076918743, 
		531691198, 
		1361129468 
	};

	private static final byte decimalExponents[] = { 
    	-45, 
    	-42, 
    	-40, 
    	-37, 
    	-35, 
    	-33, 
    	-30, 
    	-28, 
    	-25, 
    	-23, 
    	-21, 
    	-18, 
    	-16, 
    	-13, 
    	-11, 
    	-9, 
    	-6, 
    	-4, 
    	-1, 
    	1, 
    	4, 
    	6, 
    	8, 
    	11, 
    	13, 
    	16, 
    	18, 
    	20, 
    	23, 
    	25, 
    	28, 
    	30 
	};

	private static int exponentOf(int bits) {
		// Removes the bias of 127 and the 23 fraction bits, so the value is mantissaOf(bits) times
		// two to this power: 1.0f, 0x3F800000, gives 0x800000 times 2^-23.
		return ((bits >> 23) & 0xFF) - 150;
	}

	private static int mantissaOf(int bits) {
		// Normal numbers get the hidden 0x800000 bit; a subnormal has exponent field 0, so
		// exponentOf gives -150 where -149 applies, and doubling the fraction makes up the
		// difference.
		return (0 == (bits & 0x7F800000)) ? (bits & 0x7FFFFF) << 1 : bits & 0x7FFFFF | 0x800000;
	}

	private static int packFloat(boolean negative, int exponent, long magnitude) {
		int shift = BitUtil.leadingZeros((int) (magnitude >> 32));
		if (shift == 32)
			shift += BitUtil.leadingZeros((int) magnitude);
		// shift the value into 32 bits, keeping lost bits as a sticky bit
		shift = 32 - shift;
		// The exponent moves by the same amount, so magnitude times two to exponent is unchanged;
		// a negative shift moves a small value up instead.
		exponent += shift;
		if (shift > 0) {
			if (shift >= 64)
				magnitude = magnitude == 0L ? 0L : 1L;
			else if (magnitude << (64 - shift) == 0L)
				magnitude = magnitude >>> shift;
			else
				magnitude = magnitude >>> shift | 1L;
		} else if (shift < 0)
			magnitude <<= -shift;
		int bits = (int) magnitude;
		if (0 != bits) {
			// A biased exponent of exponent + 158 below 1 means a subnormal, shifted down to units
			// of 2^-149 with ties to even.
			if (exponent < -157) {
				bits = BitUtil.shiftRightRoundEven(bits, -149 - exponent);
			} else {
				int mantissa = BitUtil.shiftRightRoundEven(bits, 8);
				// A rounding carry into bit 24 is folded back by halving the mantissa and raising
				// the exponent.
				if (0x1000000 == mantissa) {
					mantissa = 0x800000;
					exponent++;
				}
				// Biased exponents above 254 overflow to the infinity pattern, the same bits as
				// 0x7f800000.
				if (exponent > 96) {
					bits = 2139095040;
				} else {
					mantissa ^= 0x800000; 
					// The 24-bit mantissa stands for mantissa times 2^(exponent + 8), and the
					// format reads field minus 150, hence the bias of 158 once the hidden bit is
					// cleared.
					bits = (exponent + 158) << 23 | mantissa; 
				}
			}
		}
		if (negative)
			bits |= 0x80000000;
		return bits;
	}

	private static boolean isNaN(int bits) {
		if ((bits & 0x7FFFFFFF) > 0x7f800000)
			return true;
		return false;
	}

	private static boolean isInfinite(int bits) {
		if ((bits & 0x7FFFFFFF) == 0x7f800000)
			return true;
		return false;
	}

	private static boolean isZero(int bits) {
		if ((bits & 0x7FFFFFFF) == 0)
			return true;
		return false;
	}

	public static int multiply(int a, int b) {
		if (isNaN(a) || isNaN(b))
			return 0x7fc00000;
		boolean negative = a < 0 ^ b < 0;
		if (isInfinite(a) || isInfinite(b)) 
		{
			// Infinity times zero has no value, so it is the quiet NaN; any other infinite case
			// gives an infinity with the XORed sign.
			if (isZero(a) || isZero(b))
				return 0x7fc00000;
			if (negative)
				return 0xff800000;
			else
				return 0x7f800000; 
		}
		int mantissaA = mantissaOf(a);
		int exponentA = exponentOf(a);
		int mantissaB = mantissaOf(b);
		int exponent = exponentA + exponentOf(b);
		// Two mantissas of at most 24 bits give a product of at most 48 bits, so the long cannot
		// overflow.
		return packFloat(negative, exponent, (long) mantissaA * mantissaB); 
	}

	public static int divide(int a, int b) {
		if (isNaN(a) || isNaN(b))
			return 0x7fc00000;
		boolean negative = a < 0 ^ b < 0;
		boolean aInfinite = isInfinite(a);
		boolean bInfinite = isInfinite(b);
		if (aInfinite || bInfinite) 
		{
			if (aInfinite && bInfinite)
				return 0x7fc00000;
			if (aInfinite)
				if (negative)
					return 0xff800000;
				else
					return 0x7f800000;
			if (negative)
				return 0x80000000;
			else
				return 0;
		}
		boolean aZero = isZero(a);
		boolean bZero = isZero(b);
		if (aZero || bZero) 
		{
			if (aZero && bZero) 
				return 0x7fc00000;
			if (aZero) 
				if (negative)
					return 0x80000000;
				else
					return 0;
			// A nonzero value over zero gives infinity with the combined sign rather than an
			// exception.
			if (negative)
				return 0xff800000;
			else
				return 0x7f800000; 
		}
		int mantissaA = mantissaOf(a);
		int exponentA = exponentOf(a);
		int mantissaB = mantissaOf(b);
		int exponentB = exponentOf(b);
		int shift = BitUtil.leadingZeros(mantissaA) + 22;
		long dividend = (long) mantissaA << shift; 
		// Subtracting shift keeps dividend times two to exponent equal to mantissaA's value while
		// giving the quotient extra low bits for rounding.
		int exponent = (exponentA - exponentB) - shift; 
		long quotient = dividend / mantissaB;
		// A nonzero remainder sets bit 0 as a sticky bit, so packFloat cannot mistake an inexact
		// quotient for an exact tie.
		boolean inexact = quotient * mantissaB != dividend;
		if (inexact)
			quotient |= 1L;
		return packFloat(negative, exponent, quotient);
	}

	/**
	 * Multiplies digits by ten, taking one off the decimal exponent each time, until it would no longer
	 * fit. The loop stops when the value turns negative.
	 */
	private static int roundPack(boolean negative, int decimalExponent, int digits) {
		if (digits == 0)
			return 0;
		for (; digits > 0 && digits <= 0x19999999; digits = (digits << 3) + (digits << 1))
			decimalExponent--;

		// The adjusted decimal exponent is halved into a table index and its lost low bit kept in
		// odd; below 0 the result is +0 and above 46 it is infinity.
		decimalExponent += 54;
		boolean odd = ((decimalExponent & 1) != 0);
		decimalExponent >>= 1;
		if (decimalExponent < 0)
			return 0;
		if (decimalExponent > 46)
			return 0x7f800000;
		int exponent = exponentTable[decimalExponent];
		long inverse = mantissaInverses[decimalExponent] & 0xffffffffL;
		long product = (digits & 0xffffffffL) * inverse;
		// For an odd exponent the product is scaled by ten: p + p/4 is 1.25p and the exponent
		// rises by 3, since 1.25 times 8 is 10. A product with its top bit set is halved first so
		// the addition cannot carry out of 64 bits.
		if (odd) {
			if (product < 0L) {
				product >>>= 1;
				exponent++;
			}
			product += product >>> 2;
			exponent += 3;
		}
		return packFloat(false, exponent, product);
	}

	public final String toString() {
		if (isNaN(0))
			return "NaN";
		StringBuffer stringbuffer = new StringBuffer(15);
		if (isZero(0))
			stringbuffer.append("0.0");
		else if (isInfinite(0))
			stringbuffer.append("Infinity");
		else 
		{
			int exponent = exponentOf(0);
			int biasedExponent = exponent + 150;
			int mantissa = mantissaOf(0);
			// Moving the low three exponent bits into the mantissa lets one table entry serve
			// eight binary exponents.
			mantissa <<= (biasedExponent & 7);
			int tableIndex = biasedExponent >> 3;
			int decimalExponent = decimalExponents[tableIndex];
			// Scaling by ten stops above 0xccccccc, since ten times that, 2147483640, still fits
			// an int.
			while (mantissa <= 0xccccccc) {
				mantissa = (mantissa << 3) + (mantissa << 1);
				decimalExponent--;
			}
			long product = mantissa * (decimalMultipliers[tableIndex] & 0xffffffffL);
			int digits = (int) (product >>> 32);
			// The high word is the digit string and the top bit of the low word rounds it up.
			boolean roundUp = (product << 32) < 0L;
			if (roundUp)
				digits++;
			int roundedUp = 0;
			int lastDigit;
			do {
				lastDigit = digits % 10;
				int shorter = digits / 10;
				int shorterExponent = decimalExponent + 1;
				if (lastDigit != 0) {
					roundUp = (lastDigit > 5) || 
					        (lastDigit == 5 && roundedUp == 0); // digit 5 rounding
					roundedUp = (roundUp) ? 1 : 0;
					if (roundUp)
						shorter++;
					if (roundPack(false, shorterExponent, shorter) != 0) {
						if (roundedUp != 0) { 
							shorter--;
						} else {
							shorter++;
						}
						roundedUp = (roundedUp == 0) ? 1 : 0;
						if (roundPack(false, shorterExponent, shorter) != 0) {
							String text = Integer.toString(digits);
							int scientificExponent = decimalExponent + (text.length() - 1);
							int leadDigits;
							// Plain notation when the first digit's decimal exponent is from -3 to
							// 6, else one digit before the point and an E suffix: digits 12345
							// with decimalExponent -2 print 123.45, and 15 with exponent 7 prints
							// 1.5E8.
							if (!((scientificExponent < -3) || (scientificExponent >= 7))) {
								leadDigits = scientificExponent + 1;
								// Values below 1 print a 0 before the point; digits 15 with
								// exponent -3 give leadDigits -1, so the fraction loop starts at
								// -1 and prints 0.015.
								if (leadDigits < 1) {
									stringbuffer.append('0'); 
								}
							} else {
								leadDigits = 1; 
							}
							for (int i = 0; i < leadDigits; i++)
								if (i < text.length()) {
									stringbuffer.append(text.charAt(i));
								} else {
									stringbuffer.append('0'); 
								}
							stringbuffer.append('.');
							// A whole number gets .0, as 12 with exponent 1 prints 120.0.
							if (leadDigits >= text.length()) {
								stringbuffer.append('0');
							} else {
								for (int i = leadDigits; i < text.length(); i++)
									if (i < 0) {
										stringbuffer.append('0');
									} else {
										stringbuffer.append(text.charAt(i));
									}
							}
							if ((scientificExponent < -3) || (scientificExponent >= 7)) {
								stringbuffer.append('E');
								stringbuffer.append(Integer.toString(scientificExponent));
							}
							break;
						}
					}
				}
				digits = shorter;
				decimalExponent = shorterExponent;
			} while (true);
		}
		return stringbuffer.toString();
	}

	/**
	 * Every instance hashes to 0, which matches equals treating any two SoftFloat objects as
	 * equal.
	 */
	public final int hashCode() {
		return 0;
	}

	public final boolean equals(Object obj) {
		return obj instanceof SoftFloat;
	}

}
