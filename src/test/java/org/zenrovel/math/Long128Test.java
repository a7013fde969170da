/*
 * Checks Long128 arithmetic, shifts, radix text and parsing against BigInteger on 5,000 random
 * values, with results wrapped to 128 bits. It checks that division by zero, overflow, a negative
 * modulus and an out-of-range value throw ArithmeticException. It also runs Long128FinalTest and
 * expects zero errors in its printed output.
 */
package org.zenrovel.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.Random;

import org.junit.jupiter.api.Test;

class Long128Test {
	/**
	 * 2^128, the modulus for wrapping results to 128 bits.
	 */
	private static final BigInteger MOD = BigInteger.ONE.shiftLeft(128);

	/**
	 * Reduces a value to signed 128-bit two's complement, e.g. 2^127 becomes -2^127.
	 */
	private static BigInteger wrap(BigInteger v) {
		v = v.mod(MOD);
		return v.testBit(127) ? v.subtract(MOD) : v;
	}

	private static Long128 random(Random r) {
		// A random right shift gives magnitudes from a few bits up to the full width.
		return new Long128(r.nextLong(), r.nextLong()).shiftRight(r.nextInt(128));
	}

	@Test
	void arithmeticAgreesWithBigInteger() {
		Random r = new Random(128);
		for (int i = 0; i < 5000; i++) {
			Long128 a = random(r), b = random(r);
			BigInteger x = a.toBigInteger(), y = b.toBigInteger();
			int n = r.nextInt(128), radix = 2 + r.nextInt(35);
			assertEquals(wrap(x.add(y)), a.add(b).toBigInteger());
			assertEquals(wrap(x.subtract(y)), a.subtract(b).toBigInteger());
			assertEquals(wrap(x.multiply(y)), a.multiply(b).toBigInteger());
			assertEquals(wrap(x.shiftLeft(n)), a.shiftLeft(n).toBigInteger());
			// A right shift cannot overflow, so it is compared without wrapping.
			assertEquals(x.shiftRight(n), a.shiftRight(n).toBigInteger());
			assertEquals(x.toString(radix), a.toString(radix));
			assertEquals(a, Long128.valueOf(x.toString()));
			// A zero divisor is skipped here and tested in errorPathsThrow.
			if (y.signum() != 0) {
				assertEquals(x.divide(y), a.divide(b).toBigInteger(), a + " / " + b);
				assertEquals(x.remainder(y), a.remainder(b).toBigInteger(), a + " % " + b);
				// With a positive divisor, mod must give a non-negative result like
				// BigInteger.mod.
				assertEquals(x.mod(y.abs()), a.mod(b.abs()).toBigInteger(), a + " mod " + b);
			}
		}
	}

	@Test
	void errorPathsThrow() {
		assertThrows(ArithmeticException.class, () -> Long128.ONE.divide(Long128.ZERO));
		assertThrows(ArithmeticException.class, () -> Long128.ONE.remainder(Long128.ZERO));
		// MIN_VALUE divided by -1 would be 2^127, which has no 128-bit signed form.
		assertThrows(ArithmeticException.class, () -> Long128.MIN_VALUE.divide(Long128.NEG_ONE));
		assertThrows(ArithmeticException.class, () -> Long128.MIN_VALUE.negate());
		assertThrows(ArithmeticException.class, () -> Long128.ONE.mod(Long128.NEG_ONE));
		// 2^127 is one above MAX_VALUE.
		assertThrows(ArithmeticException.class, () -> Long128.valueOf(BigInteger.ONE.shiftLeft(127)));
	}

	@Test
	void finalTestProgramFindsNoErrors() {
		PrintStream out = System.out;
		ByteArrayOutputStream seen = new ByteArrayOutputStream();
		System.setOut(new PrintStream(seen, true));
		try {
			Long128FinalTest.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// The captured output must contain the program's summary text with a count of 0.
		assertTrue(seen.toString().contains("错误数: 0"), seen.toString());
	}
}
