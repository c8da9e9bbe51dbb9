/*
 * Maps an integer code from 0 to 15 onto an int result. Codes 6 to 15 give the bitwise OR of two
 * single-code results: 6 gives 51 = 48 | 3, the results of codes 3 and 0, and both 14 and 15 give
 * 17 = 16 | 1. Any other code, negatives included, gives 0.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public class GravityConverter {
    public static int toGravity(int value) {
        switch (value) {
            case 0:
                return 3;
            case 1:
                return 5;
            case 2:
                return 1;
            case 3:
                return 48;
            case 4:
                return 80;
            case 5:
                return 16;
            case 6:
                return 51;
            case 7:
                return 83;
            case 8:
                return 19;
            case 9:
                return 53;
            case 10:
                return 85;
            case 11:
                return 21;
            case 12:
                return 49;
            case 13:
                return 81;
            case 14:
            case 15:
                return 17;
            default:
                return 0;
        }
    }
}
