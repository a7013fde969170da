/*
 * Checks the Long128 arithmetic against java.math.BigInteger, printing a ✓ or ❌ line per case and
 * a final summary. main runs eight test groups in a fixed order, and most groups build operand
 * pairs and hand them to testOperation. testOperation applies a Long128 lambda and a matching
 * BigInteger lambda to the first operand and compares the two results. All groups share the static
 * counters testCount and errorCount, which main reads only after every group has run. Cases where
 * BigInteger cannot serve as the reference, such as wrap-around and the MIN_VALUE exceptions, are
 * checked directly against Long128 constants or an expected ArithmeticException.
 */
package org.zenrovel.math;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

/**
 * Long128 最终综合测试
 */
public class Long128FinalTest {

    private static final Random RANDOM = new Random(42);
    /**
     * Raised once per checked case, and lowered again by testOperation when both implementations
     * throw, so that case is left out of the summary.
     */
    private static int testCount = 0;
    private static int errorCount = 0;

    /**
     * Pairs a Long128 operand with an exact BigInteger value; the loops below read only a128, b128
     * and bBig.
     */
    private static class TestCase {
        final Long128 a128;
        final Long128 b128;
        final BigInteger aBig;
        final BigInteger bBig;
        final String description;

        TestCase(Long128 a, Long128 b, String desc) {
            this.a128 = a;
            this.b128 = b;
            this.aBig = a.toBigInteger();
            this.bBig = b.toBigInteger();
            this.description = desc;
        }

        /**
         * Parses each string as a BigInteger first, so operands wider than a long can be built,
         * such as 9876543210987654321, which is above Long.MAX_VALUE 9223372036854775807; the
         * BigInteger fields hold the parsed value, not a round trip through Long128.
         */
        TestCase(String a, String b, String desc) {
            this.a128 = Long128.valueOf(new BigInteger(a));
            this.b128 = Long128.valueOf(new BigInteger(b));
            this.aBig = new BigInteger(a);
            this.bBig = new BigInteger(b);
            this.description = desc;
        }
    }

    public static void main(String[] args) {
        System.out.println("=== Long128 最终测试 ===\n");

        testBasicFunctionality();
        testAddition();
        testSubtraction();
        testMultiplication();
        testDivision();
        testModular();
        testUnaryOperations();
        testBoundaryCases();

        System.out.println("\n=== 测试总结 ===");
        System.out.println("总测试数: " + testCount);
        System.out.println("错误数: " + errorCount);
        // Share of counted cases without error; for example, 2 errors out of 50 cases gives (1 -
        // 0.04) * 100 = 96.00%.
        System.out.println("成功率: " + String.format("%.2f%%", (1.0 - (double)errorCount / testCount) * 100));

        if (errorCount == 0) {
            System.out.println("🎉 所有测试通过！Long128 实现完全正确。");
        } else {
            System.out.println("❌ 发现 " + errorCount + " 个错误，需要修复。");
        }
    }

    private static void testBasicFunctionality() {
        System.out.println("1. 基础功能测试:");

        // 常量测试
        testConversion(Long128.ZERO, BigInteger.ZERO, "ZERO");
        testConversion(Long128.ONE, BigInteger.ONE, "ONE");
        testConversion(Long128.NEG_ONE, BigInteger.ONE.negate(), "NEG_ONE");

        // 基本运算
        testOperation(new Long128(100L), new Long128(50L), "100+50",
            a -> a.add(new Long128(50L)), b -> b.add(BigInteger.valueOf(50L)));
        // As in the call above, the lambda uses its own constant 50 and ignores the second
        // Long128, which appears only in the printed ✓ line.
        testOperation(new Long128(100L), new Long128(50L), "100-50",
            a -> a.subtract(new Long128(50L)), b -> b.subtract(BigInteger.valueOf(50L)));
        testOperation(new Long128(100L), new Long128(50L), "100*50",
            a -> a.multiply(new Long128(50L)), b -> b.multiply(BigInteger.valueOf(50L)));
    }

    private static void testAddition() {
        System.out.println("\n2. 加法测试:");

        List<TestCase> cases = new ArrayList<>();
        cases.add(new TestCase("0", "0", "0+0"));
        cases.add(new TestCase("1", "1", "1+1"));
        cases.add(new TestCase("100", "50", "100+50"));
        cases.add(new TestCase("123456789", "987654321", "123456789+987654321"));

        for (TestCase tc : cases) {
            // The BigInteger side receives a128 converted by toBigInteger rather than tc.aBig, so
            // both sides start from the value Long128 holds.
            testOperation(tc.a128, tc.b128, "add", a -> a.add(tc.b128), b -> b.add(tc.bBig));
        }
    }

