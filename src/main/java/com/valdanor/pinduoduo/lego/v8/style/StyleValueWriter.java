package com.valdanor.pinduoduo.lego.v8.style;

/**
 * Each case writes one field of StyleState and sets the bit with the same number in setProps, so
 * the bitset records which properties were given explicitly.
 */
public class StyleValueWriter {

    // Stores the value in the field of the given property id and marks that property as set.
    static void setProperty(StyleState state, int propertyId, float value) {
        // Ids with no case here are ignored: no field changes and no bit is set. Ids are sparse,
        // so 25, 30 to 38 and others fall through silently.
        switch (propertyId) {
            case 1: 
                // Integer fields take the float through a Java narrowing cast, which truncates
                // toward zero: 2.9f becomes 2 and -2.9f becomes -2. NaN becomes 0, and values
                // beyond the int range clamp to Integer.MIN_VALUE or MAX_VALUE.
                state.prop1 = (int) value;
                state.setProps.set(1);
                break;
            case 2: 
                // Float fields keep the value unchanged, fraction included.
                state.prop2 = value;
                state.setProps.set(2);
                break;
            case 3: 
                state.prop3 = value;
                state.setProps.set(3);
                break;
            case 4: 
                state.prop4 = value;
                state.setProps.set(4);
                break;
            case 5: 
                state.prop5 = value;
                state.setProps.set(5);
                break;
            case 6: 
                state.prop6 = value;
                state.setProps.set(6);
                break;
            case 7: 
                state.prop7 = value;
                state.setProps.set(7);
                break;
            case 8: 
                state.prop8 = value;
                state.setProps.set(8);
                break;
            case 9: 
                state.prop9 = value;
                state.setProps.set(9);
                break;
            case 10: 
                state.prop10 = value;
                state.setProps.set(10);
                break;
            case 11: 
                state.prop11 = value;
                state.setProps.set(11);
                break;
            case 12: 
                state.prop12 = value;
                state.setProps.set(12);
                break;
            case 13: 
                state.prop13 = value;
                state.setProps.set(13);
                break;
            case 14: 
                // Another integer field, so the same truncation applies: 14.7f is stored as 14.
                state.prop14 = (int) value;
                state.setProps.set(14);
                break;
            case 15: 
                state.prop15 = value;
                state.setProps.set(15);
                break;
            case 16: 
                state.prop16 = (int) value;
                state.setProps.set(16);
                break;
            case 17: 
                state.prop17 = value;
                state.setProps.set(17);
                break;
            case 18: 
                state.prop18 = value;
                state.setProps.set(18);
                break;
            case 19: 
                state.prop19 = value;
                state.setProps.set(19);
                break;
            case 20: 
                state.prop20 = value;
                state.setProps.set(20);
                break;
            case 21: 
                state.prop21 = value;
                state.setProps.set(21);
                break;
            case 22: 
                state.prop22 = value;
                state.setProps.set(22);
                break;
            case 23: 
                state.prop23 = value;
                state.setProps.set(23);
                break;
            case 24: 
                state.prop24 = value;
                state.setProps.set(24);
                break;
            case 26: 
                state.prop26 = value;
                state.setProps.set(26);
                break;
            case 27: 
                state.prop27 = value;
                state.setProps.set(27);
                break;
            case 28: 
                state.prop28 = value;
                state.setProps.set(28);
                break;
            case 29: 
                state.prop29 = value;
                state.setProps.set(29);
                break;
            case 39: 
                state.prop39 = value;
                state.setProps.set(39);
                break;
            case 40: 
                // From here on most ids store integers, with float fields mixed in. Check the
                // field's type before moving an id between the two kinds of case.
                state.prop40 = (int) value;
                state.setProps.set(40);
                break;
            case 41: 
                state.prop41 = (int) value;
                state.setProps.set(41);
                break;
            case 53: 
                state.prop53 = (int) value;
                state.setProps.set(53);
                break;
            case 54: 
                state.prop54 = (int) value;
                state.setProps.set(54);
                break;
            case 55: 
                state.prop55 = (int) value;
                state.setProps.set(55);
                break;
            case 56: 
                state.prop56 = (int) value;
                state.setProps.set(56);
                break;
            case 57: 
                state.prop57 = (int) value;
                state.setProps.set(57);
                break;
            case 58: 
                state.prop58 = (int) value;
                state.setProps.set(58);
                break;
            case 59: 
                state.prop59 = (int) value;
                state.setProps.set(59);
                break;
            case 60: 
                state.prop60 = (int) value;
                state.setProps.set(60);
                break;
            case 67: 
                state.prop67 = (int) value;
                state.setProps.set(67);
                break;
            case 68: 
                state.prop68 = (int) value;
                state.setProps.set(68);
                break;
            case 69: 
                state.prop69 = (int) value;
                state.setProps.set(69);
                break;
            case 71: 
                state.prop71 = value;
                state.setProps.set(71);
                break;
            case 72: 
                state.prop72 = value;
                state.setProps.set(72);
                break;
            case 73: 
                state.prop73 = value;
                state.setProps.set(73);
                break;
            case 74: 
                state.prop74 = value;
                state.setProps.set(74);
                break;
            case 75: 
                state.prop75 = value;
                state.setProps.set(75);
                break;
            case 76: 
                state.prop76 = value;
                state.setProps.set(76);
                break;
            case 77: 
                state.prop77 = value;
                state.setProps.set(77);
                break;
            case 78: 
                state.prop78 = value;
                state.setProps.set(78);
                break;
            case 79: 
                state.prop79 = value;
                state.setProps.set(79);
                break;
            case 80: 
                state.prop80 = value;
                state.setProps.set(80);
                break;
            case 81: 
                state.prop81 = value;
                state.setProps.set(81);
                break;
            case 82: 
                state.prop82 = value;
                state.setProps.set(82);
                break;
            case 83: 
                state.prop83 = value;
                state.setProps.set(83);
                break;
            case 85: 
                state.prop85 = value;
                state.setProps.set(85);
                break;
            case 86: 
                state.prop86 = (int) value;
                state.setProps.set(86);
                break;
            case 87: 
                state.prop87 = value;
                state.setProps.set(87);
                break;
            case 88: 
                state.prop88 = (int) value;
                state.setProps.set(88);
                break;
            case 90: 
                state.prop90 = (int) value;
                state.setProps.set(90);
                break;
            case 92: 
                state.prop92 = (int) value;
                state.setProps.set(92);
                break;
            case 99: 
                state.prop99 = (int) value;
                state.setProps.set(99);
                break;
            case 100: 
                state.prop100 = (int) value;
                state.setProps.set(100);
                break;
            case 101: 
                state.prop101 = value;
                state.setProps.set(101);
                break;
            case 108: 
                state.prop108 = (int) value;
                state.setProps.set(108);
                break;
            case 109: 
                state.prop109 = (int) value;
                state.setProps.set(109);
                break;
            case 110: 
                state.prop110 = (int) value;
                state.setProps.set(110);
                break;
            case 111: 
                state.prop111 = (int) value;
                state.setProps.set(111);
                break;
            case 112: 
                state.prop112 = (int) value;
                state.setProps.set(112);
                break;
            case 116: 
                state.prop116 = (int) value;
                state.setProps.set(116);
                break;
            case 117: 
                state.prop117 = value;
                state.setProps.set(117);
                break;
            case 122: 
                state.prop122 = (int) value;
                state.setProps.set(122);
                break;
            case 126: 
                state.prop126 = (int) value;
                state.setProps.set(126);
                break;
            case 130: 
                state.prop130 = (int) value;
                state.setProps.set(130);
                break;
            case 131: 
                state.prop131 = (int) value;
                state.setProps.set(131);
                break;
            case 132: 
                state.prop132 = (int) value;
                state.setProps.set(132);
                break;
            case 133: 
                state.prop133 = (int) value;
                state.setProps.set(133);
                break;
            case 134: 
                state.prop134 = (int) value;
                state.setProps.set(134);
                break;
            case 136: 
                state.prop136 = (int) value;
                state.setProps.set(136);
                break;
            case 137: 
                state.prop137 = (int) value;
                state.setProps.set(137);
                break;
            case 138: 
                state.prop138 = (int) value;
                state.setProps.set(138);
                break;
            case 139: 
                state.prop139 = (int) value;
                state.setProps.set(139);
                break;
            case 140: 
                state.prop140 = (int) value;
                state.setProps.set(140);
                break;
            case 141: 
                state.prop141 = (int) value;
                state.setProps.set(141);
                break;
            case 146: 
                state.prop146 = (int) value;
                state.setProps.set(146);
                break;
            case 147: 
                state.prop147 = (int) value;
                state.setProps.set(147);
                break;
            case 149: 
                state.prop149 = value;
                state.setProps.set(149);
                break;
            case 150: 
                state.prop150 = (int) value;
                state.setProps.set(150);
                break;
            case 152: 
                state.prop152 = (int) value;
                state.setProps.set(152);
                break;
            case 157: 
                state.prop157 = (int) value;
                state.setProps.set(157);
                break;
            case 158: 
                state.prop158 = (int) value;
                state.setProps.set(158);
                break;
            case 160: 
                state.prop160 = (int) value;
                state.setProps.set(160);
                break;
            case 161: 
                state.prop161 = (int) value;
                state.setProps.set(161);
                break;
            case 162: 
                state.prop162 = (int) value;
                state.setProps.set(162);
                break;
            case 163: 
                state.prop163 = (int) value;
                state.setProps.set(163);
                break;
            case 164: 
                state.prop164 = (int) value;
                state.setProps.set(164);
                break;
            case 165: 
                state.prop165 = (int) value;
                state.setProps.set(165);
                break;
            case 166: 
                state.prop166 = (int) value;
                state.setProps.set(166);
                break;
            case 170: 
                state.prop170 = (int) value;
                state.setProps.set(170);
                break;
            case 172: 
                state.prop172 = (int) value;
                state.setProps.set(172);
                break;
            case 173: 
                state.prop173 = (int) value;
                state.setProps.set(173);
                break;
            case 174: 
                state.prop174 = (int) value;
                state.setProps.set(174);
                break;
            case 176: 
                state.prop176 = (int) value;
                state.setProps.set(176);
                break;
            case 177: 
                state.prop177 = (int) value;
                state.setProps.set(177);
                break;
            case 178: 
                state.prop178 = (int) value;
                state.setProps.set(178);
                break;
            case 179: 
                state.prop179 = (int) value;
                state.setProps.set(179);
                break;
            case 180: 
                state.prop180 = (int) value;
                state.setProps.set(180);
                break;
            case 181: 
                state.prop181 = (int) value;
                state.setProps.set(181);
                break;
            case 183: 
                state.prop183 = value;
                state.setProps.set(183);
                break;
            case 184: 
                state.prop184 = value;
                state.setProps.set(184);
                break;
            case 185: 
                state.prop185 = value;
                state.setProps.set(185);
                break;
            case 186: 
                state.prop186 = value;
                state.setProps.set(186);
                break;
            case 187: 
                state.prop187 = value;
                state.setProps.set(187);
                break;
            case 188: 
                state.prop188 = value;
                state.setProps.set(188);
                break;
            case 189: 
                state.prop189 = value;
                state.setProps.set(189);
                break;
            case 190: 
                state.prop190 = value;
                state.setProps.set(190);
                break;
            case 191: 
                state.prop191 = (int) value;
                state.setProps.set(191);
                break;
            case 192: 
                state.prop192 = (int) value;
                state.setProps.set(192);
                break;
            case 193: 
                state.prop193 = (int) value;
                state.setProps.set(193);
                break;
            case 195: 
                state.prop195 = (int) value;
                state.setProps.set(195);
                break;
            case 201: 
                state.prop201 = value;
                state.setProps.set(201);
                break;
            case 204: 
                state.prop204 = (int) value;
                state.setProps.set(204);
                break;
            case 205: 
                state.prop205 = (int) value;
                state.setProps.set(205);
                break;
            case 209: 
                state.prop209 = (int) value;
                state.setProps.set(209);
                break;
            case 210: 
                state.prop210 = (int) value;
                state.setProps.set(210);
                break;
            case 211: 
                state.prop211 = (int) value;
                state.setProps.set(211);
                break;
            case 213: 
                state.prop213 = (int) value;
                state.setProps.set(213);
                break;
            case 216: 
                state.prop216 = (int) value;
                state.setProps.set(216);
                break;
            case 217: 
                state.prop217 = (int) value;
                state.setProps.set(217);
                break;
            case 218: 
                state.prop218 = (int) value;
                state.setProps.set(218);
                break;
            case 219: 
                state.prop219 = (int) value;
                state.setProps.set(219);
                break;
            case 220: 
                state.prop220 = value;
                state.setProps.set(220);
                break;
            case 223: 
                state.prop223 = (int) value;
                state.setProps.set(223);
                break;
            case 225: 
                state.prop225 = value;
                state.setProps.set(225);
                break;
            case 227: 
                state.prop227 = (int) value;
                state.setProps.set(227);
                break;
            case 231: 
                state.prop231 = (int) value;
                state.setProps.set(231);
                break;
            case 232: 
                state.prop232 = (int) value;
                state.setProps.set(232);
                break;
            case 235: 
                state.prop235 = (int) value;
                state.setProps.set(235);
                break;
            case 239: 
                state.prop239 = value;
                state.setProps.set(239);
                break;
            case 240: 
                state.prop240 = (int) value;
                state.setProps.set(240);
                break;
            case 241: 
                state.prop241 = (int) value;
                state.setProps.set(241);
                break;
            case 242: 
                state.prop242 = (int) value;
                state.setProps.set(242);
                break;
            case 250: 
                state.prop250 = (int) value;
                state.setProps.set(250);
                break;
            case 251: 
                state.prop251 = value;
                state.setProps.set(251);
                break;
            case 252: 
                state.prop252 = value;
                state.setProps.set(252);
                break;
            case 253: 
                state.prop253 = value;
                state.setProps.set(253);
                break;
            case 255: 
                state.prop255 = (int) value;
                state.setProps.set(255);
                break;
            case 256: 
                state.prop256 = value;
                state.setProps.set(256);
                break;
            case 257: 
                state.prop257 = value;
                state.setProps.set(257);
                break;
            case 258: 
                state.prop258 = value;
                state.setProps.set(258);
                break;
            case 259: 
                state.prop259 = value;
                state.setProps.set(259);
                break;
            case 266: 
                state.prop266 = value;
                state.setProps.set(266);
                break;
            case 267: 
                state.prop267 = (int) value;
                state.setProps.set(267);
                break;
            case 269: 
                state.prop269 = (int) value;
                state.setProps.set(269);
                break;
            case 275: 
                state.prop275 = (int) value;
                state.setProps.set(275);
                break;
            case 278: 
                state.prop278 = value;
                state.setProps.set(278);
                break;
            case 280: 
                state.prop280 = (int) value;
                state.setProps.set(280);
                break;
            case 281: 
                state.prop281 = value;
                state.setProps.set(281);
                break;
            case 282: 
                state.prop282 = value;
                state.setProps.set(282);
                break;
            case 283: 
                state.prop283 = (int) value;
                state.setProps.set(283);
                break;
            case 284: 
                state.prop284 = value;
                state.setProps.set(284);
                break;
            case 286: 
                state.prop286 = (int) value;
                state.setProps.set(286);
                break;
            case 289: 
                state.prop289 = (int) value;
                state.setProps.set(289);
                break;
            case 294: 
                state.prop294 = (int) value;
                state.setProps.set(294);
                break;
            case 303: 
                state.prop303 = (int) value;
                state.setProps.set(303);
                break;
            case 306: 
                state.prop306 = (int) value;
                state.setProps.set(306);
                break;
            case 307: 
                state.prop307 = (int) value;
                state.setProps.set(307);
                break;
            case 313: 
                state.prop313 = (int) value;
                state.setProps.set(313);
                break;
            case 314: 
                state.prop314 = value;
                state.setProps.set(314);
                break;
            case 316: 
                state.prop316 = (int) value;
                state.setProps.set(316);
                break;
            case 320: 
                state.prop320 = value;
                state.setProps.set(320);
                break;
            case 321: 
                state.prop321 = value;
                state.setProps.set(321);
                break;
            case 323: 
                state.prop323 = (int) value;
                state.setProps.set(323);
                break;
            case 326: 
                state.prop326 = (int) value;
                state.setProps.set(326);
                break;
            case 330: 
                state.prop330 = (int) value;
                state.setProps.set(330);
                break;
            case 331: 
                state.prop331 = value;
                state.setProps.set(331);
                break;
            case 332: 
                state.prop332 = value;
                state.setProps.set(332);
                break;
            case 337: 
                state.prop337 = value;
                state.setProps.set(337);
                break;
            case 338: 
                state.prop338 = value;
                state.setProps.set(338);
                break;
            case 340: 
                state.prop340 = (int) value;
                state.setProps.set(340);
                break;
            case 341: 
                state.prop341 = (int) value;
                state.setProps.set(341);
                break;
            case 342: 
                state.prop342 = (int) value;
                state.setProps.set(342);
                break;
            case 343: 
                state.prop343 = (int) value;
                state.setProps.set(343);
                break;
            case 346: 
                state.prop346 = (int) value;
                state.setProps.set(346);
                // The field name and the bit index both use the case number. A new case must keep
                // these three in step, or setProps will report the wrong property.
                break;
        }
    }

}
