/*
 * Merges the style properties that one StyleState marks as set onto another, so the source
 * overrides only what it has set. copyStyle reads src.setProps once as an array of integer keys.
 * Each key goes through one switch case that assigns the matching source field or fields to the
 * target, and every field whose key src has not set is left alone. After the loop, the target's
 * setProps gains src's keys, and src's nodeMap entries are put into the target's map when both
 * maps exist. owner is taken from src whatever setProps holds, and a null src leaves the target
 * unchanged.
 */
package com.valdanor.pinduoduo.lego.v8.style;

/**
 * Has no fields of its own. Every value it reads or writes lives on the two StyleState objects
 * passed to copyStyle.
 */
public class StyleCopier {
    /**
     * Package-private, so only code in this style package can call it. dst must not be null: once
     * src passes the null check, dst is dereferenced straight away, and a null dst raises
     * NullPointerException. The call merges rather than resets, so fields of dst that src has not
     * marked set keep their previous values. Example: src.setProps holds 2 and 14 and dst.setProps
     * holds 3. Afterwards dst has src's width and visibility, keeps its own widthPercent, and its
     * setProps holds 2, 3 and 14.
     */
    static void copyStyle(StyleState dst, StyleState src) {
        // A null source counts as nothing to copy. dst keeps its owner, every field, its setProps
        // and its nodeMap exactly as they were.
        if (src == null) return;
        // owner is copied before the key loop and does not depend on any key. Even when
        // src.setProps is empty, dst takes src's owner, and the nodeMap merge at the end still
        // runs.
        dst.owner = src.owner;
        // only the properties that are set on src are copied
        int[] props = src.setProps.toArray();
        // Each key selects at most one case. Every case ends in break; without it, control would
        // fall into the next case and copy that field as well, even though src never marked it
        // set.
        for (int key : props) {
            // The case numbers are the only link between setProps keys and fields. A key with no
            // case here, such as 279 or any value above 346, copies nothing in this loop but is
            // still added to dst.setProps after the loop.
            switch (key) {
                // Key 0 assigns jsonCache and jsonSource together. Through this method, dst never
                // ends up with the cache from src alongside its own earlier source, or the
                // reverse.
                case 0:
                    dst.jsonCache = src.jsonCache;
                    dst.jsonSource = src.jsonSource;
                    break;

                // Like most cases below, this is a plain field assignment. If the field holds an
                // object, dst and src refer to the same instance afterwards, and a change made
                // through either is seen through both; only key 84 treats an existing dst object
                // differently.
                case 1:
                    dst.trackClickType = src.trackClickType;
                    break;

                // Absolute and percentage sizes use separate keys: 2 and 3 for width, 8 and 9 for
                // height. If src sets only key 2, dst takes src's width and keeps whatever
                // widthPercent it already had.
                case 2:
                    dst.width = src.width;
                    break;

                case 3:
                    dst.widthPercent = src.widthPercent;
                    break;

                // Limits follow the same split. The max and min bounds and their percentage forms
                // are four independent keys per axis (4 to 7 for width, 10 to 13 for height), so a
                // source can override any single one of them.
                case 4:
                    dst.maxWidth = src.maxWidth;
                    break;

                case 5:
                    dst.maxWidthPercent = src.maxWidthPercent;
                    break;

                case 6:
                    dst.minWidth = src.minWidth;
                    break;

                case 7:
                    dst.minWidthPercent = src.minWidthPercent;
                    break;

                case 8:
                    dst.height = src.height;
                    break;

                case 9:
                    dst.heightPercent = src.heightPercent;
                    break;

                case 10:
                    dst.maxHeight = src.maxHeight;
                    break;

                case 11:
                    dst.maxHeightPercent = src.maxHeightPercent;
                    break;

                case 12:
                    dst.minHeight = src.minHeight;
                    break;

                case 13:
                    dst.minHeightPercent = src.minHeightPercent;
                    break;

                // Visibility and opacity are separate keys 14 and 15, so setting one on src does
                // not reset the other on dst.
                case 14:
                    dst.visibility = src.visibility;
                    break;

                case 15:
                    dst.opacity = src.opacity;
                    break;

                case 16:
                    dst.prop16 = src.prop16;
                    break;

                // Each margin side has its own key from 17 to 20, so a source that sets only
                // marginTop changes only dst's top margin. The percentage forms of the same sides
                // are the independent keys 71 to 74.
                case 17:
                    dst.marginLeft = src.marginLeft;
                    break;

                case 18:
                    dst.marginTop = src.marginTop;
                    break;

                case 19:
                    dst.marginRight = src.marginRight;
                    break;

                case 20:
                    dst.marginBottom = src.marginBottom;
                    break;

                // Padding follows the margin pattern: keys 21 to 24 hold the four sides and keys
                // 75 to 78 their percentage forms, all copied independently.
                case 21:
                    dst.paddingLeft = src.paddingLeft;
                    break;

                case 22:
                    dst.paddingTop = src.paddingTop;
                    break;

                case 23:
                    dst.paddingRight = src.paddingRight;
                    break;

                case 24:
                    dst.paddingBottom = src.paddingBottom;
                    break;

                // positionType, key 25, is separate from the four offsets at keys 26 to 29.
                // Copying only the type leaves dst's existing offsets and their percentage forms
                // at keys 79 to 82 in place.
                case 25:
                    dst.positionType = src.positionType;
                    break;

                case 26:
                    dst.positionLeft = src.positionLeft;
                    break;

                case 27:
                    dst.positionTop = src.positionTop;
                    break;

                case 28:
                    dst.positionRight = src.positionRight;
                    break;

                case 29:
                    dst.positionBottom = src.positionBottom;
                    break;

                // flex is key 30 and flexBasisPercent is key 85. Each is copied only when src has
                // set that exact key.
                case 30:
                    dst.flex = src.flex;
                    break;

                case 31:
                    dst.alignSelf = src.alignSelf;
                    break;

                // Container layout values are spread over keys 32 to 34 plus 50 and 51 for wrap
                // and alignContent. Each overrides only its own field on dst.
                case 32:
                    dst.flexDirection = src.flexDirection;
                    break;

                case 33:
                    dst.alignItems = src.alignItems;
                    break;

                case 34:
                    dst.justifyContent = src.justifyContent;
                    break;

                // The click handler is copied like any other field, so both objects hold the same
                // handler value afterwards. clickUrl at key 206 and trackClickType at key 1 are
                // separate keys and are not brought along.
                case 35:
                    dst.onClick = src.onClick;
                    break;

                // Node-valued fields such as loadingNode and scrollNode are assigned directly
                // here. They are separate from the nodeMap entries merged after the loop.
                case 36:
                    dst.loadingNode = src.loadingNode;
                    break;

                case 37:
                    dst.scrollNode = src.scrollNode;
                    break;

                // Key 214 writes this same text field from the same source field. If src has both
                // keys set, dst.text ends up with one value either way.
                case 38:
                    dst.text = src.text;
                    break;

                case 39:
                    dst.textSize = src.textSize;
                    break;

                case 40:
                    dst.textColor = src.textColor;
                    break;

                case 41:
                    dst.fontWeight = src.fontWeight;
                    break;

                // Before the dot, src is the parameter; after it, src is the field of the same
                // name. The line copies that field from the source object into dst.
                case 42:
                    dst.src = src.src;
                    break;

                // placeholder is key 43 and placeholderColor is key 235. They are copied
                // independently of each other.
                case 43:
                    dst.placeholder = src.placeholder;
                    break;

                // Key 243 assigns this same scaleType field from src. Either key being set on src
                // gives dst the same value, and scaleTypeOverride at key 199 is a different field.
                case 44:
                    dst.scaleType = src.scaleType;
                    break;

                case 45:
                    dst.watermark = src.watermark;
                    break;

                case 46:
                    dst.prop46 = src.prop46;
                    break;

                case 47:
                    dst.prop47 = src.prop47;
                    break;

                case 48:
                    dst.overflow = src.overflow;
                    break;

                case 49:
                    dst.fontStyle = src.fontStyle;
                    break;

                case 50:
                    dst.flexWrap = src.flexWrap;
                    break;

                case 51:
                    dst.alignContent = src.alignContent;
                    break;

                case 52:
                    dst.ellipsize = src.ellipsize;
                    break;

                case 53:
                    dst.lines = src.lines;
                    break;

                case 54:
                    dst.maxLines = src.maxLines;
                    break;

                // Border color and width are keys 55 and 56. The dash settings at keys 330 to 332
                // are separate, so copying one group never resets the other.
                case 55:
                    dst.borderColor = src.borderColor;
                    break;

                case 56:
                    dst.borderWidth = src.borderWidth;
                    break;

                // Each corner radius is its own key from 57 to 60, so a source can round one
                // corner of dst without changing the other three.
                case 57:
                    dst.borderTopLeftRadius = src.borderTopLeftRadius;
                    break;

                case 58:
                    dst.borderTopRightRadius = src.borderTopRightRadius;
                    break;

                case 59:
                    dst.borderBottomLeftRadius = src.borderBottomLeftRadius;
                    break;

                case 60:
                    dst.borderBottomRightRadius = src.borderBottomRightRadius;
                    break;

                // Node-valued like key 36. The reference is shared between dst and src after the
                // copy.
                case 61:
                    dst.loadMoreNode = src.loadMoreNode;
                    break;

                case 62:
                    dst.prop62 = src.prop62;
                    break;

                case 63:
                    dst.prop63 = src.prop63;
                    break;

                case 64:
                    dst.prop64 = src.prop64;
                    break;

                // ref, key 65, is a plain field assignment like the others. It is unrelated to the
                // key field at 260.
                case 65:
                    dst.ref = src.ref;
                    break;

                case 66:
                    dst.prop66 = src.prop66;
                    break;

                // The start color, end color and angle at keys 67 to 69 are independent of the
                // linear gradient fields at keys 220 to 222. Copying one set never clears the
                // other.
                case 67:
                    dst.gradientStartColor = src.gradientStartColor;
                    break;

                case 68:
                    dst.gradientEndColor = src.gradientEndColor;
                    break;

                case 69:
                    dst.gradientAngle = src.gradientAngle;
                    break;

                case 70:
                    dst.backgroundUrl = src.backgroundUrl;
                    break;

                // These percentage margins are separate keys from the absolute ones at 17 to 20. A
                // dst with an absolute left margin keeps it when src sets only the percentage
                // form.
                case 71:
                    dst.marginLeftPercent = src.marginLeftPercent;
                    break;

                case 72:
                    dst.marginTopPercent = src.marginTopPercent;
                    break;

                case 73:
                    dst.marginRightPercent = src.marginRightPercent;
                    break;

                case 74:
                    dst.marginBottomPercent = src.marginBottomPercent;
                    break;

                // Percentage padding, keys 75 to 78, pairs with the absolute padding at keys 21 to
                // 24 in the same independent way.
                case 75:
                    dst.paddingLeftPercent = src.paddingLeftPercent;
                    break;

                case 76:
                    dst.paddingTopPercent = src.paddingTopPercent;
                    break;

                case 77:
                    dst.paddingRightPercent = src.paddingRightPercent;
                    break;

                case 78:
                    dst.paddingBottomPercent = src.paddingBottomPercent;
                    break;

                // Percentage offsets, keys 79 to 82, pair with the absolute offsets at keys 26 to
                // 29.
                case 79:
                    dst.positionLeftPercent = src.positionLeftPercent;
                    break;

                case 80:
                    dst.positionTopPercent = src.positionTopPercent;
                    break;

                case 81:
                    dst.positionRightPercent = src.positionRightPercent;
                    break;

                case 82:
                    dst.positionBottomPercent = src.positionBottomPercent;
                    break;

                // aspectRatio is copied as a single value. Width and height keys are not touched
                // by it.
                case 83:
                    dst.aspectRatio = src.aspectRatio;
                    break;

                // If dst has no transform yet, it takes src's transform object itself, and the two
                // share it from then on. If dst already has one, that object stays in place and
                // copyFrom is called on it, so any other reference to dst.transform still points
                // at the object dst uses.
                case 84:
                    // merged into an existing map instead of being replaced
                    if (null == dst.transform) dst.transform = src.transform;
                    else dst.transform.copyFrom(src.transform);
                    break;

                case 85:
                    dst.flexBasisPercent = src.flexBasisPercent;
                    break;

                case 86:
                    dst.lineSpacingExtra = src.lineSpacingExtra;
                    break;

                // Line spacing uses three separate keys: lineSpacingExtra 86, lineHeight 87 and
                // lineSpacingMultiplier 101. Each is copied only when src set it.
                case 87:
                    dst.lineHeight = src.lineHeight;
                    break;

                case 88:
                    dst.textDecoration = src.textDecoration;
                    break;

                case 89:
                    dst.wordBreak = src.wordBreak;
                    break;

                case 90:
                    dst.gravity = src.gravity;
                    break;

                case 91:
                    dst.loop = src.loop;
                    break;

                case 92:
                    dst.prop92 = src.prop92;
                    break;

                // Each touch phase has its own key from 93 to 96. A source that sets only
                // onTouchStart leaves dst's move, cancel and end handlers as they were.
                case 93:
                    dst.onTouchStart = src.onTouchStart;
                    break;

                case 94:
                    dst.onTouchMove = src.onTouchMove;
                    break;

                case 95:
                    dst.onTouchCancel = src.onTouchCancel;
                    break;

                case 96:
                    dst.onTouchEnd = src.onTouchEnd;
                    break;

                case 97:
                    dst.orientation = src.orientation;
                    break;

                case 98:
                    dst.prop98 = src.prop98;
                    break;

                case 99:
                    dst.prop99 = src.prop99;
                    break;

                case 100:
                    dst.prop100 = src.prop100;
                    break;

                case 101:
                    dst.lineSpacingMultiplier = src.lineSpacingMultiplier;
                    break;

                case 102:
                    dst.isHtml = src.isHtml;
                    break;

                case 103:
                    dst.progress = src.progress;
                    break;

                // The timer values are independent keys from 104 to 107: deadline, timeFormat,
                // timerFinishNode and padTimeUnits. Any one of them can be overridden alone.
                case 104:
                    dst.deadline = src.deadline;
                    break;

                case 105:
                    dst.timeFormat = src.timeFormat;
                    break;

                case 106:
                    dst.timerFinishNode = src.timerFinishNode;
                    break;

                case 107:
                    dst.padTimeUnits = src.padTimeUnits;
                    break;

                case 108:
                    dst.prop108 = src.prop108;
                    break;

                case 109:
                    dst.prop109 = src.prop109;
                    break;

                case 110:
                    dst.prop110 = src.prop110;
                    break;

                case 111:
                    dst.prop111 = src.prop111;
                    break;

                case 112:
                    dst.prop112 = src.prop112;
                    break;

                case 113:
                    dst.scene = src.scene;
                    break;

                case 114:
                    dst.prop114 = src.prop114;
                    break;

                // The scroll-list settings around keys 115 to 123 are each copied only when set on
                // src. Their node-valued members, such as scrollStateNode, are shared by
                // reference.
                case 115:
                    dst.scrollBarEnabled = src.scrollBarEnabled;
                    break;

                case 116:
                    dst.loadMoreOffset = src.loadMoreOffset;
                    break;

                case 117:
                    dst.prop117 = src.prop117;
                    break;

                case 118:
                    dst.scrollStateNode = src.scrollStateNode;
                    break;

                case 119:
                    dst.prop119 = src.prop119;
                    break;

                case 120:
                    dst.showTopButton = src.showTopButton;
                    break;

                case 121:
                    dst.prop121 = src.prop121;
                    break;

                case 122:
                    dst.topViewOffset = src.topViewOffset;
                    break;

                case 123:
                    dst.footTips = src.footTips;
                    break;

                case 124:
                    dst.prop124 = src.prop124;
                    break;

                case 125:
                    dst.prop125 = src.prop125;
                    break;

                case 126:
                    dst.prop126 = src.prop126;
                    break;

                case 127:
                    dst.prop127 = src.prop127;
                    break;

                case 128:
                    dst.prop128 = src.prop128;
                    break;

                case 129:
                    dst.prop129 = src.prop129;
                    break;

                case 130:
                    dst.prop130 = src.prop130;
                    break;

                case 131:
                    dst.prop131 = src.prop131;
                    break;

                case 132:
                    dst.prop132 = src.prop132;
                    break;

                case 133:
                    dst.offset = src.offset;
                    break;

                case 134:
                    dst.prop134 = src.prop134;
                    break;

                case 135:
                    dst.prop135 = src.prop135;
                    break;

                case 136:
                    dst.prop136 = src.prop136;
                    break;

                case 137:
                    dst.prop137 = src.prop137;
                    break;

                case 138:
                    dst.prop138 = src.prop138;
                    break;

                case 139:
                    dst.prop139 = src.prop139;
                    break;

                case 140:
                    dst.prop140 = src.prop140;
                    break;

                case 141:
                    dst.prop141 = src.prop141;
                    break;

                case 142:
                    dst.prop142 = src.prop142;
                    break;

                case 143:
                    dst.prop143 = src.prop143;
                    break;

                case 144:
                    dst.prop144 = src.prop144;
                    break;

                case 145:
                    dst.prop145 = src.prop145;
                    break;

                case 146:
                    dst.prop146 = src.prop146;
                    break;

                case 147:
                    dst.prop147 = src.prop147;
                    break;

                case 148:
                    dst.prop148 = src.prop148;
                    break;

                case 149:
                    dst.prop149 = src.prop149;
                    break;

                case 150:
                    dst.prop150 = src.prop150;
                    break;

                case 151:
                    dst.prop151 = src.prop151;
                    break;

                case 152:
                    dst.prop152 = src.prop152;
                    break;

                case 153:
                    dst.prop153 = src.prop153;
                    break;

                case 154:
                    dst.prop154 = src.prop154;
                    break;

                case 155:
                    dst.prop155 = src.prop155;
                    break;

                case 156:
                    dst.autoPlay = src.autoPlay;
                    break;

                case 157:
                    dst.prop157 = src.prop157;
                    break;

                case 158:
                    dst.prop158 = src.prop158;
                    break;

                case 159:
                    dst.prop159 = src.prop159;
                    break;

                case 160:
                    dst.prop160 = src.prop160;
                    break;

                case 161:
                    dst.prop161 = src.prop161;
                    break;

                case 162:
                    dst.prop162 = src.prop162;
                    break;

                case 163:
                    dst.prop163 = src.prop163;
                    break;

                case 164:
                    dst.prop164 = src.prop164;
                    break;

                case 165:
                    dst.prop165 = src.prop165;
                    break;

                case 166:
                    dst.prop166 = src.prop166;
                    break;

                case 167:
                    dst.prop167 = src.prop167;
                    break;

                case 168:
                    dst.prop168 = src.prop168;
                    break;

                case 169:
                    dst.prop169 = src.prop169;
                    break;

                case 170:
                    dst.prop170 = src.prop170;
                    break;

                // scrollEnabled here and disableScroll at key 230 are separate fields with
                // separate keys. This method copies each one as src has it, without reconciling
                // the two.
                case 171:
                    dst.scrollEnabled = src.scrollEnabled;
                    break;

                case 172:
                    dst.prop172 = src.prop172;
                    break;

                case 173:
                    dst.prop173 = src.prop173;
                    break;

                case 174:
                    dst.prop174 = src.prop174;
                    break;

                case 175:
                    dst.prop175 = src.prop175;
                    break;

                case 176:
                    dst.prop176 = src.prop176;
                    break;

                case 177:
                    dst.prop177 = src.prop177;
                    break;

                case 178:
                    dst.prop178 = src.prop178;
                    break;

                case 179:
                    dst.prop179 = src.prop179;
                    break;

                case 180:
                    dst.prop180 = src.prop180;
                    break;

                case 181:
                    dst.prop181 = src.prop181;
                    break;

                case 182:
                    dst.prop182 = src.prop182;
                    break;

                // The translate, scale and rotate values at keys 183 to 190 are plain overwrites
                // of single fields. They stay independent of the transform object that key 84
                // merges.
                case 183:
                    dst.translateX = src.translateX;
                    break;

                case 184:
                    dst.translateY = src.translateY;
                    break;

                case 185:
                    dst.translateZ = src.translateZ;
                    break;

                case 186:
                    dst.scaleX = src.scaleX;
                    break;

                case 187:
                    dst.scaleY = src.scaleY;
                    break;

                case 188:
                    dst.rotateX = src.rotateX;
                    break;

                case 189:
                    dst.rotateY = src.rotateY;
                    break;

                case 190:
                    dst.rotate = src.rotate;
                    break;

                case 191:
                    dst.prop191 = src.prop191;
                    break;

                case 192:
                    dst.prop192 = src.prop192;
                    break;

                case 193:
                    dst.prop193 = src.prop193;
                    break;

                case 194:
                    dst.prop194 = src.prop194;
                    break;

                case 195:
                    dst.prop195 = src.prop195;
                    break;

                case 196:
                    dst.fontModeValue = src.fontModeValue;
                    break;

                case 197:
                    dst.prop197 = src.prop197;
                    break;

                case 198:
                    dst.prop198 = src.prop198;
                    break;

                // scaleTypeOverride is its own field. Setting it on src does not change
                // dst.scaleType, which only keys 44 and 243 write.
                case 199:
                    dst.scaleTypeOverride = src.scaleTypeOverride;
                    break;

                case 200:
                    dst.prop200 = src.prop200;
                    break;

                case 201:
                    dst.prop201 = src.prop201;
                    break;

                // Repetition settings are spread over loop 91, repeatInfinite 202, repeatMode 241
                // and loopCount 275. Each is copied on its own key, so dst may end up with a mix
                // of src's and its own values.
                case 202:
                    dst.repeatInfinite = src.repeatInfinite;
                    break;

                case 203:
                    dst.prop203 = src.prop203;
                    break;

                case 204:
                    dst.lineLimitMode = src.lineLimitMode;
                    break;

                case 205:
                    dst.ellipsizeMode = src.ellipsizeMode;
                    break;

                // clickUrl is separate from onClick at key 35. Copying one does not copy the
                // other.
                case 206:
                    dst.clickUrl = src.clickUrl;
                    break;

                case 207:
                    dst.prop207 = src.prop207;
                    break;

                case 208:
                    dst.prop208 = src.prop208;
                    break;

                // Input settings use keys 209 to 213. Related scripts sit at 245 to 247 and
                // cursorColor at 303, each copied only when src set it.
                case 209:
                    dst.inputType = src.inputType;
                    break;

                case 210:
                    dst.hintTextColor = src.hintTextColor;
                    break;

                case 211:
                    dst.maxLength = src.maxLength;
                    break;

                case 212:
                    dst.textChangeCallback = src.textChangeCallback;
                    break;

                case 213:
                    dst.imeOption = src.imeOption;
                    break;

                // Writes the same text field as key 38.
                case 214:
                    dst.text = src.text;
                    break;

                // Shadows come in three independent groups: the shadows value at 215, the box
                // shadow parts at 216 to 219, and the shadow color and offsets at 250 to 253.
                // Copying one group leaves the others on dst unchanged.
                case 215:
                    dst.shadows = src.shadows;
                    break;

                case 216:
                    dst.boxShadowOffsetX = src.boxShadowOffsetX;
                    break;

                case 217:
                    dst.boxShadowOffsetY = src.boxShadowOffsetY;
                    break;

                case 218:
                    dst.boxShadowBlurRadius = src.boxShadowBlurRadius;
                    break;

                case 219:
                    dst.boxShadowColor = src.boxShadowColor;
                    break;

                // The gradient's colors and positions are separate keys 221 and 222. If src sets
                // only the colors, dst keeps its old positions with the new colors.
                case 220:
                    dst.linearGradient = src.linearGradient;
                    break;

                case 221:
                    dst.linearGradientColors = src.linearGradientColors;
                    break;

                case 222:
                    dst.linearGradientPositions = src.linearGradientPositions;
                    break;

                case 223:
                    dst.zIndex = src.zIndex;
                    break;

                case 224:
                    dst.animationSource = src.animationSource;
                    break;

                case 225:
                    dst.speed = src.speed;
                    break;

                case 226:
                    dst.prop226 = src.prop226;
                    break;

                // Tab settings are keys 227 to 231. pageNode and onTabChangeNode are node-valued
                // and shared by reference after the copy.
                case 227:
                    dst.tabCount = src.tabCount;
                    break;

                case 228:
                    dst.pageNode = src.pageNode;
                    break;

                case 229:
                    dst.onTabChangeNode = src.onTabChangeNode;
                    break;

                case 230:
                    dst.disableScroll = src.disableScroll;
                    break;

                case 231:
                    dst.currentTab = src.currentTab;
                    break;

                case 232:
                    dst.minTextSize = src.minTextSize;
                    break;

                case 233:
                    dst.prop233 = src.prop233;
                    break;

                case 234:
                    dst.imageAssetsFolder = src.imageAssetsFolder;
                    break;

                case 235:
                    dst.placeholderColor = src.placeholderColor;
                    break;

                case 236:
                    dst.prop236 = src.prop236;
                    break;

                case 237:
                    dst.prop237 = src.prop237;
                    break;

                case 238:
                    dst.callbackData = src.callbackData;
                    break;

                case 239:
                    dst.cameraDistance = src.cameraDistance;
                    break;

                case 240:
                    dst.domEventCode = src.domEventCode;
                    break;

                case 241:
                    dst.repeatMode = src.repeatMode;
                    break;

                case 242:
                    dst.renderMode = src.renderMode;
                    break;

                // Writes the same scaleType field as key 44, with the same source value.
                case 243:
                    dst.scaleType = src.scaleType;
                    break;

                case 244:
                    dst.prop244 = src.prop244;
                    break;

                case 245:
                    dst.inputFilterScript = src.inputFilterScript;
                    break;

                case 246:
                    dst.focusScript = src.focusScript;
                    break;

                case 247:
                    dst.blurScript = src.blurScript;
                    break;

                case 248:
                    dst.maskView = src.maskView;
                    break;

                case 249:
                    dst.prop249 = src.prop249;
                    break;

                case 250:
                    dst.shadowColor = src.shadowColor;
                    break;

                case 251:
                    dst.shadowDx = src.shadowDx;
                    break;

                case 252:
                    dst.shadowDy = src.shadowDy;
                    break;

                case 253:
                    dst.shadowRadius = src.shadowRadius;
                    break;

                case 254:
                    dst.clipPath = src.clipPath;
                    break;

                case 255:
                    dst.prop255 = src.prop255;
                    break;

                // Transform origin at keys 256 and 257 and skew at 258 and 259 are plain field
                // copies, separate from the merged transform at key 84.
                case 256:
                    dst.transformOriginX = src.transformOriginX;
                    break;

                case 257:
                    dst.transformOriginY = src.transformOriginY;
                    break;

                case 258:
                    dst.skewX = src.skewX;
                    break;

                case 259:
                    dst.skewY = src.skewY;
                    break;

                // dst.key and src.key are fields of the two objects. They have nothing to do with
                // the loop variable key, which holds 260 on this path.
                case 260:
                    dst.key = src.key;
                    break;

                case 261:
                    dst.prop261 = src.prop261;
                    break;

                case 262:
                    dst.prop262 = src.prop262;
                    break;

                case 263:
                    dst.prop263 = src.prop263;
                    break;

                case 264:
                    dst.prop264 = src.prop264;
                    break;

                case 265:
                    dst.prop265 = src.prop265;
                    break;

                case 266:
                    dst.prop266 = src.prop266;
                    break;

                // cdnScreenSize, cdnQuality at 306 and cdnWidth at 307 are copied independently of
                // one another.
                case 267:
                    dst.cdnScreenSize = src.cdnScreenSize;
                    break;

                case 268:
                    dst.prop268 = src.prop268;
                    break;

                // itemCount and renderItem, keys 269 and 270, are separate keys. A source can
                // replace the count without replacing the renderer.
                case 269:
                    dst.itemCount = src.itemCount;
                    break;

                case 270:
                    dst.renderItem = src.renderItem;
                    break;

                case 271:
                    dst.accessibilityLabel = src.accessibilityLabel;
                    break;

                case 272:
                    dst.nested = src.nested;
                    break;

                case 273:
                    dst.actionScript = src.actionScript;
                    break;

                case 274:
                    dst.prop274 = src.prop274;
                    break;

                case 275:
                    dst.loopCount = src.loopCount;
                    break;

                case 276:
                    dst.prop276 = src.prop276;
                    break;

                case 277:
                    dst.canScrollNode = src.canScrollNode;
                    break;

                case 278:
                    dst.prop278 = src.prop278;
                    break;

                // No case exists for 279, so the keys jump from 278 to 280 here.
                case 280:
                    dst.diskCacheStrategy = src.diskCacheStrategy;
                    break;

                case 281:
                    dst.gaussRadius = src.gaussRadius;
                    break;

                // The blur radius and sigma are keys 281 and 282. Each is copied alone when set.
                case 282:
                    dst.gaussSigma = src.gaussSigma;
                    break;

                case 283:
                    dst.prop283 = src.prop283;
                    break;

                case 284:
                    dst.prop284 = src.prop284;
                    break;

                case 285:
                    dst.prop285 = src.prop285;
                    break;

                case 286:
                    dst.cacheConfig = src.cacheConfig;
                    break;

                case 287:
                    dst.prop287 = src.prop287;
                    break;

                case 288:
                    dst.prop288 = src.prop288;
                    break;

                case 289:
                    dst.prop289 = src.prop289;
                    break;

                case 290:
                    dst.prop290 = src.prop290;
                    break;

                case 291:
                    dst.prop291 = src.prop291;
                    break;

                case 292:
                    dst.prop292 = src.prop292;
                    break;

                case 293:
                    dst.prop293 = src.prop293;
                    break;

                case 294:
                    dst.prop294 = src.prop294;
                    break;

                case 295:
                    dst.onAnimationEnd = src.onAnimationEnd;
                    break;

                case 296:
                    dst.prop296 = src.prop296;
                    break;

                case 297:
                    dst.overrideSize = src.overrideSize;
                    break;

                case 298:
                    dst.dragConfig = src.dragConfig;
                    break;

                case 299:
                    dst.prop299 = src.prop299;
                    break;

                case 300:
                    dst.prop300 = src.prop300;
                    break;

                case 301:
                    dst.pageEnable = src.pageEnable;
                    break;

                case 302:
                    dst.filter = src.filter;
                    break;

                case 303:
                    dst.cursorColor = src.cursorColor;
                    break;

                case 304:
                    dst.prop304 = src.prop304;
                    break;

                case 305:
                    dst.ignoreComponentPackage = src.ignoreComponentPackage;
                    break;

                case 306:
                    dst.cdnQuality = src.cdnQuality;
                    break;

                case 307:
                    dst.cdnWidth = src.cdnWidth;
                    break;

                // domEvent, key 308, and domEventCode, key 240, are separate fields and are copied
                // independently.
                case 308:
                    dst.domEvent = src.domEvent;
                    break;

                case 309:
                    dst.prop309 = src.prop309;
                    break;

                case 310:
                    dst.prop310 = src.prop310;
                    break;

                case 311:
                    dst.prop311 = src.prop311;
                    break;

                case 312:
                    dst.onFirstDraw = src.onFirstDraw;
                    break;

                case 313:
                    dst.prop313 = src.prop313;
                    break;

                case 314:
                    dst.textIndent = src.textIndent;
                    break;

                case 315:
                    dst.prop315 = src.prop315;
                    break;

                case 316:
                    dst.prop316 = src.prop316;
                    break;

                case 317:
                    dst.prop317 = src.prop317;
                    break;

                case 318:
                    dst.prop318 = src.prop318;
                    break;

                case 319:
                    dst.prop319 = src.prop319;
                    break;

                case 320:
                    dst.prop320 = src.prop320;
                    break;

                case 321:
                    dst.prop321 = src.prop321;
                    break;

                case 322:
                    dst.prop322 = src.prop322;
                    break;

                // useNewTrackFlag is independent of trackClickType at key 1.
                case 323:
                    dst.useNewTrackFlag = src.useNewTrackFlag;
                    break;

                case 324:
                    dst.prop324 = src.prop324;
                    break;

                case 325:
                    dst.prop325 = src.prop325;
                    break;

                case 326:
                    dst.listType = src.listType;
                    break;

                case 327:
                    dst.positionChangeNode = src.positionChangeNode;
                    break;

                // Scroll-ability is split across canScrollNode 277, canScrollVertically 328 and
                // canScrollCallback 333, each with its own key.
                case 328:
                    dst.canScrollVertically = src.canScrollVertically;
                    break;

                case 329:
                    dst.prop329 = src.prop329;
                    break;

                case 330:
                    dst.borderStyle = src.borderStyle;
                    break;

                case 331:
                    dst.borderDashWidth = src.borderDashWidth;
                    break;

                case 332:
                    dst.borderDashGap = src.borderDashGap;
                    break;

                case 333:
                    dst.canScrollCallback = src.canScrollCallback;
                    break;

                case 334:
                    dst.prop334 = src.prop334;
                    break;

                case 335:
                    dst.overscroll = src.overscroll;
                    break;

                case 336:
                    dst.scrollPositionNode = src.scrollPositionNode;
                    break;

                case 337:
                    dst.prop337 = src.prop337;
                    break;

                case 338:
                    dst.prop338 = src.prop338;
                    break;

                case 339:
                    dst.prop339 = src.prop339;
                    break;

                case 340:
                    dst.prop340 = src.prop340;
                    break;

                case 341:
                    dst.prop341 = src.prop341;
                    break;

                case 342:
                    dst.prop342 = src.prop342;
                    break;

                case 343:
                    dst.prop343 = src.prop343;
                    break;

                // extraProps is replaced as a whole, not merged as transform is at key 84.
                // Whatever object dst held here is dropped from dst in favour of src's.
                case 344:
                    dst.extraProps = src.extraProps;
                    break;

                case 345:
                    dst.prop345 = src.prop345;
                    break;

                // 346 is the highest key with a case. Any larger key in src.setProps copies
                // nothing.
                case 346:
                    dst.loadMoreColor = src.loadMoreColor;
                    break;

            }
        }

        // Runs only after the loop, so adding keys cannot affect the array being iterated. dst's
        // own keys stay, and src's are added, so dst.setProps covers both the fields dst already
        // had set and the ones just copied.
        dst.setProps.addAll(src.setProps);
        // Both maps must already exist. If dst.nodeMap is null, src's node entries are not carried
        // over and dst gets no map, unlike transform at key 84, which dst adopts by reference. If
        // src.nodeMap is null, there is nothing to add.
        if (null != dst.nodeMap && null != src.nodeMap) {
            // For a key found in both maps, src's entry replaces dst's, matching the rule that src
            // wins in the field loop. Keys that only dst holds remain.
            dst.nodeMap.putAll(src.nodeMap);
        }
    }
}