    private static void testSubtraction() {
        System.out.println("\n3. 减法测试:");

        List<TestCase> cases = new ArrayList<>();
        cases.add(new TestCase("0", "0", "0-0"));
        cases.add(new TestCase("1", "1", "1-1"));
        cases.add(new TestCase("100", "50", "100-50"));
        cases.add(new TestCase("987654321", "123456789", "987654321-123456789"));

        for (TestCase tc : cases) {
            testOperation(tc.a128, tc.b128, "subtract", a -> a.subtract(tc.b128), b -> b.subtract(tc.bBig));
        }
    }

    private static void testMultiplication() {
        System.out.println("\n4. 乘法测试:");

        List<TestCase> cases = new ArrayList<>();
        // 小数乘法
        cases.add(new TestCase("0", "0", "0*0"));
        cases.add(new TestCase("1", "1", "1*1"));
        cases.add(new TestCase("1", "-1", "1*-1"));
        cases.add(new TestCase("-1", "1", "1*1"));
        cases.add(new TestCase("-1", "-1", "-1*-1"));
        cases.add(new TestCase("100", "50", "100*50"));
        // 123456789 * 987654321 = 121932631112635269 still fits in a long.
        cases.add(new TestCase("123456789", "987654321", "123456789*987654321"));

        // 大数乘法
        cases.add(new TestCase("1234567890123456789", "9876543210987654321",
                "1234567890123456789*9876543210987654321"));

        // 有符号测试
        cases.add(new TestCase("-1234567890123456789", "9876543210987654321", "-1234567890123456789*9876543210987654321"));
        // Products such as 1234567890123456789 * 9876543210987654321 ≈ 1.219e37 stay below 2^127 ≈
        // 1.701e38, so every signed variant fits in 128 bits and BigInteger gives the exact
        // expected value.
        cases.add(new TestCase("1234567890123456789", "-9876543210987654321", "1234567890123456789*-9876543210987654321"));
        cases.add(new TestCase("-1234567890123456789", "-9876543210987654321", "-1234567890123456789*-9876543210987654321"));

        for (TestCase tc : cases) {
            testOperation(tc.a128, tc.b128, "multiply", a -> a.multiply(tc.b128), b -> b.multiply(tc.bBig));
        }
    }

    private static void testDivision() {
        System.out.println("\n5. 除法测试:");

        List<TestCase> cases = new ArrayList<>();
        // 基本除法（商和余数都是小数）
        cases.add(new TestCase("0", "1", "0/1"));
        cases.add(new TestCase("1", "1", "1/1"));
        cases.add(new TestCase("1", "-1", "1/-1"));
        cases.add(new TestCase("-1", "1", "1/1"));
        cases.add(new TestCase("-1", "-1", "-1/-1"));
        cases.add(new TestCase("100", "50", "100/50"));
        // BigInteger.divide truncates toward zero: 987654321 / 123456789 = 8, because 8 *
        // 123456789 = 987654312 leaves remainder 9.
        cases.add(new TestCase("987654321", "123456789", "987654321/123456789"));

        // 大数除法
        cases.add(new TestCase("12345678901234567890000", "123456789012345678900",
                "12345678901234567890000/123456789012345678900"));

        // 有符号测试
        cases.add(new TestCase("-12345678901234567890000", "123456789012345678900", "-12345678901234567890000/123456789012345678900"));
        // Both operands exceed the 64-bit range and divide exactly, since 123456789012345678900 *
        // 100 = 12345678901234567890000, so the expected quotient is 100 or -100 depending on the
        // signs.
        cases.add(new TestCase("12345678901234567890000", "-123456789012345678900", "12345678901234567890000/-123456789012345678900"));
        cases.add(new TestCase("-12345678901234567890000", "-123456789012345678900", "-12345678901234567890000/-123456789012345678900"));

        for (TestCase tc : cases) {
            // Skips zero divisors, which would make BigInteger.divide throw; division by zero is
            // checked on its own below.
            if (!tc.bBig.equals(BigInteger.ZERO)) {
                testOperation(tc.a128, tc.b128, "divide", a -> a.divide(tc.b128), b -> b.divide(tc.bBig));
            }
        }

        // 测试除零异常
        // Counted on both paths; reportError raises only errorCount.
        testCount++;
        // Only ArithmeticException is caught, so any other exception type propagates out and ends
        // main.
        try {
            Long128.ONE.divide(Long128.ZERO);
            reportError("Division by zero", "应该抛出异常", "无异常");
        } catch (ArithmeticException e) {
            System.out.println("✓ Division by zero 正确抛出异常");
        }
    }

