/*
 * Implements an immutable signed 128-bit integer stored as two longs in two's complement form.
 * Addition and subtraction work word by word and carry between the words. Multiplication takes
 * magnitudes, sums 64x64-bit partial products modulo 2^128, and negates the result at the end.
 * Division, remainder and divideAndRemainder turn both operands into unsigned magnitudes. They use
 * a single unsigned long divide when both magnitudes fit in the low word, and otherwise a 128-step
 * restoring long division, before putting the signs back. Conversions from text and to decimal go
 * through BigInteger, and every operation returns a new or existing instance instead of changing
 * one.
 */
package org.zenrovel.math;

import java.math.BigInteger;

/**
 * 128位有符号整数类，支持完整的数学运算
 * 高64位是有符号整数，低64位是无符号整数
 */
public final class Long128 implements Comparable<Long128> {
    
    /**
     * The value held is high times 2^64 plus low read as unsigned; for example (-1, -5) is -5 and
     * (0, -1) is 2^64 - 1.
     */
    private final long high;  // 高64位，有符号
    private final long low;   // 低64位，无符号

    
    // 常用常量
    public static final Long128 ZERO = new Long128(0L, 0L);
    public static final Long128 ONE = new Long128(0L, 1L);
    public static final Long128 TWO = new Long128(0L, 2L);
    public static final Long128 TEN = new Long128(0L, 10L);
    /**
     * NEG_ONE has every bit set, MIN_VALUE only the top bit, and MAX_VALUE every bit but the top
     * one, which matches two's complement at 128 bits.
     */
    public static final Long128 NEG_ONE = new Long128(-1L, -1L);
    public static final Long128 MIN_VALUE = new Long128(Long.MIN_VALUE, 0L);
    public static final Long128 MAX_VALUE = new Long128(Long.MAX_VALUE, -1L);
    
    /**
     * 构造函数
     */
    public Long128(long high, long low) {
        this.high = high;
        this.low = low;
    }
    
    public Long128(long value) {
        // Sign-extends the long into the high word, so new Long128(-5) becomes (-1, -5) and keeps
        // the same numeric value.
        this.high = value < 0 ? -1L : 0L;
        this.low = value;
    }
    
    /**
     * 获取高64位
     */
    public long getHigh() {
        return high;
    }
    
    /**
     * 获取低64位
     */
    public long getLow() {
        return low;
    }
    
    /**
     * 从long创建Long128
     */
    public static Long128 valueOf(long value) {
        return new Long128(value);
    }
    
    /**
     * 从字符串创建Long128
     */
    public static Long128 valueOf(String s) {
        return valueOf(s, 10);
    }
    
    /**
     * Parsing is done by BigInteger, so malformed text raises NumberFormatException and values
     * outside the 128-bit range raise ArithmeticException from valueOf(BigInteger).
     */
    public static Long128 valueOf(String s, int radix) {
        // 使用BigInteger来解析字符串，然后转换为Long128
        BigInteger bigInt = new BigInteger(s, radix);
        return valueOf(bigInt);
    }
    
    /**
     * 从BigInteger创建Long128
     */
    public static Long128 valueOf(BigInteger bigInt) {
        // 检查是否适合128位
        BigInteger min = new BigInteger("-170141183460469231731687303715884105728");
        // With the line above, these are the bounds of the signed 128-bit range, so anything
        // outside is rejected rather than truncated.
        BigInteger max = new BigInteger("170141183460469231731687303715884105727");
        
        if (bigInt.compareTo(min) < 0 || bigInt.compareTo(max) > 0) {
            throw new ArithmeticException("BigInteger too large for 128-bit integer");
        }
        
        // 提取低64位和高64位
        long low = bigInt.longValue();
        // longValue keeps the low 64 bits of the two's complement form, and shiftRight(64) rounds
        // toward negative infinity, so for -1 both words come out as -1 and the pair keeps the
        // signed value.
        long high = bigInt.shiftRight(64).longValue();
        
        return new Long128(high, low);
    }    
    /**
     * The low sum wrapped exactly when it is unsigned-smaller than both inputs; for example an
     * all-ones low word plus 1 gives 0, so 1 is carried into the high word. Overflow past 128 bits
     * wraps like long arithmetic and does not throw.
     */
    public Long128 add(Long128 other) {
        long newLow = this.low + other.low;
        long newHigh = this.high + other.high;
        if (Long.compareUnsigned(newLow, this.low) < 0 && Long.compareUnsigned(newLow, other.low) < 0) {
            newHigh += 1;
        }
        return new Long128(newHigh, newLow);
    }
    
    /**
     * 减法运算
     */
    public Long128 subtract(Long128 other) {
        long newLow = this.low - other.low;
        long newHigh = this.high - other.high;
        // A borrow is needed when this low word is unsigned-smaller than the other; for example
        // (1, 0) minus (0, 1) gives an all-ones low word and high 0, which is 2^64 - 1.
        if (Long.compareUnsigned(this.low, other.low) < 0) {
            newHigh -= 1;
        }
        return new Long128(newHigh, newLow);
    }
    
