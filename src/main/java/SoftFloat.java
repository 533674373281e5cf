/**
 * Software floating point working on IEEE 754 single-precision bit patterns held in ints.
 */
public final class SoftFloat {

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

	/**
	 * Subtracts 150 (bias 127 plus 23 fraction bits) so the value equals mantissa times
	 * 2^exponent. For 1.0f (0x3F800000) the exponent field is 127, giving -23, and 0x800000 times
	 * 2^-23 is 1.
	 */
	private static int exponentOf(int _a) {
		return ((_a >> 23) & 0xFF) - 150;
	}

	private static int mantissaOf(int _a) {
		// Subnormals have no implicit bit, and their true exponent is one above what field 0
		// gives, so the fraction is doubled to make up for it.
		return (0 == (_a & 0x7F800000)) ? (_a & 0x7FFFFF) << 1 : _a & 0x7FFFFF | 0x800000;
	}

	/**
	 * Packs sign, a binary exponent and an unsigned 64-bit magnitude into float bits. Bits shifted
	 * out are kept as a sticky low bit so rounding still sees them.
	 */
	private static int packFloat(boolean z, int i, long l) {
		int j = BitUtil.leadingZeros((int) (l >> 32));
		if (j == 32)
			j += BitUtil.leadingZeros((int) l);
		// shift the value into 32 bits, keeping lost bits as a sticky bit
		j = 32 - j;
		i += j;
		if (j > 0) {
			long l1 = l;
			if (j >= 64)
				l = l1 == 0L ? 0L : 1L;
			else if (l1 << (64 - j) == 0L)
				l = l1 >>> j;
			else
				l = l1 >>> j | 1L;
		} else if (j < 0)
			l <<= -j;
		int k = (int) l;
		int m = i;
		if (0 != k) {
			if (m < -157) {
				k = BitUtil.shiftRightRoundEven(k, -149 - m);
			} else {
				int j1 = BitUtil.shiftRightRoundEven(k, 8);
				// Rounding carried into bit 24, so the mantissa is reset to 1.0 and the exponent
				// goes up by one.
				if (0x1000000 == j1) {
					j1 = 0x800000;
					m++;
				}
				// Exponents past the float range become infinity, with the sign added below.
				if (m > 96) {
					k = 2139095040;
				} else {
					// Drops the implicit leading bit before the biased exponent is added.
					j1 ^= 0x800000; 
					k = (m + 158) << 23 | j1; 
				}
			}
		}
		if (z)
			k |= 0x80000000;
		return k;
	}

	private static boolean isNaN(int i) {
		if ((i & 0x7FFFFFFF) > 0x7f800000)
			return true;
		return false;
	}

	private static boolean isInfinite(int i) {
		if ((i & 0x7FFFFFFF) == 0x7f800000)
			return true;
		return false;
	}

	private static boolean isZero(int i) {
		if ((i & 0x7FFFFFFF) == 0)
			return true;
		return false;
	}

	/**
	 * NaN in either operand gives the canonical quiet NaN 0x7fc00000. Infinity times zero is also
	 * NaN.
	 */
	public static int multiply(int i, int j) {
		if (isNaN(i) || isNaN(j))
			return 0x7fc00000;
		boolean z = i < 0 ^ j < 0;
		if (isInfinite(i) || isInfinite(j)) 
		{
			if (isZero(i) || isZero(j))
				return 0x7fc00000;
			if (z)
				return 0xff800000;
			else
				return 0x7f800000; 
		}
		int k = mantissaOf(i);
		int m = exponentOf(i);
		int l1 = mantissaOf(j);
		int i2 = m + exponentOf(j);
		// Both mantissas are at most 24 bits, so their product fits in the long without overflow.
		return packFloat(z, i2, (long) k * (long) l1); 
	}