    private static void testModular() {
        System.out.println("\n6. 模运算测试:");

        List<TestCase> cases = new ArrayList<>();
        cases.add(new TestCase("100", "30", "100%30"));
        // 100 % 30 = 10 and 987654321 % 123456789 = 9; both dividends are positive, so remainder
        // and mod expect the same results here.
        cases.add(new TestCase("987654321", "123456789", "987654321%123456789"));

        for (TestCase tc : cases) {
            if (!tc.bBig.equals(BigInteger.ZERO)) {
                // The reference BigInteger.remainder takes the sign of the dividend, so
                // Long128.remainder is expected to do the same.
                testOperation(tc.a128, tc.b128, "remainder",
                    a -> a.remainder(tc.b128), b -> b.remainder(tc.bBig));

                // 只有除数为正数时才测试mod
                if (tc.bBig.compareTo(BigInteger.ZERO) > 0) {
                    testOperation(tc.a128, tc.b128, "mod",
                        a -> a.mod(tc.b128), b -> b.mod(tc.bBig));
                }
            }
        }
    }

    private static void testUnaryOperations() {
        System.out.println("\n7. 一元运算测试:");

        // 负数测试
        testOperation(new Long128(100L), "negate positive", Long128::negate, BigInteger::negate);
        // This magnitude exceeds the long range, so negation is checked on a value that
        // valueOf(String) must build beyond 64 bits.
        testOperation(Long128.valueOf("12345678901234567890000"), "negate positive",
            Long128::negate, BigInteger::negate);
        testOperation(new Long128(-100L), "negate negative", Long128::negate, BigInteger::negate);
        testOperation(Long128.valueOf("-12345678901234567890000"), "negate negative",
            Long128::negate, BigInteger::negate);

        // 绝对值测试
        testOperation(new Long128(100L), "abs positive", Long128::abs, BigInteger::abs);
        testOperation(Long128.valueOf("12345678901234567890000"), "abs positive",
            Long128::abs, BigInteger::abs);
        testOperation(new Long128(-100L), "abs negative", Long128::abs, BigInteger::abs);
        testOperation(Long128.valueOf("-12345678901234567890000"), "abs negative",
            Long128::abs, BigInteger::abs);
    }

    private static void testBoundaryCases() {
        System.out.println("\n8. 边界情况测试:");

        // 溢出测试 - 不做BigInteger对比，因为BigInteger是无限精度的
        testCount++;
        // Expects two's-complement wrap-around: adding one to the largest value yields the
        // smallest, with no exception.
        Long128 maxPlusOne = Long128.MAX_VALUE.add(Long128.ONE);
        if (maxPlusOne.equals(Long128.MIN_VALUE)) {
            System.out.println("✓ MAX_VALUE + 1 = MIN_VALUE (正确的有符号溢出)");
        } else {
            reportError("MAX_VALUE + 1", Long128.MIN_VALUE.toString(), maxPlusOne.toString());
        }

        testCount++;
        // Likewise, subtracting one from the smallest value is expected to wrap to MAX_VALUE.
        Long128 minMinusOne = Long128.MIN_VALUE.subtract(Long128.ONE);
        if (minMinusOne.equals(Long128.MAX_VALUE)) {
            System.out.println("✓ MIN_VALUE - 1 = MAX_VALUE (正确的有符号溢出)");
        } else {
            reportError("MIN_VALUE - 1", Long128.MAX_VALUE.toString(), minMinusOne.toString());
        }

        // MIN_VALUE的一元运算应该抛出异常
        testCount++;
        try {
            // Because MAX_VALUE + 1 is expected to wrap to MIN_VALUE, the magnitude of MIN_VALUE
            // is one more than MAX_VALUE. For that reason negate, abs, and the multiply and divide
            // by -1 below must throw ArithmeticException, and any result that comes back is
            // reported together with its printed value.
            Long128 negatedMin = Long128.MIN_VALUE.negate();
            reportError("MIN_VALUE.negate()", "应该抛出异常", negatedMin.toString());
        } catch (ArithmeticException e) {
            System.out.println("✓ MIN_VALUE.negate() 正确抛出异常: " + e.getMessage());
        }

        testCount++;
        try {
            Long128 absMin = Long128.MIN_VALUE.abs();
            reportError("MIN_VALUE.abs()", "应该抛出异常", absMin.toString());
        } catch (ArithmeticException e) {
            System.out.println("✓ MIN_VALUE.abs() 正确抛出异常: " + e.getMessage());
        }

        // 零值测试
        testOperation(Long128.ZERO, "negate zero", Long128::negate, BigInteger::negate);
        // Zero is its own negation and absolute value, so BigInteger supplies the expected 0
        // directly.
        testOperation(Long128.ZERO, "abs zero", Long128::abs, BigInteger::abs);

        // 边界乘法/除法测试 - 这些也应该抛出异常
        testCount++;
        try {
            Long128 result = Long128.MIN_VALUE.multiply(Long128.NEG_ONE);
            reportError("MIN_VALUE * -1", "应该抛出异常", result.toString());
        } catch (ArithmeticException e) {
            System.out.println("✓ MIN_VALUE * -1 正确抛出异常: " + e.getMessage());
        }

        testCount++;
        try {
            Long128 result = Long128.MIN_VALUE.divide(Long128.NEG_ONE);
            reportError("MIN_VALUE / -1", "应该抛出异常", result.toString());
        } catch (ArithmeticException e) {
            System.out.println("✓ MIN_VALUE / -1 正确抛出异常: " + e.getMessage());
        }
    }