    /**
     * 除法运算 - 优化的二进制长除法（支持有符号运算）
     * 时间复杂度：O(128) 固定迭代次数
     * 空间复杂度：O(1)
     */
    public Long128 divide(Long128 divisor) {
        // The zero divisor is checked first; a zero dividend then returns before any sign
        // handling.
        if (divisor.high == 0 && divisor.low == 0) {
            throw new ArithmeticException("Division by zero");
        }
        
        if (this.high == 0 && this.low == 0) {
            return ZERO;
        }
        
        // 处理 Long128.MIN_VALUE 除以 -1 的特殊情况，避免溢出
        if (this.high == MIN_VALUE.high && this.low == MIN_VALUE.low &&
            divisor.high == NEG_ONE.high && divisor.low == NEG_ONE.low) {
            throw new ArithmeticException("Division of MIN_VALUE by -1 would overflow");
        }
        
        // 处理符号
        boolean negative = (this.high < 0) ^ (divisor.high < 0);
        
        // 取绝对值进行无符号除法
        long dh = this.high;
        long dl = this.low;
        long vh = divisor.high;
        long vl = divisor.low;
        
        // Two's complement negation over 128 bits: invert both words, add 1 to the low word, and
        // carry into the high word only when the low word became 0. For (-1, 0), which is -2^64,
        // this gives (1, 0). MIN_VALUE keeps its bit pattern, which read as unsigned is its exact
        // magnitude 2^127.
        if (dh < 0) {
            dl = ~dl + 1;
            dh = ~dh + (dl == 0 ? 1 : 0);
        }
        if (vh < 0) {
            vl = ~vl + 1;
            vh = ~vh + (vl == 0 ? 1 : 0);
        }

        
        // 检查被除数是否小于除数
        if (compareUnsigned(dh, dl, vh, vl) < 0) {
            // A dividend magnitude smaller than the divisor's makes the quotient zero after
            // truncation.
            return ZERO;
        }
        
        // 特殊情况：被除数和除数都在64位范围内
        if (dh == 0 && vh == 0) {
            // Both magnitudes fit in one unsigned word, so Long.divideUnsigned gives the exact
            // quotient without the bit loop. Because the dividend is at least the divisor here,
            // the quotient is at least 1, so the pair (-1, -quotient) equals -quotient; for -100 /
            // 25 the quotient is 4 and the pair returned is (-1, -4).
            long quotient = Long.divideUnsigned(dl, vl);
            
            // 应用符号
            if (negative) {
                return new Long128(-1L, -quotient);
            } else {
                return new Long128(0L, quotient);
            }
        }
        
        // 使用优化的二进制长除法
        long[] result = optimizedBinaryDivideAndRemainder(dh, dl, vh, vl);
        // Indexes 0 and 1 of the returned array hold the quotient's high and low words; 2 and 3
        // hold the remainder.
        long qh = result[0];
        long ql = result[1];
        
        // 应用符号
        if (negative) {
            // 手动计算负号
            ql = ~ql + 1;
            qh = ~qh + (ql == 0 ? 1 : 0);
        }
        
        return new Long128(qh, ql);
    }
    
    /**
     * 取模运算
     */
    public Long128 remainder(Long128 divisor) {
        // The remainder takes the sign of the dividend only, as with Java's % operator, so -7
        // remainder 3 is -1 and 7 remainder -3 is 1.
        if (divisor.high == 0 && divisor.low == 0) {
            throw new ArithmeticException("Division by zero");
        }
        
        if (this.high == 0 && this.low == 0) {
            return ZERO;
        }
        
        // 处理符号
        boolean negative = this.high < 0;
        
        // 取绝对值进行无符号运算
        long dh = this.high;
        long dl = this.low;
        long vh = divisor.high;
        long vl = divisor.low;
        
        if (dh < 0) {
            dl = ~dl + 1;
            dh = ~dh + (dl == 0 ? 1 : 0);
        }
        if (vh < 0) {
            vl = ~vl + 1;
            vh = ~vh + (vl == 0 ? 1 : 0);
        }
        
        // 检查被除数是否小于除数
        if (compareUnsigned(dh, dl, vh, vl) < 0) {
            // The dividend's magnitude is below the divisor's, so the whole dividend, with its own
            // sign, is the remainder.
            return this;
        }
        
        // 特殊情况：被除数和除数都在64位范围内
        if (dh == 0 && vh == 0) {
            // Example: -7 remainder 3 gives 7 % 3 = 1 and then (-1, -1), which is -1. A zero
            // remainder must keep high at 0, since (-1, 0) would read as -2^64.
            long remainder = Long.remainderUnsigned(dl, vl);
            
            // 应用符号
            if (negative) {
                // 手动计算负号（余数为0时结果仍为0）
                return new Long128(remainder == 0 ? 0L : -1L, -remainder);
            } else {
                return new Long128(0L, remainder);
            }
        }
        
        // 使用优化的二进制长除法
        long[] remainder = optimizedBinaryDivideAndRemainder(dh, dl, vh, vl);
        // Only the remainder words of the long division are used here.
        long rh = remainder[2];
        long rl = remainder[3];
        
        // 应用符号
        if (negative) {
            // 手动计算负号
            rl = ~rl + 1;
            // Negating a zero remainder gives 0 again: the low word stays 0 and the carry turns
            // the inverted high word back to 0.
            rh = ~rh + (rl == 0 ? 1 : 0);
        }
        
        return new Long128(rh, rl);
    }
    
