/*
 * Collects int parameter codes as constants in the nested ParamCode class; the outer class has no
 * members of its own. Values are grouped by hex range: general settings at 0x19 and below,
 * per-symbology blocks from 0x101 up, and shared options in the 0x38x, 0x39x and 0x3Ax ranges. No
 * two constants share a value. Because static final int constants are inlined into the code that
 * uses them, a changed value only reaches callers once they are recompiled.
 */
package com.brivavio.scanner;

public class ScannerParams {

    public static final class ParamCode {

        /**
         * General settings use 0x01 through 0x19, with 0x05 unused, so a new general code can take
         * 0x05 or 0x1A without clashing.
         */
        public static final int LASTER_ONTIME = 0x01;
        public static final int SCAN_ANGLE = 0x02;
        public static final int TIMEOUT_SAMESYMBOL = 0x03;
        public static final int SECURITY_LEVEL = 0x04;
        public static final int BIDIRECTIONAL = 0x06;
        public static final int LIGHTS = 0x07;
        public static final int LCD_DISPLAY = 0x08;
        public static final int ILLUMINATION_LEVEL = 0x09;
        public static final int DECODETIMEOUT = 0x0A;
        public static final int ADAPTIVE_SCANNING = 0x0B;
        public static final int CONTINUOUS_SCAN_FLAGS = 0x0C;
        public static final int EXP_LEVEL = 0x0D;
        public static final int PICKLIST_MODE = 0x0E;
        public static final int AIM_ACCURACY_LEVEL = 0x0F;
        public static final int GS1_AI_SEPARATOR = 0x10;
        public static final int TRANSFER_AIM_ID = 0x11;
        public static final int INVERSE_MODE = 0x12;
        public static final int LOW_POWER_DELAY_TIME = 0x13;
        public static final int HOLD_SCANNING_TIME_OUT = 0x14;
        public static final int SCAN_AIMER_ON = 0x15;
        public static final int BRIGHTNESS_LEVEL = 0x16;
        public static final int SCAN_TIME_OUT = 0x17;
        public static final int UP_SCAN = 0x18;
        public static final int UP_SCAN_AIMER = 0x19;

        /**
         * These three take 0x321 to 0x323 but are declared in the order 0x321, 0x323, 0x322, so
         * declaration order is not value order here.
         */
        public static final int FACTORY_DEFAULT = 0x321;
        public static final int SCAN_LED_FLASHING_ENABLE = 0x323;
        public static final int CODE_CHARSET = 0x322;

        /**
         * This block runs from 0x101 to 0x11B with no gaps, 27 codes in all.
         */
        public static final int UPCA = 0x101;
        public static final int UPCE = 0x102;
        public static final int UPCE1 = 0x103;
        public static final int EAN8 = 0x104;
        public static final int EAN13 = 0x105;
        public static final int BOOKLAND = 0x106;
        public static final int UPCA_CHK = 0x107;
        public static final int UPCE_CHK = 0x108;
        public static final int UPCE1_CHK = 0x109;
        /**
         * EAN8_CHK_SEND (0x10B) is declared before EAN13_CHK_SEND (0x10A); these two are the only
         * out-of-order pair in this block.
         */
        public static final int EAN8_CHK_SEND = 0x10B;
        public static final int EAN13_CHK_SEND = 0x10A;
        public static final int UPCA_PREAM = 0x10C;
        public static final int UPCE_PREAM = 0x10D;
        public static final int UPCE1_PREAM = 0x10E;
        public static final int UPCE_TO_A = 0x10F;
        public static final int UPCE1_TO_A = 0x110;
        public static final int EAN8_TO_13 = 0x111;
        public static final int COUPON = 0x112;
        public static final int UPCE_EXPANDED = 0x113;
        public static final int UPCA_2CHAR_ADDENDA = 0x114;
        public static final int UPCA_5CHAR_ADDENDA = 0x115;
        public static final int UPCE_2CHAR_ADDENDA = 0x116;
        public static final int UPCE_5CHAR_ADDENDA = 0x117;
        public static final int EAN13_2CHAR_ADDENDA = 0x118;
        public static final int EAN13_5CHAR_ADDENDA = 0x119;
        public static final int EAN8_2CHAR_ADDENDA = 0x11A;
        public static final int EAN8_5CHAR_ADDENDA = 0x11B;

        /**
         * Most symbology blocks follow one pattern: a base value ending in 1, LEN_MIN at base + 1,
         * LEN_MAX at base + 2, then extra options. For example, CODE128 is 0x121, so
         * CODE128_LEN_MIN is 0x122, CODE128_LEN_MAX is 0x123, and ISBT128 follows at 0x124.
         */
        public static final int CODE128 = 0x121;
        public static final int CODE128_LEN_MIN = 0x122;
        public static final int CODE128_LEN_MAX = 0x123;
        public static final int ISBT128 = 0x124;
        public static final int GS1128 = 0x125;
        public static final int ISBT128_PREDEFINED = 0x126;
        public static final int CODE128_SHORT_MARGIN = 0x127;