    /**
     * Checks only the conversion to BigInteger; no arithmetic is involved.
     */
    private static void testConversion(Long128 long128, BigInteger expected, String description) {
        testCount++;
        BigInteger actual = long128.toBigInteger();
        if (!actual.equals(expected)) {
            reportError(description, expected.toString(), actual.toString());
        } else {
            System.out.println("✓ " + description);
        }
    }

    /**
     * Evaluates the Long128 lambda, then the BigInteger lambda on a.toBigInteger(), and compares
     * the two through toBigInteger. b is passed to neither lambda, so any second operand must be
     * captured inside the lambdas.
     */
    private static void testOperation(Long128 a, Long128 b, String operationName,
                                    Function<Long128, Long128> long128Op,
                                    Function<BigInteger, BigInteger> bigIntOp) {
        testCount++;
        try {
            Long128 long128Result = long128Op.apply(a);
            BigInteger bigIntResult = bigIntOp.apply(a.toBigInteger());

            if (!long128Result.toBigInteger().equals(bigIntResult)) {
                reportError(operationName, bigIntResult.toString(), long128Result.toString());
            } else {
                System.out.println("✓ " + operationName + ": " + a + ", " + b);
            }
        } catch (Exception e) {
            // 区分溢出异常和错误异常
            try {
                // An exception from either side lands here and the BigInteger lambda is run again.
                // A Long128 failure where BigInteger succeeds counts as an error, while a case
                // where BigInteger also throws is dropped from testCount.
                bigIntOp.apply(a.toBigInteger());
                reportError(operationName, "BigInteger 成功", "Long128 异常: " + e.getMessage());
            } catch (Exception e2) {
                testCount--; // 不计入测试数
            }
        }
    }

    /**
     * Single-operand form of the method above with the same counting and exception rules; the ✓
     * line prints only the operand.
     */
    private static void testOperation(Long128 a, String operationName,
                                    Function<Long128, Long128> long128Op,
                                    Function<BigInteger, BigInteger> bigIntOp) {
        testCount++;
        try {
            Long128 long128Result = long128Op.apply(a);
            BigInteger bigIntResult = bigIntOp.apply(a.toBigInteger());

            if (!long128Result.toBigInteger().equals(bigIntResult)) {
                reportError(operationName, bigIntResult.toString(), long128Result.toString());
            } else {
                System.out.println("✓ " + operationName + ": " + a);
            }
        } catch (Exception e) {
            // 区分溢出异常和错误异常
            try {
                bigIntOp.apply(a.toBigInteger());
                reportError(operationName, "BigInteger 成功", "Long128 异常: " + e.getMessage());
            } catch (Exception e2) {
                testCount--; // 不计入测试数
            }
        }
    }

    /**
     * Raises only errorCount, because each caller has already counted the case in testCount.
     */
    private static void reportError(String operation, String expected, String actual) {
        errorCount++;
        System.out.println("❌ " + operation);
        System.out.println("   期望: " + expected);
        System.out.println("   实际: " + actual);
    }

}