    /**
     * 同时计算商和余数
     */
    public Long128[] divideAndRemainder(Long128 divisor) {
        // Follows the same sign rules as divide and remainder in one pass. -7 and 2 give {-3, -1},
        // so within range quotient times divisor plus remainder gives back the dividend.
        if (divisor.high == 0 && divisor.low == 0) {
            throw new ArithmeticException("Division by zero");
        }
        
        if (this.high == 0 && this.low == 0) {
            return new Long128[]{ZERO, ZERO};
        }
        
        // 处理符号
        boolean quotientNegative = (this.high < 0) ^ (divisor.high < 0);
        boolean remainderNegative = this.high < 0;
        
        // 取绝对值进行无符号运算
        long dh = this.high;
        long dl = this.low;
        long vh = divisor.high;
        long vl = divisor.low;
        
        if (dh < 0) {
            dl = ~dl + 1;
            dh = ~dh + (dl == 0 ? 1 : 0);
        }
        if (vh < 0) {
            vl = ~vl + 1;
            vh = ~vh + (vl == 0 ? 1 : 0);
        }
        
        // 检查被除数是否小于除数
        if (compareUnsigned(dh, dl, vh, vl) < 0) {
            // This is the same early exit as in remainder: a zero quotient, with the dividend
            // itself as the remainder.
            return new Long128[]{ZERO, this};
        }
        
        // 特殊情况：被除数和除数都在64位范围内
        if (dh == 0 && vh == 0) {
            // In the one-word fast path both results come from unsigned long division before the
            // signs are applied.
            long quotient = Long.divideUnsigned(dl, vl);
            long remainder = Long.remainderUnsigned(dl, vl);
            
            // 应用符号
            Long128 quotient128;
            if (quotientNegative) {
                // 手动计算负号
                quotient128 = new Long128(-1L, -quotient);
            } else {
                quotient128 = new Long128(0L, quotient);
            }
            
            Long128 remainder128;
            if (remainderNegative) {
                // 手动计算负号（余数为0时结果仍为0）
                remainder128 = new Long128(remainder == 0 ? 0L : -1L, -remainder);
            } else {
                remainder128 = new Long128(0L, remainder);
            }
            
            return new Long128[]{quotient128, remainder128};
        }
        
        // 使用优化的二进制长除法
        long[] result = optimizedBinaryDivideAndRemainder(dh, dl, vh, vl);
        long qh = result[0];
        long ql = result[1];
        long rh = result[2];
        long rl = result[3];
        
        // 应用符号
        if (quotientNegative) {
            // 手动计算负号
            ql = ~ql + 1;
            qh = ~qh + (ql == 0 ? 1 : 0);
        }
        if (remainderNegative) {
            // 手动计算负号
            rl = ~rl + 1;
            rh = ~rh + (rl == 0 ? 1 : 0);
        }
        
        return new Long128[]{new Long128(qh, ql), new Long128(rh, rl)};
    }
    
    /**
     * 无符号比较
     */
    private static int compareUnsigned(long h1, long l1, long h2, long l2) {
        // Orders two 128-bit values given as word pairs, treating both words as unsigned. On
        // magnitudes this makes MIN_VALUE's pattern rank as 2^127, above every positive value.
        if (h1 != h2) {
            return Long.compareUnsigned(h1, h2);
        }
        return Long.compareUnsigned(l1, l2);
    }
    