        /**
         * CODE39 breaks the usual slot order: TRIC39 and two other options take 0x132 to 0x135, so
         * its LEN_MIN and LEN_MAX sit at 0x136 and 0x137.
         */
        public static final int CODE39 = 0x131;
        public static final int TRIC39 = 0x132;
        public static final int CODE39_FULL_ASCII = 0x133;
        public static final int CODE39_TO_CODE32 = 0x134;
        public static final int CODE32_PREFIX = 0x135;
        public static final int CODE39_LEN_MIN = 0x136;
        public static final int CODE39_LEN_MAX = 0x137;
        public static final int CODE39_CHK = 0x138;
        public static final int CODE39_VER = 0x139; /* Require Check Digit Verification */
        public static final int CODE39_START_STOP = 0x13A;
        public static final int CODE39_QZ = 0x13B;

        public static final int CODE93 = 0x141;
        public static final int CODE93_LEN_MIN = 0x142;
        public static final int CODE93_LEN_MAX = 0x143;

        public static final int CODE11 = 0x151;
        public static final int CODE11_LEN_MIN = 0x152;
        public static final int CODE11_LEN_MAX = 0x153;
        public static final int CODE11_CHK_VER = 0x154;
        public static final int CODE11_CHK = 0x155;

        public static final int I25 = 0x161;
        public static final int I25_LEN_MIN = 0x162;
        public static final int I25_LEN_MAX = 0x163;
        public static final int I25_CHK = 0x164;
        public static final int I25_CHK_SEND = 0x165;

        public static final int D25 = 0x171;
        public static final int D25_LEN_MIN = 0x172;
        public static final int D25_LEN_MAX = 0x173;

        public static final int C25 = 0x181;
        public static final int C25_LEN_MIN = 0x182;
        public static final int C25_LEN_MAX = 0x183;

        /**
         * The CODEBAR block ends at 0x194. CODABAR_INVERSE lives apart at 0x388, with the other
         * 0x38x options.
         */
        public static final int CODEBAR = 0x191;
        public static final int CODEBAR_LEN_MIN = 0x192;
        public static final int CODEBAR_LEN_MAX = 0x193;
        public static final int CODEBAR_STOP_START = 0x194;

        /**
         * M25 is declared between the 0x19x and 0x20x blocks, but its values sit in 0x25x, so
         * sorting by declaration does not give value order.
         */
        public static final int M25 = 0x251;
        public static final int M25_LEN_MIN = 0x252;
        public static final int M25_LEN_MAX = 0x253;

        public static final int MSI = 0x201;
        public static final int MSI_LEN_MIN = 0x202;
        public static final int MSI_LEN_MAX = 0x203;

        /**
         * Single codes drawn from three different ranges: 0x271, and 0x388 and 0x381 from the
         * shared 0x38x range.
         */
        public static final int K35 = 0x271;
        public static final int CODABAR_INVERSE = 0x388;
        public static final int DPM = 0x381;

        public static final int NEC25 = 0x281;
        public static final int NEC25_LEN_MIN = 0x282;
        public static final int NEC25_LEN_MAX = 0x283;

        /* DataMatrix Symboles */
        public static final int DM = 0x231;
        /**
         * The DM block runs from 0x231 to 0x235. DMINVERSE sits inside its own block, unlike the
         * 0x38x inverse codes.
         */
        public static final int DM_LEN_MIN = 0x232;
        public static final int DM_LEN_MAX = 0x233;
        public static final int DMINVERSE = 0x234;
        public static final int DMI = 0x235;
        /**
         * GRID_MATRIX takes 0x361 on its own, outside the DM block it is declared with.
         */
        public static final int GRID_MATRIX = 0x361;

        public static final int CODEBLOCKF = 0x301;
        public static final int CODEBLOCKF_LEN_MIN = 0x302;
        public static final int CODEBLOCKF_LEN_MAX = 0x303;

        /* 2D Symbols */
        public static final int QRCODE = 0x221;
        /**
         * The QR block runs from 0x221 to 0x227 and keeps its inverse and mirror options inside
         * the block.
         */
        public static final int QRCODE_LEN_MIN = 0x222;
        public static final int QRCODE_LEN_MAX = 0x223;
        public static final int QRINVERSE = 0x224;
        public static final int MICROQR = 0x225;
        public static final int QRMIRROR = 0x226;
        public static final int MICROQRINVERSE = 0x227;

        /**
         * The RSS block runs from 0x211 to 0x214 and has no LEN_MIN or LEN_MAX slots.
         */
        public static final int RSS14 = 0x211;
        public static final int RSS_LIMIT = 0x212;
        public static final int RSS_EXPANDED = 0x213;
        public static final int RSS_TO_UPCEAN = 0x214;

        public static final int PDF417 = 0x2C1;
        public static final int PDF417_LEN_MIN = 0x2C2;
        public static final int PDF417_LEN_MAX = 0x2C3;