	public static int divide(int i, int j) {
		if (isNaN(i) || isNaN(j))
			return 0x7fc00000;
		boolean z = i < 0 ^ j < 0;
		boolean flag1 = isInfinite(i);
		boolean flag2 = isInfinite(j);
		if (flag1 || flag2) 
		{
			if (flag1 && flag2)
				return 0x7fc00000;
			if (flag1)
				if (z)
					return 0xff800000;
				else
					return 0x7f800000;
			if (z)
				return 0x80000000;
			else
				return 0;
		}
		flag2 = isZero(i);
		boolean flag3 = isZero(j);
		if (flag2 || flag3) 
		{
			if (flag2 && flag3) 
				return 0x7fc00000;
			if (flag2) 
				if (z)
					return 0x80000000;
				else
					return 0;
			if (z)
				return 0xff800000;
			else
				return 0x7f800000; 
		}
		int k = mantissaOf(i);
		int m = exponentOf(i);
		int l1 = mantissaOf(j);
		int j2 = exponentOf(j);
		int k2 = BitUtil.leadingZeros(k) + 22;
		long l2 = (long) k << k2; 
		int i3 = (m - j2) - k2; 
		long l4 = l2 / l1;
		flag1 = l4 * l1 != l2;
		if (flag1)
			l4 |= 1L;
		return packFloat(z, i3, l4);
	}

	/**
	 * Multiplies j by ten, taking one off the decimal exponent each time, until it would no longer
	 * fit. The loop stops when the value turns negative.
	 */
	private static int roundPack(boolean z, int i, int j) {
		if (j == 0)
			return 0;
		for (; j > 0 && j <= 0x19999999; j = (j << 3) + (j << 1))
			i--;

		i += 54;
		boolean flag1 = ((i & 1) != 0);
		i >>= 1;
		if (i < 0)
			return 0;
		// Decimal exponents beyond the table's 47 entries give 0 below and +infinity above.
		if (i > 46)
			return 0x7f800000;
		int k = exponentTable[i];
		long l1 = mantissaInverses[i] & 0xffffffffL;
		long l2 = (j & 0xffffffffL) * l1;
		// An odd decimal exponent multiplies by about 1.25 and adds 3 to the binary exponent, so
		// together that is a further factor of about 10.
		if (flag1) {
			if (l2 < 0L) {
				l2 >>>= 1;
				k++;
			}
			l2 += l2 >>> 2;
			k += 3;
		}
		return packFloat(false, k, l2);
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
			int j = exponentOf(0);
			int k = j + 150;
			int l = mantissaOf(0);
			l <<= (k & 7);
			int i1 = k >> 3;
			int j1 = decimalExponents[i1];
			while (l <= 0xccccccc) {
				l = (l << 3) + (l << 1);
				j1--;
			}
			long l1 = l * (decimalMultipliers[i1] & 0xffffffffL);
			int k1 = (int) (l1 >>> 32);
			boolean flag1 = (l1 << 32) < 0L;
			if (flag1)
				k1++;
			int l1a = 0;
			int i2;
			do {
				i2 = k1 % 10;
				int j2 = k1 / 10;
				int l2 = j1 + 1;
				if (i2 != 0) {
					flag1 = (i2 > 5) || 
					        (i2 == 5 && l1a == 0); // digit 5 rounding
					l1a = (flag1) ? 1 : 0;
					if (flag1)
						j2++;
					if (roundPack(false, l2, j2) != 0) {
						if (l1a != 0) { 
							j2--;
						} else {
							j2++;
						}
						l1a = (l1a == 0) ? 1 : 0;
						if (roundPack(false, l2, j2) != 0) {
							String s = Integer.toString(k1);
							int k2 = j1 + (s.length() - 1);
							int i3;
							if (!((k2 < -3) || (k2 >= 7))) {
								i3 = k2 + 1;
								if (i3 < 1) {
									stringbuffer.append('0'); 
								}
							} else {
								i3 = 1; 
							}
							for (int l3 = 0; l3 < i3; l3++)
								if (l3 < s.length()) {
									stringbuffer.append(s.charAt(l3));
								} else {
									stringbuffer.append('0'); 
								}
							stringbuffer.append('.');
							if (i3 >= s.length()) {
								stringbuffer.append('0');
							} else {
								for (int i4 = i3; i4 < s.length(); i4++)
									if (i4 < 0) {
										stringbuffer.append('0');
									} else {
										stringbuffer.append(s.charAt(i4));
									}
							}
							if ((k2 < -3) || (k2 >= 7)) {
								stringbuffer.append('E');
								stringbuffer.append(Integer.toString(k2));
							}
							break;
						}
					}
				}
				k1 = j2;
				j1 = l2;
			} while (true);
		}
		return stringbuffer.toString();
	}

	/**
	 * Every instance is equal to every other, so a constant hash keeps hashCode consistent with
	 * equals.
	 */
	public final int hashCode() {
		return 0;
	}

	public final boolean equals(Object obj) {
		return obj instanceof SoftFloat;
	}

}