    /**
     * 优化的二进制长除法算法
     * 使用固定128次迭代，更接近硬件实现
     * 时间复杂度：O(128) 固定
     */
    private static long[] optimizedBinaryDivideAndRemainder(long dh, long dl, long vh, long vl) {
        // 使用4个64位寄存器：qh, ql, rh, rl
        long qh = 0L, ql = 0L;  // 商（128位）
        // Restoring binary long division on unsigned 128-bit magnitudes. Each of the 128 steps
        // shifts the next dividend bit, from bit 127 down to bit 0, into the running remainder,
        // then subtracts the divisor when it fits and sets that quotient bit. Callers pass
        // magnitudes of signed values, so the divisor is at most 2^127 and the doubled remainder
        // plus one bit always fits in 128 bits.
        long rh = 0L, rl = 0L;  // 余数（128位）
        
        // 固定128次迭代（类似硬件实现）
        for (int i = 127; i >= 0; i--) {
            // 将被除数的当前位移入余数
            // 余数左移1位
            rh = (rh << 1) | (rl >>> 63);
            // The top bit of the low word has just moved into the high word, so the two words
            // together shift left as one 128-bit value.
            rl <<= 1;
            
            // 从被除数中取出当前位
            if (i >= 64) {
                // 从高64位取位
                if (((dh >> (i - 64)) & 1L) != 0) {
                    rl |= 1L;
                }
            } else {
                // 从低64位取位
                if (((dl >> i) & 1L) != 0) {
                    // Bits 0 to 63 come from the low word and 64 to 127 from the high word; the
                    // signed shift in both branches does no harm because the mask keeps a single
                    // bit.
                    rl |= 1L;
                }
            }
            
            // 检查余数是否大于等于除数
            boolean ge;
            // Unsigned 128-bit test of remainder >= divisor: the high words decide unless they are
            // equal, and then the low words decide, with equality counting as fitting.
            if (rh != vh) {
                ge = Long.compareUnsigned(rh, vh) > 0;
            } else {
                ge = Long.compareUnsigned(rl, vl) >= 0;
            }
            
            if (ge) {
                // 余数减去除数
                long newRl = rl - vl;
                // Subtraction with borrow as in subtract(); the borrow test reads the old low
                // word, so it has to run before rl is overwritten.
                long newRh = rh - vh;
                if (Long.compareUnsigned(rl, vl) < 0) {
                    newRh -= 1;
                }
                rh = newRh;
                rl = newRl;
                
                // 设置商的对应位
                if (i >= 64) {
                    // For 13 / 5, the bits 1, 1, 0, 1 give remainders 1, 3, 6 and then 3. Only at
                    // 6 does 5 fit, which leaves 1 and sets quotient bit 1, so the result is
                    // quotient 2, remainder 3.
                    qh |= (1L << (i - 64));
                } else {
                    ql |= (1L << i);
                }
            }
        }
        
        // The array holds the quotient, then the remainder, each as its high word followed by its
        // low word.
        return new long[]{qh, ql, rh, rl};
    }
    
    /**
     * 转换为指定进制的字符串
     */
    public String toString(int radix) {
        // A radix outside Character's range falls back to decimal instead of throwing.
        if (radix < Character.MIN_RADIX || radix > Character.MAX_RADIX) {
            radix = 10;
        }
        
        if (isZero()) {
            return "0";
        }
        
        // Base 10 and MIN_VALUE, whose magnitude has no positive Long128, go through BigInteger.
        if (radix == 10 || this.equals(MIN_VALUE)) {
            return toBigInteger().toString(radix);
        }
        
        // 逐位取余数生成各位数字
        StringBuilder sb = new StringBuilder();
        // Other radixes work on the magnitude.
        Long128 temp = this.isNegative() ? this.negate() : this;
        
        // Each round takes off the least significant digit by dividing by the radix and puts it in
        // front. For example, 255 in base 16 gives remainder 15 (f) and quotient 15, then f again,
        // so the text is ff. For -255 the magnitude is converted and the minus sign is added
        // afterwards.
        while (!temp.isZero()) {
            Long128[] divResult = temp.divideAndRemainder(radix);
            // The remainder is below the radix, which is at most 36, so its low word holds the
            // whole digit.
            int digit = (int) divResult[1].low;
            sb.insert(0, Character.forDigit(digit, radix));
            temp = divResult[0];
        }
        
        if (this.isNegative()) {
            sb.insert(0, '-');
        }
        
        return sb.toString();
    }
    
    /**
     * 加法运算
     */
    public Long128 add(long value) {
        // The long is sign-extended first, so add(-1) subtracts one.
        return this.add(new Long128(value));
    }
    
    /**
     * 减法运算
     */
    public Long128 subtract(long value) {
        return this.subtract(new Long128(value));
    }
    
    /**
     * 乘法运算
     */
    public Long128 multiply(Long128 other) {
        // 处理负数情况
        boolean negative = this.isNegative() ^ other.isNegative();
        // x * -1 is negate(), which throws for MIN_VALUE, as +2^127 has no Long128.
        if (other.equals(NEG_ONE)) {
            return this.negate();
        }
        if (this.equals(NEG_ONE)) {
            return other.negate();
        }
        // Wrapping negation: the magnitude of MIN_VALUE stays 0x8000...0000, which is right when
        // read as unsigned, and a product of -2^127 wraps back to MIN_VALUE.
        Long128 absThis = this.isNegative() ? this.not().add(ONE) : this;
        Long128 absOther = other.isNegative() ? other.not().add(ONE) : other;
        
        // 特殊情况优化
        if (this.high == 0 && other.high == 0) {
            // 两个都是64位以内的数
            Long128 result = multiply64BitLow(absThis.low, absOther.low);
            // With both high words zero, each operand is non-negative and below 2^64, so one
            // 64x64-bit unsigned product gives the exact answer.
            return negative ? result.not().add(ONE) : result;
        }
        
        Long128 result;
        // When the other magnitude fits in one word, the cheaper routine skips the partial
        // products that involve its high word. For example, -3 * 4 takes magnitudes 3 and 4, gets
        // 12 here, and the final negation turns it into -12.
        if (absOther.high == 0) {
            result = multiplyBy64BitUnrolled(absThis, absOther);
        } else {
            result = multiply64BitUnrolled(absThis, absOther);
        }
        
        // The product is kept modulo 2^128 and only then negated, so results beyond the signed
        // range wrap instead of throwing.
        return negative ? result.not().add(ONE) : result;
    }

