/*
 * Writes one numeric style property into a StyleState, chosen by an integer property id, and
 * records that id in the state's setProps. The value arrives as a float. Float-typed properties
 * such as sizes, percents, transforms and text shadow offsets keep it as is, while colour, count,
 * enum and flag properties are narrowed with an int cast. No unit conversion happens here: widths,
 * margins and radii are stored exactly as passed. The id space has gaps, and an id without a case
 * leaves the state untouched.
 */
package com.valdanor.pinduoduo.lego.v8.style;

public class StyleValueWriter {

    // Stores the value in the field of the given property id and marks that property as set.
    static void setProperty(StyleState state, int propertyId, float value) {
        // Each case uses the same number in its label and in its setProps.add call, and a new case
        // must keep the two equal or the field and its recorded id fall out of step. An id with no
        // case, such as 25, matches nothing, so no field is written and setProps gets no entry.
        // Because state is only dereferenced inside a matching case, a null state throws
        // NullPointerException for a known id but is never touched for an unknown one. Writing the
        // same id twice overwrites the field with the later value and calls add again.
        switch (propertyId) {
            // The int cast truncates toward zero, so 2.9f becomes 2 and -1.5f becomes -1. NaN
            // becomes 0, and values beyond the int range clamp to Integer.MAX_VALUE or
            // Integer.MIN_VALUE. Every int-typed case below follows the same rule.
            case 1: 
                state.trackClickType = (int) value;
                state.setProps.add(1);
                break;
            // Ids 2 through 13 pair each width or height limit with a percent twin, and the writer
            // stores them independently: setting width (2) to 100 leaves widthPercent (3) at
            // whatever it held before, and no check keeps min below max.
            case 2: 
                state.width = value;
                state.setProps.add(2);
                break;
            case 3: 
                state.widthPercent = value;
                state.setProps.add(3);
                break;
            case 4: 
                state.maxWidth = value;
                state.setProps.add(4);
                break;
            case 5: 
                state.maxWidthPercent = value;
                state.setProps.add(5);
                break;
            case 6: 
                state.minWidth = value;
                state.setProps.add(6);
                break;
            case 7: 
                state.minWidthPercent = value;
                state.setProps.add(7);
                break;
            case 8: 
                state.height = value;
                state.setProps.add(8);
                break;
            case 9: 
                state.heightPercent = value;
                state.setProps.add(9);
                break;
            case 10: 
                state.maxHeight = value;
                state.setProps.add(10);
                break;
            case 11: 
                state.maxHeightPercent = value;
                state.setProps.add(11);
                break;
            case 12: 
                state.minHeight = value;
                state.setProps.add(12);
                break;
            case 13: 
                state.minHeightPercent = value;
                state.setProps.add(13);
                break;
            // visibility (14) is cast to int while opacity (15) keeps the float, so 0.5f survives
            // as an opacity but would be stored as 0 if sent as a visibility.
            case 14: 
                state.visibility = (int) value;
                state.setProps.add(14);
                break;
            case 15: 
                state.opacity = value;
                state.setProps.add(15);
                break;
            case 16: 
                state.prop16 = (int) value;
                state.setProps.add(16);
                break;
            // Margins 17 to 20 and paddings 21 to 24 run left, top, right, bottom in id order.
            // Their percent forms sit at 71 to 74 and 75 to 78 in the same order, and positions
            // sit at 26 to 29 with percents at 79 to 82.
            case 17: 
                state.marginLeft = value;
                state.setProps.add(17);
                break;
            case 18: 
                state.marginTop = value;
                state.setProps.add(18);
                break;
            case 19: 
                state.marginRight = value;
                state.setProps.add(19);
                break;
            case 20: 
                state.marginBottom = value;
                state.setProps.add(20);
                break;
            case 21: 
                state.paddingLeft = value;
                state.setProps.add(21);
                break;
            case 22: 
                state.paddingTop = value;
                state.setProps.add(22);
                break;
            case 23: 
                state.paddingRight = value;
                state.setProps.add(23);
                break;
            case 24: 
                state.paddingBottom = value;
                state.setProps.add(24);
                break;
            case 26: 
                state.positionLeft = value;
                state.setProps.add(26);
                break;
            case 27: 
                state.positionTop = value;
                state.setProps.add(27);
                break;
            case 28: 
                state.positionRight = value;
                state.setProps.add(28);
                break;
            case 29: 
                state.positionBottom = value;
                state.setProps.add(29);
                break;
            // textSize (39) keeps fractions such as 13.5f, whereas textColor (40) and fontWeight
            // (41) become ints. Ids 30 to 38 before it and 42 to 52 after fontWeight have no case.
            case 39: 
                state.textSize = value;
                state.setProps.add(39);
                break;
            case 40: 
                state.textColor = (int) value;
                state.setProps.add(40);
                break;
            case 41: 
                state.fontWeight = (int) value;
                state.setProps.add(41);
                break;
            // lines (53) and maxLines (54) are truncated, so 2.7f is stored as 2 lines.
            case 53: 
                state.lines = (int) value;
                state.setProps.add(53);
                break;
            case 54: 
                state.maxLines = (int) value;
                state.setProps.add(54);
                break;
            case 55: 
                state.borderColor = (int) value;
                state.setProps.add(55);
                break;
            case 56: 
                state.borderWidth = (int) value;
                state.setProps.add(56);
                break;
            // The four corner radii 57 to 60 are stored as ints, so a radius of 7.8f is kept as 7.
            // borderWidth (56) is truncated the same way.
            case 57: 
                state.borderTopLeftRadius = (int) value;
                state.setProps.add(57);
                break;
            case 58: 
                state.borderTopRightRadius = (int) value;
                state.setProps.add(58);
                break;
            case 59: 
                state.borderBottomLeftRadius = (int) value;
                state.setProps.add(59);
                break;
            case 60: 
                state.borderBottomRightRadius = (int) value;
                state.setProps.add(60);
                break;
            // gradientStartColor, gradientEndColor and gradientAngle (67 to 69) are all truncated
            // to int, so an angle of 45.6f is stored as 45. Ids 61 to 66 and 70 have no case.
            case 67: 
                state.gradientStartColor = (int) value;
                state.setProps.add(67);
                break;
            case 68: 
                state.gradientEndColor = (int) value;
                state.setProps.add(68);
                break;
            case 69: 
                state.gradientAngle = (int) value;
                state.setProps.add(69);
                break;
            case 71: 
                state.marginLeftPercent = value;
                state.setProps.add(71);
                break;
            case 72: 
                state.marginTopPercent = value;
                state.setProps.add(72);
                break;
            case 73: 
                state.marginRightPercent = value;
                state.setProps.add(73);
                break;
            case 74: 
                state.marginBottomPercent = value;
                state.setProps.add(74);
                break;
            case 75: 
                state.paddingLeftPercent = value;
                state.setProps.add(75);
                break;
            case 76: 
                state.paddingTopPercent = value;
                state.setProps.add(76);
                break;
            case 77: 
                state.paddingRightPercent = value;
                state.setProps.add(77);
                break;
            case 78: 
                state.paddingBottomPercent = value;
                state.setProps.add(78);
                break;
            case 79: 
                state.positionLeftPercent = value;
                state.setProps.add(79);
                break;
            case 80: 
                state.positionTopPercent = value;
                state.setProps.add(80);
                break;
            case 81: 
                state.positionRightPercent = value;
                state.setProps.add(81);
                break;
            case 82: 
                state.positionBottomPercent = value;
                state.setProps.add(82);
                break;
            // aspectRatio (83) keeps its float, so 1.777f stays 1.777f. Id 84 has no case, and
            // flexBasisPercent follows at 85.
            case 83: 
                state.aspectRatio = value;
                state.setProps.add(83);
                break;
            case 85: 
                state.flexBasisPercent = value;
                state.setProps.add(85);
                break;
            // lineSpacingExtra (86) is an int while lineHeight (87) and lineSpacingMultiplier
            // (101) keep floats, so 1.5f survives as a multiplier but is stored as 1 when sent as
            // extra spacing.
            case 86: 
                state.lineSpacingExtra = (int) value;
                state.setProps.add(86);
                break;
            case 87: 
                state.lineHeight = value;
                state.setProps.add(87);
                break;
            case 88: 
                state.textDecoration = (int) value;
                state.setProps.add(88);
                break;
            case 90: 
                state.gravity = (int) value;
                state.setProps.add(90);
                break;
            // Among the numbered propNNN fields, only 117, 149, 201, 266, 278, 284, 320, 321, 337
            // and 338 keep the raw float. Every other propNNN case, this one included, truncates
            // to int.
            case 92: 
                state.prop92 = (int) value;
                state.setProps.add(92);
                break;
            case 99: 
                state.prop99 = (int) value;
                state.setProps.add(99);
                break;
            case 100: 
                state.prop100 = (int) value;
                state.setProps.add(100);
                break;
            case 101: 
                state.lineSpacingMultiplier = value;
                state.setProps.add(101);
                break;
            case 108: 
                state.prop108 = (int) value;
                state.setProps.add(108);
                break;
            case 109: 
                state.prop109 = (int) value;
                state.setProps.add(109);
                break;
            case 110: 
                state.prop110 = (int) value;
                state.setProps.add(110);
                break;
            case 111: 
                state.prop111 = (int) value;
                state.setProps.add(111);
                break;
            case 112: 
                state.prop112 = (int) value;
                state.setProps.add(112);
                break;
            // loadMoreOffset (116) and topViewOffset (122) are ints, and offset (133) is truncated
            // the same way, so 10.9f is stored as 10.
            case 116: 
                state.loadMoreOffset = (int) value;
                state.setProps.add(116);
                break;
            case 117: 
                state.prop117 = value;
                state.setProps.add(117);
                break;
            case 122: 
                state.topViewOffset = (int) value;
                state.setProps.add(122);
                break;
            case 126: 
                state.prop126 = (int) value;
                state.setProps.add(126);
                break;
            case 130: 
                state.prop130 = (int) value;
                state.setProps.add(130);
                break;
            case 131: 
                state.prop131 = (int) value;
                state.setProps.add(131);
                break;
            case 132: 
                state.prop132 = (int) value;
                state.setProps.add(132);
                break;
            case 133: 
                state.offset = (int) value;
                state.setProps.add(133);
                break;
            case 134: 
                state.prop134 = (int) value;
                state.setProps.add(134);
                break;
            case 136: 
                state.prop136 = (int) value;
                state.setProps.add(136);
                break;
            case 137: 
                state.prop137 = (int) value;
                state.setProps.add(137);
                break;
            case 138: 
                state.prop138 = (int) value;
                state.setProps.add(138);
                break;
            case 139: 
                state.prop139 = (int) value;
                state.setProps.add(139);
                break;
            case 140: 
                state.prop140 = (int) value;
                state.setProps.add(140);
                break;
            case 141: 
                state.prop141 = (int) value;
                state.setProps.add(141);
                break;
            case 146: 
                state.prop146 = (int) value;
                state.setProps.add(146);
                break;
            case 147: 
                state.prop147 = (int) value;
                state.setProps.add(147);
                break;
            case 149: 
                state.prop149 = value;
                state.setProps.add(149);
                break;
            case 150: 
                state.prop150 = (int) value;
                state.setProps.add(150);
                break;
            case 152: 
                state.prop152 = (int) value;
                state.setProps.add(152);
                break;
            case 157: 
                state.prop157 = (int) value;
                state.setProps.add(157);
                break;
            case 158: 
                state.prop158 = (int) value;
                state.setProps.add(158);
                break;
            case 160: 
                state.prop160 = (int) value;
                state.setProps.add(160);
                break;
            case 161: 
                state.prop161 = (int) value;
                state.setProps.add(161);
                break;
            case 162: 
                state.prop162 = (int) value;
                state.setProps.add(162);
                break;
            case 163: 
                state.prop163 = (int) value;
                state.setProps.add(163);
                break;
            case 164: 
                state.prop164 = (int) value;
                state.setProps.add(164);
                break;
            case 165: 
                state.prop165 = (int) value;
                state.setProps.add(165);
                break;
            case 166: 
                state.prop166 = (int) value;
                state.setProps.add(166);
                break;
            case 170: 
                state.prop170 = (int) value;
                state.setProps.add(170);
                break;
            case 172: 
                state.prop172 = (int) value;
                state.setProps.add(172);
                break;
            case 173: 
                state.prop173 = (int) value;
                state.setProps.add(173);
                break;
            case 174: 
                state.prop174 = (int) value;
                state.setProps.add(174);
                break;
            case 176: 
                state.prop176 = (int) value;
                state.setProps.add(176);
                break;
            case 177: 
                state.prop177 = (int) value;
                state.setProps.add(177);
                break;
            case 178: 
                state.prop178 = (int) value;
                state.setProps.add(178);
                break;
            case 179: 
                state.prop179 = (int) value;
                state.setProps.add(179);
                break;
            case 180: 
                state.prop180 = (int) value;
                state.setProps.add(180);
                break;
            case 181: 
                state.prop181 = (int) value;
                state.setProps.add(181);
                break;
            // The transform values 183 to 190 (translate X, Y and Z, scaleX and scaleY, rotateX,
            // rotateY and rotate) keep floats, as do the origin at 256 to 257 and skew at 258 to
            // 259, so a scale of 0.95f or a rotation of 12.5f is not rounded.
            case 183: 
                state.translateX = value;
                state.setProps.add(183);
                break;
            case 184: 
                state.translateY = value;
                state.setProps.add(184);
                break;
            case 185: 
                state.translateZ = value;
                state.setProps.add(185);
                break;
            case 186: 
                state.scaleX = value;
                state.setProps.add(186);
                break;
            case 187: 
                state.scaleY = value;
                state.setProps.add(187);
                break;
            case 188: 
                state.rotateX = value;
                state.setProps.add(188);
                break;
            case 189: 
                state.rotateY = value;
                state.setProps.add(189);
                break;
            case 190: 
                state.rotate = value;
                state.setProps.add(190);
                break;
            case 191: 
                state.prop191 = (int) value;
                state.setProps.add(191);
                break;
            case 192: 
                state.prop192 = (int) value;
                state.setProps.add(192);
                break;
            case 193: 
                state.prop193 = (int) value;
                state.setProps.add(193);
                break;
            case 195: 
                state.prop195 = (int) value;
                state.setProps.add(195);
                break;
            case 201: 
                state.prop201 = value;
                state.setProps.add(201);
                break;
            // lineLimitMode (204) and ellipsizeMode (205) are int codes, so a float code such as
            // 1.0f is stored as 1.
            case 204: 
                state.lineLimitMode = (int) value;
                state.setProps.add(204);
                break;
            case 205: 
                state.ellipsizeMode = (int) value;
                state.setProps.add(205);
                break;
            // The input fields inputType (209), hintTextColor (210), maxLength (211) and imeOption
            // (213) are all truncated to int. Ids 206 to 208 and 212 have no case.
            case 209: 
                state.inputType = (int) value;
                state.setProps.add(209);
                break;
            case 210: 
                state.hintTextColor = (int) value;
                state.setProps.add(210);
                break;
            case 211: 
                state.maxLength = (int) value;
                state.setProps.add(211);
                break;
            case 213: 
                state.imeOption = (int) value;
                state.setProps.add(213);
                break;
            // The box shadow fields 216 to 219 are all ints, so an offset of 2.5f becomes 2. The
            // text shadow fields at 251 to 253 keep floats, and only shadowColor (250) is
            // truncated there.
            case 216: 
                state.boxShadowOffsetX = (int) value;
                state.setProps.add(216);
                break;
            case 217: 
                state.boxShadowOffsetY = (int) value;
                state.setProps.add(217);
                break;
            case 218: 
                state.boxShadowBlurRadius = (int) value;
                state.setProps.add(218);
                break;
            case 219: 
                state.boxShadowColor = (int) value;
                state.setProps.add(219);
                break;
            // linearGradient (220) is stored as a float, unlike the int-typed gradient colours at
            // 67 and 68.
            case 220: 
                state.linearGradient = value;
                state.setProps.add(220);
                break;
            case 223: 
                state.zIndex = (int) value;
                state.setProps.add(223);
                break;
            // speed (225) keeps its float, while tabCount (227) and currentTab (231) are
            // truncated, so 1.9f selects tab 1.
            case 225: 
                state.speed = value;
                state.setProps.add(225);
                break;
            case 227: 
                state.tabCount = (int) value;
                state.setProps.add(227);
                break;
            case 231: 
                state.currentTab = (int) value;
                state.setProps.add(231);
                break;
            // minTextSize (232) is truncated although textSize (39) keeps its fraction, so 14.5f
            // is stored as 14 here and 14.5f there.
            case 232: 
                state.minTextSize = (int) value;
                state.setProps.add(232);
                break;
            case 235: 
                state.placeholderColor = (int) value;
                state.setProps.add(235);
                break;
            // cameraDistance (239) keeps the float. The following domEventCode, repeatMode and
            // renderMode (240 to 242) are int codes.
            case 239: 
                state.cameraDistance = value;
                state.setProps.add(239);
                break;
            case 240: 
                state.domEventCode = (int) value;
                state.setProps.add(240);
                break;
            case 241: 
                state.repeatMode = (int) value;
                state.setProps.add(241);
                break;
            case 242: 
                state.renderMode = (int) value;
                state.setProps.add(242);
                break;
            case 250: 
                state.shadowColor = (int) value;
                state.setProps.add(250);
                break;
            case 251: 
                state.shadowDx = value;
                state.setProps.add(251);
                break;
            case 252: 
                state.shadowDy = value;
                state.setProps.add(252);
                break;
            case 253: 
                state.shadowRadius = value;
                state.setProps.add(253);
                break;
            case 255: 
                state.prop255 = (int) value;
                state.setProps.add(255);
                break;
            case 256: 
                state.transformOriginX = value;
                state.setProps.add(256);
                break;
            case 257: 
                state.transformOriginY = value;
                state.setProps.add(257);
                break;
            case 258: 
                state.skewX = value;
                state.setProps.add(258);
                break;
            case 259: 
                state.skewY = value;
                state.setProps.add(259);
                break;
            case 266: 
                state.prop266 = value;
                state.setProps.add(266);
                break;
            // cdnScreenSize (267) is an int, as are cdnQuality (306) and cdnWidth (307) further
            // down, so a width of 720.6f is stored as 720.
            case 267: 
                state.cdnScreenSize = (int) value;
                state.setProps.add(267);
                break;
            case 269: 
                state.itemCount = (int) value;
                state.setProps.add(269);
                break;
            // loopCount (275) is truncated, so 0.5f is stored as 0 loops.
            case 275: 
                state.loopCount = (int) value;
                state.setProps.add(275);
                break;
            case 278: 
                state.prop278 = value;
                state.setProps.add(278);
                break;
            case 280: 
                state.diskCacheStrategy = (int) value;
                state.setProps.add(280);
                break;
            // gaussRadius (281) and gaussSigma (282) both keep floats, so 2.5f stays 2.5f for
            // each.
            case 281: 
                state.gaussRadius = value;
                state.setProps.add(281);
                break;
            case 282: 
                state.gaussSigma = value;
                state.setProps.add(282);
                break;
            case 283: 
                state.prop283 = (int) value;
                state.setProps.add(283);
                break;
            case 284: 
                state.prop284 = value;
                state.setProps.add(284);
                break;
            // cacheConfig (286) and diskCacheStrategy (280) are int codes that sit beside the
            // float-typed gauss fields.
            case 286: 
                state.cacheConfig = (int) value;
                state.setProps.add(286);
                break;
            case 289: 
                state.prop289 = (int) value;
                state.setProps.add(289);
                break;
            case 294: 
                state.prop294 = (int) value;
                state.setProps.add(294);
                break;
            case 303: 
                state.cursorColor = (int) value;
                state.setProps.add(303);
                break;
            case 306: 
                state.cdnQuality = (int) value;
                state.setProps.add(306);
                break;
            case 307: 
                state.cdnWidth = (int) value;
                state.setProps.add(307);
                break;
            case 313: 
                state.prop313 = (int) value;
                state.setProps.add(313);
                break;
            // textIndent (314) keeps its float, so a 12.5f indent is not rounded.
            case 314: 
                state.textIndent = value;
                state.setProps.add(314);
                break;
            case 316: 
                state.prop316 = (int) value;
                state.setProps.add(316);
                break;
            case 320: 
                state.prop320 = value;
                state.setProps.add(320);
                break;
            case 321: 
                state.prop321 = value;
                state.setProps.add(321);
                break;
            // useNewTrackFlag (323) is truncated, so 1.0f becomes 1 but 0.99f becomes 0.
            case 323: 
                state.useNewTrackFlag = (int) value;
                state.setProps.add(323);
                break;
            case 326: 
                state.listType = (int) value;
                state.setProps.add(326);
                break;
            // borderStyle (330) is an int code while borderDashWidth (331) and borderDashGap (332)
            // keep floats, so a dash of 3.5f stays exact here though borderWidth (56) would store
            // 3.5f as 3.
            case 330: 
                state.borderStyle = (int) value;
                state.setProps.add(330);
                break;
            case 331: 
                state.borderDashWidth = value;
                state.setProps.add(331);
                break;
            case 332: 
                state.borderDashGap = value;
                state.setProps.add(332);
                break;
            case 337: 
                state.prop337 = value;
                state.setProps.add(337);
                break;
            case 338: 
                state.prop338 = value;
                state.setProps.add(338);
                break;
            case 340: 
                state.prop340 = (int) value;
                state.setProps.add(340);
                break;
            case 341: 
                state.prop341 = (int) value;
                state.setProps.add(341);
                break;
            case 342: 
                state.prop342 = (int) value;
                state.setProps.add(342);
                break;
            case 343: 
                state.prop343 = (int) value;
                state.setProps.add(343);
                break;
            // loadMoreColor (346) is the highest id handled, so any id above 346 matches no case
            // and leaves the state unchanged.
            case 346: 
                state.loadMoreColor = (int) value;
                state.setProps.add(346);
                break;
        }
    }

}
