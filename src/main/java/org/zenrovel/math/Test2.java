/*
 * Prints the unsigned byte of 15*15 = 225 and the unsigned 64-bit product of two 0xffffffff
 * values.
 */
package org.zenrovel.math;

public class Test2 {
    public static void main(String[] args) {

        byte aa =0b1111;
        byte bb =0b1111;
        byte cc= (byte) (aa*bb);
        System.out.println(Byte.toUnsignedInt(cc));

        long a = 0xffffffffL;
        long b = 0xffffffffL;
        long c= (a*b);
        System.out.println(Long.toUnsignedString(c));


    }
}