    /**
     * 64位x64位无符号乘法
     * 
     * @param xlow 第一个操作数（低64位）
     * @param ylow 第二个操作数（低64位）
     * @return 128位乘积结果
     */
    private Long128 multiply64BitLow(long xlow, long ylow) {
        // 计算64位x64位乘法的部分积
        long xlyl_low = xlow * ylow;
        // Math.unsignedMultiplyHigh returns the upper 64 bits of the full unsigned 128-bit
        // product, and plain multiplication gives the lower 64.
        long xlyl_high = Math.unsignedMultiplyHigh(xlow, ylow);
        
        return new Long128(xlyl_high, xlyl_low);
    }

    
    /**
     * 按高低两部分比较是否相等
     * 
     * @param high 比较值的高64位
     * @param low  比较值的低64位
     * @return 如果当前值等于比较值返回true，否则返回false
     */
    private boolean equals(int high, int low) {
        // The int arguments are widened with sign extension before they are compared with the long
        // words.
        return this.high == high && this.low == low;
    }
    

    /**
     * 64位x128位乘法
     * 
     * @param x 第一个操作数（128位）
     * @param y 第二个操作数（64位，作为低64位）
     * @return 192位乘积结果，但由于low只有64位，结果截断为128位
     */
    private static Long128 multiplyBy64BitUnrolled(Long128 x, Long128 y) {
        // 计算64位x64位乘法的部分积
        long xlyl_low = x.low * y.low;
        // x times a one-word y is xl*yl plus xh*yl shifted left by 64 bits. Only bits below 2^128
        // are kept, so the upper half of xh*yl lies outside the result.
        long xlyl_high = Math.unsignedMultiplyHigh(x.low, y.low);
        long xhyl_low = x.high * y.low;
        long xhyl_high = Math.unsignedMultiplyHigh(x.high, y.low);
                
        long acc0 = 0L, acc1 = 0L, acc2 = 0L; // 累加器
        
        acc0 += xlyl_low;
        acc1 += xlyl_high;
        if (Long.compareUnsigned(acc0, xlyl_low) < 0) {
            acc1 += 1;
        }

        // acc1 collects the upper half of xl*yl plus the lower half of xh*yl; a carry out of it
        // belongs at 2^128 and does not reach the returned pair.
        long temp = acc1;
        acc1 += xhyl_low;
        if (Long.compareUnsigned(acc1, temp) < 0) {
            acc2 += 1;
        }

        acc2 += xhyl_high;

        return new Long128(acc1, acc0);
    }

    /**
     * 128位x128位乘法
     * 
     * @param x 第一个操作数（128位）
     * @param y 第二个操作数（128位）
     * @return 乘积结果，截断为128位
     */
    private static Long128 multiply64BitUnrolled(Long128 x, Long128 y) {
        // 计算64位x64位乘法的部分积
        long xlyl_low = x.low * y.low;
        // The full product is xl*yl + (xh*yl + xl*yh)*2^64 + xh*yh*2^128. Modulo 2^128, only xl*yl
        // and the lower halves of the two cross products count, which is why the upper half of
        // xh*yh is never computed.
        long xlyl_high = Math.unsignedMultiplyHigh(x.low, y.low);
        long xhyl_low = x.high * y.low;
        long xhyl_high = Math.unsignedMultiplyHigh(x.high, y.low);
        long xlyh_low = x.low * y.high;
        long xlyh_high = Math.unsignedMultiplyHigh(x.low, y.high);
        long xhyh_low = x.high * y.high;
        
        long acc0 = 0L, acc1 = 0L, acc2 = 0L; // 累加器
        
        acc0 += xlyl_low;
 
        acc1 += xlyl_high;
        if (Long.compareUnsigned(acc0, xlyl_low) < 0) {
            acc1 += 1;
        }
        
        long temp = acc1;
        acc1 += xhyl_low;
        if (Long.compareUnsigned(acc1, temp) < 0) {
            acc2 += 1;
        }
        
        acc2 += xhyl_high;
        temp = acc1;
        // Both cross products land on the high word; each addition may wrap, and that carry
        // belongs at 2^128.
        acc1 += xlyh_low;
        if (Long.compareUnsigned(acc1, temp) < 0) {
            acc2 += 1;
        }

        acc2 += xlyh_high;
        acc2 += xhyh_low;
        
        
        // Cutting the result to the low 128 bits matches two's complement wrapping, which is what
        // lets multiply work on magnitudes and negate at the end.
        return new Long128(acc1, acc0);
    }

    
    /**
     * 乘法运算
     */
    public Long128 multiply(long value) {
        return this.multiply(new Long128(value));
    }
    
