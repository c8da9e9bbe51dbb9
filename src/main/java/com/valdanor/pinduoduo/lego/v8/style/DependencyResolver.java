/*
 * Applies a parsed style node to a StyleState. It writes one field for each numeric key and
 * returns the set of keys this call touched. The input is either a map node or a flat list of
 * alternating key and value nodes. Both forms become one flat list, and when a map is given, keys
 * 63 and 198 are moved to the front. Each value is converted by its key's case: pixel scaling
 * through the LegoContext for lengths, raw floats for percentages, narrowing casts for colours and
 * counts, or the Node kept as is. The key is then recorded in the style's setProps, in the
 * returned set and, when the style has one, in its nodeMap.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no fields of its own; all state lives in the StyleState handed to applyNode and in the set
 * that call returns.
 */
public class DependencyResolver {

    /**
     * Mutates style in place and always returns a non-null IntSet created fresh for this call. A
     * null node, a list-form node with null children, or an empty pair list all return that set
     * empty and leave style untouched. Otherwise the set holds every key read from the pairs,
     * including keys with no matching case.
     */
    static IntSet applyNode(StyleState style, Parser.Node node, LegoContext ctx) {
        // The argument 347 is one more than 346, the highest key with a case below. Keys are added
        // to this set unchanged whatever their value, so keys outside 0..346 can also reach it.
        IntSet dirty = new IntSet(347);
        // Checked before any field access, so a null node returns the empty set instead of failing
        // on node.mapValue.
        if (node == null) return dirty;

        List<Parser.Node> pairs;
        // With no mapValue, the node is treated as list form and its children are used directly.
        // They must alternate key, value, key, value, because the loop reads them two at a time
        // starting at index 0.
        if (node.mapValue == null) {
            pairs = node.children;
        } else {
            // Two slots per map entry, because each entry becomes its key node followed by its
            // value node.
            pairs = new ArrayList<>(node.mapValue.size() * 2);
            // Fresh nodes built from longs serve as lookup keys. A hit therefore depends on
            // Parser.Node equality treating them as equal to the map's own key for that number.
            // When found, these same nodes are the ones placed in the list.
            Parser.Node key63 = new Parser.Node(63L);
            Parser.Node key198 = new Parser.Node(198L);

            // 键 63 和 198 先于其他键处理（两者都会清空对应字段）
            if (node.mapValue.containsKey(key63)) {
                pairs.add(key63);
                // The value goes directly after its key, so the loop's reads at i and i + 1 pair
                // them up again.
                pairs.add((Parser.Node) NullSafeOps.safeHashMapGet(node.mapValue, key63));
            }
            if (node.mapValue.containsKey(key198)) {
                pairs.add(key198);
                pairs.add((Parser.Node) NullSafeOps.safeHashMapGet(node.mapValue, key198));
            }
            // The other entries follow in the order the map's entrySet yields them. That order
            // decides which key wins where two keys write the same field: 38 and 214 both write
            // text, and 44 and 243 both write scaleType.
            for (Map.Entry<Parser.Node, Parser.Node> entry : node.mapValue.entrySet()) {
                // Filters by the key's integer rather than by node equality, so any key reading as
                // 63 or 198 is skipped here and appears only once in pairs.
                if (entry.getKey().toInt() != 63 && entry.getKey().toInt() != 198) {
                    pairs.add(entry.getKey());
                    pairs.add(entry.getValue());
                }
            }
        }

        // In list form the children themselves may be null, which yields the empty set just like a
        // null node does.
        if (pairs == null) return dirty;
        if (NullSafeOps.safeListSize(pairs) == 0) return dirty;

        // Steps by two, and the size is read again on every pass. For children [k0, v0, k1, v1]
        // the loop runs at i = 0 and i = 2 and stops at 4.
        for (int i = 0; i < NullSafeOps.safeListSize(pairs); i += 2) {
            // The key node's integer picks the case below; the value node v stays unconverted
            // until its case handles it.
            int k = NullSafeOps.safeListGet(pairs, i).toInt();
            Parser.Node v = NullSafeOps.safeListGet(pairs, i + 1);

            // Each case writes at most one field of style, and default writes none. When the same
            // key appears twice in list form, both pairs are applied in order, so the later value
            // is what the field keeps.
            switch (k) {
                case 0: {
                    // Cleared first so that a value converting to neither a JSONObject nor a
                    // parseable string leaves jsonCache null rather than keeping the value from an
                    // earlier call.
                    style.jsonCache = null;
                    Object json = ValueConverter.nodeToJson(v);
                    // A JSONObject from the converter is stored as returned, and the break skips
                    // the string branch.
                    if (json instanceof JSONObject) {
                        style.jsonCache = (JSONObject) json;
                        break;
                    }
                    if (json instanceof String) {
                        try {
                            // A string is parsed with the org.json constructor. For example,
                            // "{\"a\":1}" gives an object with key a, while "abc" throws, and the
                            // catch leaves jsonCache at null.
                            style.jsonCache = new JSONObject((String) json);
                        } catch (Exception e) {
                            // 无法解析的 JSON 字符串保持为 null
                        }
                    }
                    break;
                }
                case 1:  style.trackClickType = IdentityConverter.identity(v.toInt()); break;
                // Absolute lengths go through RpDpParser.toPixels with ctx. The matching
                // percentage key, 3 for width, stores numberValue narrowed to float with no
                // scaling. The same split repeats for max and min width and height, and again for
                // margins, padding and positions in keys 71 to 82.
                case 2:  style.width = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 3:  style.widthPercent = (float) v.numberValue; break;
                case 4:  style.maxWidth = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 5:  style.maxWidthPercent = (float) v.numberValue; break;
                case 6:  style.minWidth = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 7:  style.minWidthPercent = (float) v.numberValue; break;
                case 8:  style.height = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 9:  style.heightPercent = (float) v.numberValue; break;
                case 10: style.maxHeight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 11: style.maxHeightPercent = (float) v.numberValue; break;
                case 12: style.minHeight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 13: style.minHeightPercent = (float) v.numberValue; break;
                case 14: style.visibility = IdentityConverter.identity(v.toInt()); break;
                case 15: style.opacity = (float) v.numberValue; break;
                // Narrowing a long to int keeps only its low 32 bits; the fields filled from
                // longValue in later cases are cast the same way.
                case 16: style.prop16 = (int) v.longValue; break;
                case 17: style.marginLeft = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 18: style.marginTop = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 19: style.marginRight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 20: style.marginBottom = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 21: style.paddingLeft = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 22: style.paddingTop = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 23: style.paddingRight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 24: style.paddingBottom = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 25: style.positionType = PositionTypeConverter.toPositionType(v.toInt()); break;
                case 26: style.positionLeft = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 27: style.positionTop = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 28: style.positionRight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 29: style.positionBottom = RpDpParser.toPixels(v.numberValue, ctx); break;
                // Built from the value's listValue, not from numberValue, so this key expects a
                // list node.
                case 30: style.flex = ArrayConverter.intListToFloats(v.listValue); break;
                case 31: style.alignSelf = AlignTypeConverter.toAlignType(v.toInt()); break;
                case 32: style.flexDirection = FlexDirectionConverter.toFlexDirection(v.toInt()); break;
                case 33: style.alignItems = AlignConverter.toAlign(v.toInt()); break;
                case 34: style.justifyContent = JustifyConverter.toJustify(v.toInt()); break;
                // Keys like this one store the value Node itself with no conversion, so whatever
                // reads the field later receives the Node.
                case 35: style.onClick = v; break;
                case 36: style.loadingNode = v; break;
                case 37: style.scrollNode = v; break;
                case 38: style.text = v.getString(); break;
                case 39: style.textSize = RpDpParser.toPixels(v.numberValue, ctx); break;
                // Colours come from longValue, and the cast keeps the low 32 bits as they are. For
                // example, long 4294901760 (0xFFFF0000) becomes int -65536, which has the same bit
                // pattern. The other colour keys (55, 67, 68, 210, 219, 235, 250, 303, 346) follow
                // this rule.
                case 40: style.textColor = (int) v.longValue; break;
                case 41: style.fontWeight = v.toInt(); break;
                case 42: style.src = v.getString(); break;
                case 43: style.placeholder = v.getString(); break;
                case 44: style.scaleType = ObjectFitParser.parse(v.toInt()); break;
                case 45: style.watermark = v.getString(); break;
                case 46: style.prop46 = v; break;
                case 47: style.prop47 = v; break;
                case 48: style.overflow = OverflowConverter.toOverflow(v.toInt()); break;
                case 49: style.fontStyle = FontStyleConverter.toFontStyle(v.toInt()); break;
                case 50: style.flexWrap = WrapConverter.toWrap(v.toInt()); break;
                case 51: style.alignContent = AlignConverter.toAlign(v.toInt()); break;
                case 52: style.ellipsize = ImageScale.fromInt(v.toInt()); break;
                case 53: style.lines = v.toInt(); break;
                case 54: style.maxLines = v.toInt(); break;
                case 55: style.borderColor = (int) v.longValue; break;
                case 56: style.borderWidth = RpDpParser.toPixels(v.numberValue, ctx); break;
                // The four corner radii use toPixelFloat where the other lengths in this switch
                // use toPixels.
                case 57: style.borderTopLeftRadius = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 58: style.borderTopRightRadius = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 59: style.borderBottomLeftRadius = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 60: style.borderBottomRightRadius = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 61: style.loadMoreNode = v; break;
                // Flags pass the value through NodeBoolean.toBoolean and then
                // UnboxGuard.unboxBoolean before being stored; every boolean key below uses this
                // same two-step chain.
                case 62: style.prop62 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                // Sets the field to null whatever v holds. No other case writes this field, so
                // putting 63 first in map form only changes the order in which keys are recorded
                // below. The same holds for key 198.
                case 63: style.prop63 = null; break;
                case 64: style.prop64 = StyleArrays.fromNodes(v, ctx); break;
                case 65: style.ref = v.getString(); break;
                case 66: style.prop66 = v.getString(); break;
                case 67: style.gradientStartColor = (int) v.longValue; break;
                case 68: style.gradientEndColor = (int) v.longValue; break;
                // Casting a double to int truncates toward zero: 45.9 gives 45 and -45.9 gives
                // -45. Keys 100, 112 and 140 behave the same way.
                case 69: style.gradientAngle = (int) v.numberValue; break;
                case 70: style.backgroundUrl = v.getString(); break;
                case 71: style.marginLeftPercent = (float) v.numberValue; break;
                case 72: style.marginTopPercent = (float) v.numberValue; break;
                case 73: style.marginRightPercent = (float) v.numberValue; break;
                case 74: style.marginBottomPercent = (float) v.numberValue; break;
                case 75: style.paddingLeftPercent = (float) v.numberValue; break;
                case 76: style.paddingTopPercent = (float) v.numberValue; break;
                case 77: style.paddingRightPercent = (float) v.numberValue; break;
                case 78: style.paddingBottomPercent = (float) v.numberValue; break;
                case 79: style.positionLeftPercent = (float) v.numberValue; break;
                case 80: style.positionTopPercent = (float) v.numberValue; break;
                case 81: style.positionRightPercent = (float) v.numberValue; break;
                case 82: style.positionBottomPercent = (float) v.numberValue; break;
                case 83: style.aspectRatio = (float) v.numberValue; break;
                case 84:
                    // Once a transform exists, later transform nodes are handed to its applyNode
                    // instead of replacing it. A style that gets key 84 twice is therefore built
                    // from the first node and then updated with the second.
                    style.transform = style.transform;
                    if (style.transform == null) {
                        // Only the first transform node for this style creates a new object
                        // through StyleFactory.fromNode with the same ctx.
                        style.transform = StyleFactory.fromNode(v, ctx);
                        break;
                    }
                    style.transform.applyNode(v, ctx);
                    break;
                case 85: style.flexBasisPercent = (float) v.numberValue; break;
                case 86: style.lineSpacingExtra = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 87: style.lineHeight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 88: style.textDecoration = IdentityConverter.identity(v.toInt()); break;
                case 89: style.wordBreak = WordBreakConverter.toWordBreak(v.toInt()); break;
                case 90: style.gravity = GravityConverter.toGravity(v.toInt()); break;
                case 91: style.loop = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 92: style.prop92 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 93: style.onTouchStart = v; break;
                case 94: style.onTouchMove = v; break;
                case 95: style.onTouchCancel = v; break;
                case 96: style.onTouchEnd = v; break;
                case 97: style.orientation = OrientationParser.parse(v.toInt()); break;
                case 98: style.prop98 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 99: style.prop99 = v.toInt(); break;
                case 100: style.prop100 = (int) v.numberValue; break;
                case 101: style.lineSpacingMultiplier = v.toInt(); break;
                case 102: style.isHtml = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 103: style.progress = v.numberValue; break;
                // String.valueOf on a double always yields decimal or exponent form. For example,
                // 90.0 becomes "90.0" and 1.0E10 becomes "1.0E10", never a bare integer string.
                case 104: style.deadline = String.valueOf(v.numberValue); break;
                case 105: style.timeFormat = v.getString(); break;
                case 106: style.timerFinishNode = v; break;
                case 107: style.padTimeUnits = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 108: style.prop108 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 109: style.prop109 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 110: style.prop110 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 111: style.prop111 = v.toInt(); break;
                case 112: style.prop112 = (int) v.numberValue; break;
                case 113: style.scene = v.getString(); break;
                case 114: style.prop114 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 115: style.scrollBarEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                // The string form of the value is passed to BlendMode2.fromString rather than its
                // number.
                case 116: style.loadMoreOffset = BlendMode2.fromString(v.getString()); break;
                case 117: style.prop117 = (float) v.numberValue; break;
                case 118: style.scrollStateNode = v; break;
                case 119: style.prop119 = v.getString(); break;
                case 120: style.showTopButton = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 121: style.prop121 = v; break;
                case 122: style.topViewOffset = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 123: style.footTips = v.getString(); break;
                case 124: style.prop124 = v; break;
                case 125: style.prop125 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 126: style.prop126 = v.toInt(); break;
                case 127: style.prop127 = v.getString(); break;
                case 128: style.prop128 = v.getString(); break;
                case 129: style.prop129 = v.getString(); break;
                case 130: style.prop130 = v.toInt(); break;
                case 131: style.prop131 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 132: style.prop132 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 133: style.offset = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 134: style.prop134 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 135: style.prop135 = v; break;
                case 136: style.prop136 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 137: style.prop137 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 138: style.prop138 = v.toInt(); break;
                case 139: style.prop139 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 140: style.prop140 = (int) v.numberValue; break;
                case 141: style.prop141 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 142: style.prop142 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 143: style.prop143 = v; break;
                case 144: style.prop144 = IdentityConverter.identity(v.toInt()); break;
                case 145: style.prop145 = v.getString(); break;
                case 146: style.prop146 = (int) v.longValue; break;
                case 147: style.prop147 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 148: style.prop148 = v; break;
                case 149: style.prop149 = (float) v.numberValue; break;
                case 150: style.prop150 = v.toInt(); break;
                case 151: style.prop151 = v; break;
                case 152: style.prop152 = v.toInt(); break;
                case 153: style.prop153 = v.getString(); break;
                case 154: style.prop154 = v.getString(); break;
                case 155: style.prop155 = v; break;
                case 156: style.autoPlay = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 157: style.prop157 = v.toInt(); break;
                case 158: style.prop158 = v.toInt(); break;
                case 159: style.prop159 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 160: style.prop160 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 161: style.prop161 = (int) v.longValue; break;
                case 162: style.prop162 = (int) v.longValue; break;
                case 163: style.prop163 = IdentityConverter.identity(v.toInt()); break;
                case 164: style.prop164 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 165: style.prop165 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 166: style.prop166 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 167: style.prop167 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                // Strings are built from listValue, so a non-list value depends on how
                // listToStrings handles that list field.
                case 168: style.prop168 = ArrayConverter.listToStrings(v.listValue); break;
                case 169: style.prop169 = v; break;
                case 170: style.prop170 = v.toInt(); break;
                case 171: style.scrollEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 172: style.prop172 = (int) v.longValue; break;
                case 173: style.prop173 = (int) v.longValue; break;
                case 174: style.prop174 = (int) v.longValue; break;
                case 175: style.prop175 = IdentityConverter.identity(v.toInt()); break;
                case 176: style.prop176 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 177: style.prop177 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 178: style.prop178 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 179: style.prop179 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 180: style.prop180 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 181: style.prop181 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 182: style.prop182 = v.getString(); break;
                case 183: style.translateX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 184: style.translateY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 185: style.translateZ = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 186: style.scaleX = (float) v.numberValue; break;
                case 187: style.scaleY = (float) v.numberValue; break;
                case 188: style.rotateX = (float) v.numberValue; break;
                case 189: style.rotateY = (float) v.numberValue; break;
                case 190: style.rotate = (float) v.numberValue; break;
                case 191: style.prop191 = v.toInt(); break;
                case 192: style.prop192 = v.toInt(); break;
                case 193: style.prop193 = v.toInt(); break;
                case 194: style.prop194 = IdentityConverter.identity(v.toInt()); break;
                case 195: style.prop195 = v.toInt(); break;
                case 196:
                    style.fontModeValue = style.fontModeValue;
                    // The node's type picks the stored form. A list node gives the result of
                    // ArrayConverter.nodeToStrings, and any other node gives toInt(), so code
                    // reading fontModeValue must handle both.
                    if (v.type == Parser.Node.TYPE_LIST) {
                        style.fontModeValue = ArrayConverter.nodeToStrings(v);
                        break;
                    }
                    style.fontModeValue = v.toInt();
                    break;
                case 197: style.prop197 = v; break;
                // Cleared whatever v is, like key 63, and moved ahead of the other map keys for
                // the same reason.
                case 198: style.prop198 = null; break;
                // Writes a field separate from scaleType, even though keys 44 and 243 parse with
                // the same ObjectFitParser.
                case 199: style.scaleTypeOverride = ObjectFitParser.parse(v.toInt()); break;
                case 200: style.prop200 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 201: style.prop201 = (float) v.numberValue; break;
                case 202: style.repeatInfinite = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 203: style.prop203 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 204: style.lineLimitMode = v.toInt(); break;
                case 205: style.ellipsizeMode = v.toInt(); break;
                case 206: style.clickUrl = v.getString(); break;
                case 207: style.prop207 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 208: style.prop208 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 209: style.inputType = v.toInt(); break;
                case 210: style.hintTextColor = (int) v.longValue; break;
                case 211: style.maxLength = v.toInt(); break;
                case 212: style.textChangeCallback = v; break;
                case 213: style.imeOption = v.toInt(); break;
                // Same field as key 38; whichever of the two keys comes later in pairs sets the
                // final text.
                case 214: style.text = v.getString(); break;
                case 215: style.shadows = ShadowParser.parseShadows(v, ctx); break;
                case 216: style.boxShadowOffsetX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 217: style.boxShadowOffsetY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 218: style.boxShadowBlurRadius = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 219: style.boxShadowColor = (int) v.longValue; break;
                case 220: style.linearGradient = (float) v.numberValue; break;
                case 221: style.linearGradientColors = ArrayConverter.listToInts(v.listValue); break;
                case 222: style.linearGradientPositions = ArrayConverter.listToFloats(v.listValue); break;
                case 223: style.zIndex = v.toInt(); break;
                case 224: style.animationSource = v.getString(); break;
                case 225: style.speed = (float) v.numberValue; break;
                case 226: style.prop226 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 227: style.tabCount = v.toInt(); break;
                case 228: style.pageNode = v; break;
                case 229: style.onTabChangeNode = v; break;
                case 230: style.disableScroll = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 231: style.currentTab = v.toInt(); break;
                case 232: style.minTextSize = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 233: style.prop233 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 234: style.imageAssetsFolder = v.getString(); break;
                case 235: style.placeholderColor = (int) v.longValue; break;
                case 236: style.prop236 = v; break;
                case 237: style.prop237 = v; break;
                case 238: style.callbackData = v; break;
                case 239: style.cameraDistance = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 240: style.domEventCode = v.toInt(); break;
                case 241: style.repeatMode = v.toInt(); break;
                case 242: style.renderMode = v.toInt(); break;
                // Same field as key 44, so the later of keys 44 and 243 in pairs decides
                // scaleType.
                case 243: style.scaleType = ObjectFitParser.parse(v.toInt()); break;
                case 244: style.prop244 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 245: style.inputFilterScript = v; break;
                case 246: style.focusScript = v; break;
                case 247: style.blurScript = v; break;
                case 248: style.maskView = v; break;
                case 249: style.prop249 = v.getString(); break;
                case 250: style.shadowColor = (int) v.longValue; break;
                case 251: style.shadowDx = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 252: style.shadowDy = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 253: style.shadowRadius = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 254: style.clipPath = v; break;
                case 255: style.prop255 = MinusOneConverter.toMinusOne(v.toInt()); break;
                case 256: style.transformOriginX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 257: style.transformOriginY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 258: style.skewX = (float) v.numberValue; break;
                case 259: style.skewY = (float) v.numberValue; break;
                case 260: style.key = v.getString(); break;
                case 261: style.prop261 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 262: style.prop262 = v; break;
                case 263: style.prop263 = v; break;
                case 264: style.prop264 = v; break;
                case 265: style.prop265 = v; break;
                case 266: style.prop266 = (float) v.numberValue; break;
                case 267: style.cdnScreenSize = v.toInt(); break;
                case 268: style.prop268 = v; break;
                case 269: style.itemCount = v.toInt(); break;
                case 270: style.renderItem = v; break;
                case 271: style.accessibilityLabel = v.getString(); break;
                case 272: style.nested = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 273: style.actionScript = v; break;
                case 274: style.prop274 = v; break;
                case 275: style.loopCount = v.toInt(); break;
                case 276: style.prop276 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 277: style.canScrollNode = v; break;
                case 278: style.prop278 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 280: style.diskCacheStrategy = v.toInt(); break;
                case 281: style.gaussRadius = (float) v.numberValue; break;
                case 282: style.gaussSigma = (float) v.numberValue; break;
                case 283: style.prop283 = v.toInt(); break;
                case 284: style.prop284 = (float) v.numberValue; break;
                case 285: style.prop285 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 286: style.cacheConfig = v.toInt(); break;
                case 287: style.prop287 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 288: style.prop288 = v; break;
                case 289: style.prop289 = v.toInt(); break;
                case 290: style.prop290 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 291: style.prop291 = v.getString(); break;
                case 292: style.prop292 = v; break;
                case 293: style.prop293 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 294: style.prop294 = v.toInt(); break;
                case 295: style.onAnimationEnd = v; break;
                // The cast needs the converted value to be a JSONObject or null. Any other type
                // throws ClassCastException, which ends the loop. Fields written by earlier pairs
                // stay changed, while this key and all later pairs are neither applied nor
                // recorded.
                case 296: style.prop296 = (JSONObject) ValueConverter.nodeToJsonValue(v, true); break;
                case 297: style.overrideSize = ArrayConverter.listToFloats(v.listValue); break;
                case 298: style.dragConfig = v; break;
                case 299: style.prop299 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 300: style.prop300 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 301: style.pageEnable = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 302: style.filter = PairArrayConverter.convertNodePairs(v, ctx); break;
                case 303: style.cursorColor = (int) v.longValue; break;
                case 304: style.prop304 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 305: style.ignoreComponentPackage = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 306: style.cdnQuality = v.toInt(); break;
                case 307: style.cdnWidth = v.toInt(); break;
                case 308: style.domEvent = v.getString(); break;
                case 309: style.prop309 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 310: style.prop310 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 311: style.prop311 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 312: style.onFirstDraw = v; break;
                case 313: style.prop313 = v.toInt(); break;
                case 314: style.textIndent = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 315: style.prop315 = v; break;
                case 316: style.prop316 = v.toInt(); break;
                case 317: style.prop317 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                // Same cast rule as key 296, but the value must convert to a JSONArray.
                case 318: style.prop318 = (JSONArray) ValueConverter.nodeToJsonValue(v, true); break;
                case 319: style.prop319 = v; break;
                case 320: style.prop320 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 321: style.prop321 = (float) v.numberValue; break;
                case 322: style.prop322 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 323: style.useNewTrackFlag = v.toInt(); break;
                case 324: style.prop324 = v.getString(); break;
                case 325: style.prop325 = v; break;
                case 326: style.listType = v.toInt(); break;
                case 327: style.positionChangeNode = v; break;
                case 328: style.canScrollVertically = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 329: style.prop329 = v; break;
                case 330: style.borderStyle = v.toInt(); break;
                case 331: style.borderDashWidth = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 332: style.borderDashGap = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 333: style.canScrollCallback = v; break;
                case 334: style.prop334 = v.getString(); break;
                case 335: style.overscroll = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 336: style.scrollPositionNode = v; break;
                case 337: style.prop337 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 338: style.prop338 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 339: style.prop339 = v; break;
                case 340: style.prop340 = v.toInt(); break;
                case 341: style.prop341 = v.toInt(); break;
                case 342: style.prop342 = v.toInt(); break;
                case 343: style.prop343 = v.toInt(); break;
                // Uses nodeToJson as case 0 does but casts directly. Unlike case 0, a string
                // result is not parsed and instead fails the cast the way key 296 does.
                case 344: style.extraProps = (JSONObject) ValueConverter.nodeToJson(v); break;
                case 345: style.prop345 = v; break;
                case 346: style.loadMoreColor = (int) v.longValue; break;
                // Keys without a case, such as 279 or anything above 346, change no field. They
                // still continue to the recording steps below.
                default: break;
            }

            // 标记属性已设置
            style.setProps.add(k);
            dirty.add(k);

            // 记录每个键对应的节点
            if (style.nodeMap != null) {
                // When the style has a nodeMap, it gets the raw value node for each key before any
                // conversion. For example, it keeps the value given with key 63 even though that
                // case discards it.
                NullSafeOps.safeMapPut(style.nodeMap, k, v);
            }
        }

        // Callers get just the keys applied in this call, in contrast to the accumulated setProps.
        return dirty;
    }
}
