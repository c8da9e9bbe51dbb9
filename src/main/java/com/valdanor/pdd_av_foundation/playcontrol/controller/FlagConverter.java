/*
 * Translates a mode index from 0 to 9 into a single power-of-two flag bit, a different bit for
 * each index, so results can be OR-ed into one flag word.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

public class FlagConverter {
    // Maps a mode index to its flag bit; unknown modes map to 0.
    public static int toFlag(int mode) {
        int flags = 0;
        // For example toFlag(3) returns 256, while toFlag(10) or toFlag(-1) returns 0.
        switch (mode) {
            case 0:
                flags |= 2;
                break;
            case 1:
                flags |= 4;
                break;
            case 2:
                flags |= 16;
                break;
            case 3:
                flags |= 256;
                break;
            case 4:
                flags |= 64;
                break;
            case 5:
                flags |= 128;
                break;
            case 6:
                flags |= 1;
                break;
            case 7:
                flags |= 512;
                break;
            case 8:
                flags |= 32;
                break;
            case 9:
                flags |= 1024;
            default:

        }
        return flags;
    }
}