    /**
     * 除法运算
     */
    public Long128 divide(long value) {
        return this.divide(new Long128(value));
    }
    
    /**
     * 取模运算
     * 返回一个非负的模值，即使被除数是负数
     * 
     * @param divisor 除数（必须为正数）
     * @return 模值（总是非负的）
     */
    public Long128 mod(Long128 divisor) {
        // 检查除数是否为正数
        if (divisor.isNegative() || divisor.isZero()) {
            throw new ArithmeticException("Modulus must be positive");
        }
        
        // 计算余数
        Long128 remainder = this.remainder(divisor);
        
        // 如果余数为负数，加上除数使其变为非负数
        if (remainder.isNegative()) {
            // The remainder has the dividend's sign and a magnitude below the divisor, so one
            // addition lands it in [0, divisor). For example, -7 mod 3 gives remainder -1, then -1
            // + 3 = 2.
            remainder = remainder.add(divisor);
        }
        
        return remainder;
    }
    
    /**
     * 取模运算（long类型参数）
     * 返回一个非负的模值，即使被除数是负数
     * 
     * @param divisor 除数（必须为正数）
     * @return 模值（总是非负的）
     */
    public Long128 mod(long divisor) {
        // Zero or negative longs are rejected by mod(Long128).
        return this.mod(new Long128(divisor));
    }
    
    /**
     * 取模运算
     */
    public Long128 remainder(long value) {
        return this.remainder(new Long128(value));
    }
    
    /**
     * 同时计算商和余数
     */
    public Long128[] divideAndRemainder(long value) {
        return this.divideAndRemainder(new Long128(value));
    }

    /**
     * 取反运算
     */
    public Long128 negate() {
        // -MIN_VALUE would be 2^127, one past MAX_VALUE, so it is rejected; every other value
        // negates as its bitwise complement plus one.
        if (this.equals(MIN_VALUE)) {
            throw new ArithmeticException("Negation of MIN_VALUE would overflow");
        }
        return this.not().add(ONE);
    }

    /**
     * 绝对值
     */
    public Long128 abs() {
        // abs() therefore throws for MIN_VALUE.
        return this.isNegative() ? this.negate() : this;
    }
    
    /**
     * 符号函数
     */
    public int signum() {
        if (this.equals(ZERO)) {
            return 0;
        }
        return this.isNegative() ? -1 : 1;
    }
    
    // 位运算
    
    /**
     * 按位与
     */
    public Long128 and(Long128 other) {
        return new Long128(this.high & other.high, this.low & other.low);
    }
    
    /**
     * 按位或
     */
    public Long128 or(Long128 other) {
        return new Long128(this.high | other.high, this.low | other.low);
    }
    
    /**
     * 按位异或
     */
    public Long128 xor(Long128 other) {
        return new Long128(this.high ^ other.high, this.low ^ other.low);
    }
    
    /**
     * 按位取反
     */
    public Long128 not() {
        return new Long128(~this.high, ~this.low);
    }
    
    /**
     * 左移
     */
    public Long128 shiftLeft(int n) {
        // A negative count shifts the other way, so shiftLeft(-3) equals shiftRight(3), which is
        // arithmetic.
        if (n < 0) {
            return this.shiftRight(-n);
        }
        
        // n = 0 must return here: Java masks long shift counts to six bits, so low >>> (64 - 0)
        // below would shift by 0 and OR the whole low word into the high word.
        if (n == 0) {
            return this;
        }
        
        if (n >= 128) {
            return ZERO;
        }
        
        if (n >= 64) {
            // From 64 on, the low word alone supplies the high word and the low word becomes 0; n
            // = 64 moves low into high unchanged.
            return new Long128(this.low << (n - 64), 0);
        }
        
        // The top n bits of the low word move into the bottom of the high word; for example, n = 4
        // carries the low word's highest four bits across.
        long newHigh = (this.high << n) | (this.low >>> (64 - n));
        long newLow = this.low << n;
        return new Long128(newHigh, newLow);
    }
    
    /**
     * 右移（算术右移）
     */
    public Long128 shiftRight(int n) {
        if (n < 0) {
            return this.shiftLeft(-n);
        }
        
        // As in shiftLeft, 0 is handled here because high << 64 would act as high << 0 in the line
        // below.
        if (n == 0) {
            return this;
        }
        
        if (n >= 128) {
            // Shifting by 128 or more leaves only copies of the sign bit, so the result is -1 or
            // 0.
            return this.isNegative() ? NEG_ONE : ZERO;
        }
        
        if (n >= 64) {
            // high >> 63 fills the high word with the sign, 0 or -1, and the low word takes the
            // high word shifted arithmetically.
            return new Long128(this.high >> 63, this.high >> (n - 64));
        }
        
        // The high word's low bits enter the top of the low word, and the high word shifts
        // arithmetically to keep the sign.
        long newLow = (this.low >>> n) | (this.high << (64 - n));
        long newHigh = this.high >> n;
        return new Long128(newHigh, newLow);
    }
    