        public static final int MICROPDF417 = 0x2D1;
        public static final int MICROPDF417_LEN_MIN = 0x2D2;
        public static final int MICROPDF417_LEN_MAX = 0x2D3;

        /**
         * Composite options span two ranges: lengths at 0x2B1 to 0x2B3, and further options at
         * 0x341 to 0x344.
         */
        public static final int COMPOSITE = 0x2B1;
        public static final int COMPOSITE_LEN_MIN = 0x2B2;
        public static final int COMPOSITE_LEN_MAX = 0x2B3;
        public static final int COMPOSITE_CC_C = 0x341;
        public static final int COMPOSITE_CC_AB = 0x342;
        public static final int COMPOSITE_TLC_39 = 0x343;
        public static final int COMPOSITE_UPCEAN = 0x344;

        /**
         * These five fill 0x382 and 0x384 to 0x387. The rest of the 0x38x inverse codes are
         * declared elsewhere: 0x383 is C128_INVERSE and 0x388 is CODABAR_INVERSE.
         */
        public static final int UPC_INVERSE = 0x382;
        public static final int CODE39_INVERSE = 0x384;
        public static final int I25_INVERSE = 0x385;
        public static final int CODE93_INVERSE = 0x386;
        public static final int PDF417_INVERSE = 0x387;

        public static final int MAXICODE = 0x2E1;
        public static final int MAXICODE_LEN_MIN = 0x2E2;
        public static final int MAXICODE_LEN_MAX = 0x2E3;

        public static final int AZTECCODE = 0x2F1;
        public static final int AZTECCODE_LEN_MIN = 0x2F2;
        public static final int AZTECCODE_LEN_MAX = 0x2F3;
        /**
         * AZTECCODE_INVERSE follows the in-block style at base + 3 instead of taking a 0x38x
         * value.
         */
        public static final int AZTECCODE_INVERSE = 0x2F4;

        public static final int HANXIN = 0x371;
        public static final int HANXIN_LEN_MIN = 0x372;
        public static final int HANXIN_LEN_MAX = 0x373;

        public static final int TELEPEN = 0x311;
        public static final int TELEPEN_LEN_MIN = 0x312;
        public static final int TELEPEN_LEN_MAX = 0x313;
        /**
         * TELEPEN_OLDSTYLE takes the slot after LEN_MAX, at 0x314.
         */
        public static final int TELEPEN_OLDSTYLE = 0x314;

        /**
         * XMIT_CODE_ID is the only code in the 0x35x range.
         */
        public static final int XMIT_CODE_ID = 0x351;

        /**
         * Postal codes span 0x261 to 0x26A. BRITISHPOST (0x263) and JAPPOST (0x264) are declared
         * after CHINAPOST but fill the gap between PLANET and AUSPOST.
         */
        public static final int POSTNET = 0x261;
        public static final int PLANET = 0x262;
        public static final int UPU_FICS_POSTAL = 0x266;
        public static final int AUSPOST = 0x265;
        public static final int USPS_4CB = 0x267;
        public static final int NETHERLANDS_KIX_CODE = 0x268;
        public static final int POSTNET_CHK = 0x269;
        public static final int PLANET_CHK = 0x26A;

        /**
         * CHINAPOST follows the base, LEN_MIN, LEN_MAX pattern at 0x241 to 0x243.
         */
        public static final int CHINAPOST = 0x241;
        public static final int CHINAPOST_LEN_MIN = 0x242;
        public static final int CHINAPOST_LEN_MAX = 0x243;

        public static final int BRITISHPOST = 0x263;
        public static final int JAPPOST = 0x264;

        public static final int C128_INVERSE = 0x383;
        /**
         * The decoding-rate options take 0x3A1 to 0x3A3. EAN_DECODING_RATE_ENHANCE, declared at
         * the end of the class, completes the range at 0x3A0.
         */
        public static final int C39_DECODING_RATE_ENHANCE = 0x3A2;
        public static final int C128_DECODING_RATE_ENHANCE = 0x3A1;
        public static final int PDF417_DECODING_RATE_ENHANCE = 0x3A3;


        /**
         * MULTI_CODE and its two options take 0x390 to 0x392, just after the 0x38x range.
         */
        public static final int MULTI_CODE = 0x390;
        public static final int MULTI_CODE_NUMBER = 0x391;
        public static final int MULTI_CODE_FULL_READ_MODE = 0x392;

        /**
         * SCENE_MODE (0x38C) and ILLUMINATION_SWITCH (0x38A) leave 0x389 and 0x38B unused within
         * the 0x38x range.
         */
        public static final int SCENE_MODE = 0x38C;

        public static final int ILLUMINATION_SWITCH = 0x38A;

        /**
         * The OCR codes take 0x331 and 0x332.
         */
        public static final int OCR = 0x331;
        public static final int OCR_TEMPLATE = 0x332;

        /**
         * The last declared constant, yet the lowest value in the 0x3Ax range.
         */
        public static final int EAN_DECODING_RATE_ENHANCE = 0x3A0;

    }
}