    // 比较运算
    
    /**
     * 比较
     */
    @Override
    public int compareTo(Long128 other) {
        // High words compare as signed, which puts negatives first; equal high words fall back to
        // an unsigned compare of the low words, so (0, -1), which is 2^64 - 1, ranks above (0, 1).
        if (this.high == other.high) {
            return Long.compareUnsigned(this.low, other.low);
        }
        return Long.compare(this.high, other.high);
    }
    
    /**
     * 最小值
     */
    public static Long128 min(Long128 a, Long128 b) {
        // On a tie the first argument is returned, just as the instance forms return this.
        return a.compareTo(b) <= 0 ? a : b;
    }
    
    /**
     * 最大值
     */
    public static Long128 max(Long128 a, Long128 b) {
        return a.compareTo(b) >= 0 ? a : b;
    }
    
    /**
     * 最小值（实例方法）
     */
    public Long128 min(Long128 other) {
        return this.compareTo(other) <= 0 ? this : other;
    }
    
    /**
     * 最大值（实例方法）
     */
    public Long128 max(Long128 other) {
        return this.compareTo(other) >= 0 ? this : other;
    }
    
    // Object方法
    
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        Long128 other = (Long128) obj;
        if (this.high != other.high) {
            return false;
        }
        if (this.low != other.low) {
            return false;
        }
        return true;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each word is folded to 32 bits the way Long.hashCode does it, then the two are combined
        // with the usual multiplier 31, so equal pairs give equal hashes.
        result = prime * result + (int) (high ^ (high >>> 32));
        result = prime * result + (int) (low ^ (low >>> 32));
        return result;
    }
    
    // 辅助方法
    
    /**
     * 检查是否为负数
     */
    public boolean isNegative() {
        return this.high < 0;
    }
    
    /**
     * 检查是否为零
     */
    public boolean isZero() {
        return this.high == 0 && this.low == 0;
    }
    
    /**
     * 检查是否为正数
     */
    public boolean isPositive() {
        return !this.isNegative() && !this.isZero();
    }
    
    /**
     * 获取长整型值（可能丢失高64位）
     */
    public long longValue() {
        // For any value in the long range the high word is only sign extension, so the low word is
        // the exact value; otherwise the top 64 bits are dropped.
        return this.low;
    }
    
    /**
     * 获取整型值（可能丢失高96位）
     */
    public int intValue() {
        // Keeps the low 32 bits of the low word.
        return (int) this.low;
    }
    
    /**
     * 获取浮点数
     */
    public float floatValue() {
        return (float) this.doubleValue();
    }
    
    public double doubleValue() {
        // MIN_VALUE has no abs(); the sum below gives it exactly.
        if (this.isNegative() && !this.equals(MIN_VALUE)) {
            Long128 abs = this.abs();
            return -abs.doubleValue();
        }
        
        // Each word is converted on its own and the high word is scaled by 2^64, which is exact;
        // rounding happens at the conversions and at the sum. For MIN_VALUE this is exactly -2^127
        // plus 0.
        return this.high * Math.pow(2, 64) + toUnsignedDouble(this.low);
    }
    
    /**
     * A negative long here stands for an unsigned value of 2^63 or more. Halving with >>> brings
     * it into the positive range, the double doubles it, and the dropped lowest bit is added back,
     * so -1 maps to about 2^64.
     */
    public static double toUnsignedDouble(long value) {
        if (value >= 0) {
            return value;
        } else {
            long unsignedHigh = value >>> 1;
            long unsignedLow = value & 1;
            return unsignedHigh * 2.0 + unsignedLow;
        }
    }
    
    /**
     * 获取BigInteger表示
     */
    public BigInteger toBigInteger() {
        // The 16 big-endian bytes are a two's complement image, which is the form
        // BigInteger(byte[]) reads, so the sign carries over.
        byte[] bytes = toByteArray();
        return new BigInteger(bytes);
    }
    
    /**
     * 转换为字节数组（大端序）
     */
    public byte[] toByteArray() {
        byte[] bytes = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Byte i of each word is taken from bit 56 - 8i downward: the high word fills bytes 0
            // to 7 and the low word bytes 8 to 15.
            bytes[i] = (byte) (this.high >>> (56 - i * 8));
            bytes[i + 8] = (byte) (this.low >>> (56 - i * 8));
        }
        return bytes;
    }
    
    @Override
    public String toString() {
        return toString(10);
    }
    
    /**
     * 转换为十六进制字符串
     */
    public String toHexString() {
        // Values with a zero high word print 16 hex digits. All others, negatives included, print
        // both words as 32 digits of raw two's complement bits with no minus sign, so -1 shows 32
        // f digits.
        if (this.high == 0) {
            return String.format("0x%016x", this.low);
        }
        return String.format("0x%016x%016x", this.high, this.low);
    }
    
    /**
     * 获取指定位置的比特位（0-127）
     * @param position 位位置，0为最低位
     * @return 指定位置的比特值（0或1）
     * @throws IllegalArgumentException 如果位位置不在0-127范围内
     */
    private int getBit(int position) {
        if (position < 0 || position >= 128) {
            throw new IllegalArgumentException("Position must be between 0 and 127");
        }
        
        // Positions 64 to 127 index the high word; the mask keeps one bit, so the arithmetic shift
        // on a negative word still gives 0 or 1.
        if (position >= 64) {
            // 从高64位获取比特
            return (int) ((this.high >> (position - 64)) & 1L);
        } else {
            // 从低64位获取比特
            return (int) ((this.low >> position) & 1L);
        }
    }
    
    /**
     * 设置指定位置的比特位（0-127）
     * @param position 位位置，0为最低位
     * @return 设置比特位后的新Long128对象
     * @throws IllegalArgumentException 如果位位置不在0-127范围内
     */
    public Long128 setBit(int position) {
        // Returns a new value with the bit ORed in; setting bit 127 makes the value negative.
        if (position < 0 || position >= 128) {
            throw new IllegalArgumentException("Position must be between 0 and 127");
        }
        
        if (position >= 64) {
            // 在高64位设置比特
            return new Long128(this.high | (1L << (position - 64)), this.low);
        } else {
            // 在低64位设置比特
            return new Long128(this.high, this.low | (1L << position));
        }
    }
       
    /**
     * 静态方法：从字符串解析Long128
     */
    public static Long128 parseLong128(String s) {
        // Parses the same way as valueOf(String), so bad text raises NumberFormatException and
        // out-of-range values raise ArithmeticException.
        return valueOf(s);
    }
    
    /**
     * 静态方法：从字符串解析Long128（带进制）
     */
    public static Long128 parseLong128(String s, int radix) {
        return valueOf(s, radix);
    }
    
    // 测试方法
    public static void main(String[] args) {
        // Prints a few division checks, a quotient-and-remainder round trip, and a rough timing
        // comparison with BigInteger.
        System.out.println("=== 优化后的除法测试 ===\n");
        
        // 基本测试
        Long128 a = new Long128(100);
        Long128 b = new Long128(25);
        System.out.println("100 / 25 = " + a.divide(b) + " (期望: 4)");
        
        Long128 c = new Long128(-100);
        System.out.println("-100 / 25 = " + c.divide(b) + " (期望: -4)");
        
        // 大数测试
        Long128 big1 = new Long128(0x01234567_89ABCDEFL, 0xFEDCBA98_76543210L);
        // A single set bit in the high word makes this divisor a power of two, so the quotient is
        // big1's upper bits and the remainder its lower bits.
        Long128 big2 = new Long128(0x10000000_00000000L, 0L); // 2^60
        
        System.out.println("大数除法测试:");
        System.out.println("被除数: " + big1.toHexString());
        System.out.println("除数: " + big2.toHexString());
        
        Long128 quotient = big1.divide(big2);
        Long128 remainder = big1.remainder(big2);
        
        System.out.println("商: " + quotient.toHexString());
        System.out.println("余数: " + remainder.toHexString());
        
        // 验证
        Long128 product = quotient.multiply(big2).add(remainder);
        System.out.println("验证: 商*除数 + 余数 = " + product.toHexString());
        // quotient * divisor + remainder must give back the dividend, so true here shows that
        // divide, remainder and multiply agree.
        System.out.println("验证结果: " + product.equals(big1));
        
        // 性能测试
        System.out.println("\n=== 性能测试 ===");
        int iterations = 100000;
        Long128 x = new Long128(1234567890123456789L);
        Long128 y = new Long128(987654321L);
        
        // Both operands fit in one word, so this loop times the one-word fast path, not the
        // 128-step bit loop.
        long startTime = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            x.divide(y);
        }
        long endTime = System.nanoTime();
        // Nanoseconds divided by iterations times 1000 gives microseconds per call.
        System.out.println("除法平均时间: " + 
            (endTime - startTime) / (iterations * 1000.0) + " 微秒");
        
        // 对比BigInteger
        BigInteger bigX = new BigInteger("1234567890123456789");
        BigInteger bigY = new BigInteger("987654321");
        
        startTime = System.nanoTime();
        for (int i = 0; i < iterations; i++) {
            bigX.divide(bigY);
        }
        endTime = System.nanoTime();
        System.out.println("BigInteger 除法平均时间: " + 
            (endTime - startTime) / (iterations * 1000.0) + " 微秒");
    }
}
