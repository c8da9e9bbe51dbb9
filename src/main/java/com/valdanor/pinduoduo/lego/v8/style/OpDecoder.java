/*
 * Decodes a flat script array of (opcode, value) entries into fields of a StyleState, converting
 * each value according to its opcode. applyOps first reads up to two optional header pairs: opcode
 * 63 followed by an array whose elements are each applied, then opcode 198 followed by one value.
 * Both go through s.applyScriptValue with the same context. The remaining entries are then read
 * two at a time, and a switch picks the target field and conversion for each pair. Each opcode
 * read in that loop is recorded in s.setProps, whether or not a case matched, while the header
 * pairs are not recorded.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state; the single static method writes only into the StyleState it is given. Decoding
 * the same ops into two states gives them the same assignments.
 */
public class OpDecoder {

    /**
     * Mutates s in place and returns nothing. ctx is passed to every length helper and to each
     * applyScriptValue call. A pair whose opcode appears twice is simply applied twice, so the
     * later value overwrites the earlier one in the field.
     */
    static void applyOps(StyleState s, JsValue ops, LegoContext ctx) {
        // i is the index of the next unread entry. It stays 0 unless a header is consumed, and it
        // always advances by two so that it points at an opcode slot.
        int i = 0;
        // Any of these conditions makes the call a no-op: ops is null, its type is not 5, it has
        // no backing arrayPart, or it holds zero entries. In those cases s is left exactly as it
        // was.
        if (ops == null || ops.type != 5 || ops.arrayPart == null || ops.arraySize == 0) return;
        // Only the first slot is checked for the 63 header. A 63 found later in the list is
        // handled by case 63 in the switch instead.
        if (((JsValue) ops.arrayPart[0]).toInt() == 63) {
            // The header's value sits right after the opcode, in slot 1.
            JsValue conditional = (JsValue) ops.arrayPart[1];
            // If slot 1 is not type 5 or has no arrayPart, nothing is applied. The pair is still
            // skipped, because i is set to 2 below regardless.
            if (conditional.type == 5 && conditional.arrayPart != null) {
                for (int entryIndex = 0; entryIndex < conditional.arraySize; entryIndex++) {
                    // Elements are applied in array order, so a later element can overwrite what
                    // an earlier one set.
                    s.applyScriptValue((JsValue) conditional.arrayPart[entryIndex], ctx);
                }
            }
            // Skips past the opcode and its value, so the 198 check and the pair loop start at
            // slot 2.
            i = 2;
        }
        // A 198 header is taken only at the current position, which is slot 0 or slot 2. At least
        // two entries must remain from i. For example, after a 63 header (i = 2), arraySize must
        // be 4 or more for slot 2 to be read as 198.
        if (ops.arraySize > i + 1 && ((JsValue) ops.arrayPart[i]).toInt() == 198) {
            // Unlike the 63 header, this value is passed whole to applyScriptValue rather than
            // iterated element by element.
            s.applyScriptValue((JsValue) ops.arrayPart[i + 1], ctx);
            // After both headers, i is 4. With only one header it is 2, and with none it stays 0.
            i += 2;
        }
        // The remaining entries are (opcode, value) pairs.
        while (true) {
            // next is the value slot paired with the opcode at i.
            int next = i + 1;
            // The loop stops once fewer than two entries remain, so a trailing opcode with no
            // value is ignored. Tracing [63, [a], 198, b, 2, 10]: the headers leave i = 4, so
            // width is decoded from 10. Then i becomes 6, next is 7, 7 >= 6, and the method
            // returns.
            if (next >= ops.arraySize) {
                return;
            }
            // Opcodes are read with toInt. A non-integral opcode value is resolved by whatever
            // toInt does, before the switch compares it.
            int code = ((JsValue) ops.arrayPart[i]).toInt();
            // node is the raw value. Each case chooses its own conversion, so the same node could
            // be read as a number, string, boolean or nested node depending on the opcode.
            JsValue node = (JsValue) ops.arrayPart[next];
            // There is no default branch. An opcode without a case, such as 279 or anything above
            // 346, changes no field but still reaches s.setProps.add below.
            switch (code) {
                case 0:
                    // jsonCache is cleared before conversion. A value that yields neither a
                    // JSONObject nor a parseable string therefore leaves it null rather than
                    // keeping an earlier object.
                    s.jsonCache = null;
                    // The second argument is passed as null here, unlike case 296, which uses
                    // valueToJsonSimple with 0.
                    Object jsonObj = ValueConverter.valueToJson(node, null);
                    // An object result is stored directly. Any other non-String result, such as an
                    // array, falls through to the final break and leaves jsonCache null.
                    if (jsonObj instanceof JSONObject) {
                        s.jsonCache = (JSONObject) jsonObj;
                        break;
                    } else if (jsonObj instanceof String) {
                        try {
                            // new JSONObject throws on text that is not a JSON object, such as abc
                            // or [1].
                            s.jsonCache = new JSONObject((String) jsonObj);
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    }
                    break;
                case 1:
                    // The integer passes through IdentityConverter.identity before being stored.
                    // Cases 14, 144, 163, 175 and 194 use the same path.
                    s.trackClickType = IdentityConverter.identity(node.toInt());
                    break;
                case 2:
                    // Length values go through RpDpParser.toPixelFloat with the context, not
                    // stored as raw numbers. Each fixed-size case from 2 to 12 and the margin,
                    // padding and position cases follow this pattern.
                    s.width = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 3:
                    // Percent variants skip RpDpParser and store the script number cast to float,
                    // so 50.0 is stored as 50.0f. The same holds for cases 5 to 13, 71 to 82 and
                    // 85.
                    s.widthPercent = (float) node.toDouble();
                    break;
                case 4:
                    s.maxWidth = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 5:
                    s.maxWidthPercent = (float) node.toDouble();
                    break;
                case 6:
                    s.minWidth = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 7:
                    s.minWidthPercent = (float) node.toDouble();
                    break;
                case 8:
                    s.height = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 9:
                    s.heightPercent = (float) node.toDouble();
                    break;
                case 10:
                    s.maxHeight = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 11:
                    s.maxHeightPercent = (float) node.toDouble();
                    break;
                case 12:
                    s.minHeight = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 13:
                    s.minHeightPercent = (float) node.toDouble();
                    break;
                case 14:
                    s.visibility = IdentityConverter.identity(node.toInt());
                    break;
                case 15:
                    // Opacity is the raw double narrowed to float, with no range check in this
                    // method. A value like 1.5 is stored as 1.5f.
                    s.opacity = (float) node.toDouble();
                    break;
                case 16:
                    // Reads the longValue field directly instead of calling toInt, then narrows it
                    // to int. Only the low 32 bits survive, so 0xFFFF0000L becomes -65536.
                    s.prop16 = (int) node.longValue;
                    break;
                case 17:
                    // Margins follow the same toPixelFloat path as sizes. Their percent forms are
                    // separate opcodes, 71 to 74.
                    s.marginLeft = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 18:
                    s.marginTop = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 19:
                    s.marginRight = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 20:
                    s.marginBottom = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 21:
                    s.paddingLeft = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 22:
                    s.paddingTop = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 23:
                    s.paddingRight = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 24:
                    s.paddingBottom = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 25:
                    // The raw integer is mapped through PositionTypeConverter, so the field holds
                    // the converter's result, not the script number.
                    s.positionType = PositionTypeConverter.toPositionType(node.toInt());
                    break;
                case 26:
                    s.positionLeft = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 27:
                    s.positionTop = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 28:
                    s.positionRight = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 29:
                    s.positionBottom = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 30:
                    // The whole node is handed to ArrayConverter.kNodesToFloatsInt, so this value
                    // is expected to be a list rather than a single number.
                    s.flex = ArrayConverter.kNodesToFloatsInt(node);
                    break;
                case 31:
                    // Cases 31, 32, 33, 34, 48, 49, 50 and 51 each map an integer through a
                    // dedicated converter. Both alignItems (33) and alignContent (51) share
                    // AlignConverter.toAlign.
                    s.alignSelf = AlignTypeConverter.toAlignType(node.toInt());
                    break;
                case 32:
                    s.flexDirection = FlexDirectionConverter.toFlexDirection(node.toInt());
                    break;
                case 33:
                    s.alignItems = AlignConverter.toAlign(node.toInt());
                    break;
                case 34:
                    s.justifyContent = JustifyConverter.toJustify(node.toInt());
                    break;
                case 35:
                    // Event and callback opcodes keep the value as a parser node via toParserNode
                    // instead of evaluating it here.
                    s.onClick = node.toParserNode();
                    break;
                case 36:
                    s.loadingNode = node.toParserNode();
                    break;
                case 37:
                    s.scrollNode = node.toParserNode();
                    break;
                case 38:
                    // Both case 38 and case 214 write s.text. If both appear, whichever pair comes
                    // later in the list wins.
                    s.text = node.getStringValue();
                    break;
                case 39:
                    s.textSize = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 40:
                    // Colors such as textColor are read from longValue and truncated to int,
                    // matching case 40, 55, 67, 68 and other color opcodes.
                    s.textColor = (int) node.longValue;
                    break;
                case 41:
                    s.fontWeight = node.toInt();
                    break;
                case 42:
                    s.src = node.getStringValue();
                    break;
                case 43:
                    s.placeholder = node.getStringValue();
                    break;
                case 44:
                    // The integer is passed to ObjectFitParser.parse. Case 243 writes the same
                    // scaleType field through the same parser, while case 199 writes
                    // scaleTypeOverride instead.
                    s.scaleType = ObjectFitParser.parse(node.toInt());
                    break;
                case 45:
                    s.watermark = node.getStringValue();
                    break;
                case 46:
                    s.prop46 = node.toParserNode();
                    break;
                case 47:
                    s.prop47 = node.toParserNode();
                    break;
                case 48:
                    s.overflow = OverflowConverter.toOverflow(node.toInt());
                    break;
                case 49:
                    s.fontStyle = FontStyleConverter.toFontStyle(node.toInt());
                    break;
                case 50:
                    s.flexWrap = WrapConverter.toWrap(node.toInt());
                    break;
                case 51:
                    // alignContent reuses the converter that case 33 uses for alignItems.
                    s.alignContent = AlignConverter.toAlign(node.toInt());
                    break;
                case 52:
                    // The integer goes through ImageScale.fromInt and is stored in ellipsize,
                    // exactly as the code reads.
                    s.ellipsize = ImageScale.fromInt(node.toInt());
                    break;
                case 53:
                    // lines and maxLines (case 54) are stored as plain integers from toInt.
                    s.lines = node.toInt();
                    break;
                case 54:
                    s.maxLines = node.toInt();
                    break;
                case 55:
                    // Border width and the four corner radii below go through RpDpParser.toPixels
                    // rather than toPixelFloat. Each case keeps the helper whose result its field
                    // is assigned from.
                    s.borderColor = (int) node.longValue;
                    break;
                case 56:
                    // The four radii are separate opcodes 57 to 60, so one corner can be set
                    // without touching the others.
                    s.borderWidth = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 57:
                    s.borderTopLeftRadius = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 58:
                    s.borderTopRightRadius = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 59:
                    s.borderBottomLeftRadius = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 60:
                    s.borderBottomRightRadius = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 61:
                    s.loadMoreNode = node.toParserNode();
                    break;
                case 62:
                    // Boolean opcodes convert with NodeBoolean.toBoolean and then pass the result
                    // through UnboxGuard.unboxBoolean before assignment. Every flag case in this
                    // switch uses the same two-step path.
                    s.prop62 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 63:
                    // prop63 is cleared before the elements are applied. This mirrors the header
                    // form, except that here there is no type check on node before its arrayPart
                    // is read.
                    s.prop63 = null;
                    // node.arraySize bounds the loop, so an empty array clears prop63 and applies
                    // nothing.
                    for (int c2 = 0; c2 < node.arraySize; c2++) {
                        s.applyScriptValue((JsValue) node.arrayPart[c2], ctx);
                    }
                    break;
                case 64:
                    // StyleArrays.fromSheet receives the context as well as the node, unlike the
                    // plain ArrayConverter cases.
                    s.prop64 = StyleArrays.fromSheet(node, ctx);
                    break;
                case 65:
                    s.ref = node.getStringValue();
                    break;
                case 66:
                    s.prop66 = node.getStringValue();
                    break;
                case 67:
                    // Gradient start and end colors are truncated from longValue to int, like the
                    // other color opcodes.
                    s.gradientStartColor = (int) node.longValue;
                    break;
                case 68:
                    s.gradientEndColor = (int) node.longValue;
                    break;
                case 69:
                    // The angle is the double truncated toward zero by the int cast, so 45.9
                    // becomes 45 and -45.9 becomes -45.
                    s.gradientAngle = (int) node.toDouble();
                    break;
                case 70:
                    s.backgroundUrl = node.getStringValue();
                    break;
                case 71:
                    s.marginLeftPercent = (float) node.toDouble();
                    break;
                case 72:
                    s.marginTopPercent = (float) node.toDouble();
                    break;
                case 73:
                    s.marginRightPercent = (float) node.toDouble();
                    break;
                case 74:
                    s.marginBottomPercent = (float) node.toDouble();
                    break;
                case 75:
                    s.paddingLeftPercent = (float) node.toDouble();
                    break;
                case 76:
                    s.paddingTopPercent = (float) node.toDouble();
                    break;
                case 77:
                    s.paddingRightPercent = (float) node.toDouble();
                    break;
                case 78:
                    s.paddingBottomPercent = (float) node.toDouble();
                    break;
                case 79:
                    s.positionLeftPercent = (float) node.toDouble();
                    break;
                case 80:
                    s.positionTopPercent = (float) node.toDouble();
                    break;
                case 81:
                    s.positionRightPercent = (float) node.toDouble();
                    break;
                case 82:
                    s.positionBottomPercent = (float) node.toDouble();
                    break;
                // Percent margins store the raw double as float with no context conversion, unlike
                // their length counterparts 17 to 20.
                case 83:
                    s.aspectRatio = (float) node.toDouble();
                    break;
                case 84:
                    // transform is built by StyleFactory.fromSheetNode with the context, not
                    // stored as a raw node.
                    s.transform = StyleFactory.fromSheetNode(node, ctx);
                    break;
                case 85:
                    s.flexBasisPercent = (float) node.toDouble();
                    break;
                case 86:
                    s.lineSpacingExtra = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 87:
                    s.lineHeight = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 88:
                    // textDecoration is mapped through MinusOneConverter.toMinusOne. Case 255 uses
                    // the same converter for prop255.
                    s.textDecoration = MinusOneConverter.toMinusOne(node.toInt());
                    break;
                case 89:
                    s.wordBreak = WordBreakConverter.toWordBreak(node.toInt());
                    break;
                case 90:
                    s.gravity = GravityConverter.toGravity(node.toInt());
                    break;
                case 91:
                    // loop is a boolean opcode decoded through the same NodeBoolean and UnboxGuard
                    // path as the other flags.
                    s.loop = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 92:
                    s.prop92 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 93:
                    s.onTouchStart = node.toParserNode();
                    break;
                case 94:
                    s.onTouchMove = node.toParserNode();
                    break;
                case 95:
                    s.onTouchCancel = node.toParserNode();
                    break;
                case 96:
                    s.onTouchEnd = node.toParserNode();
                    break;
                case 97:
                    s.orientation = OrientationParser.parse(node.toInt());
                    break;
                case 98:
                    s.prop98 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 99:
                    s.prop99 = node.toInt();
                    break;
                case 100:
                    // Cases 100, 112 and 140 truncate a double with an int cast, while cases 99,
                    // 111 and 130 use toInt. The two paths can disagree on non-integral input.
                    s.prop100 = (int) node.toDouble();
                    break;
                case 101:
                    s.lineSpacingMultiplier = node.toInt();
                    break;
                case 102:
                    s.isHtml = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 103:
                    // progress keeps the full double with no narrowing, unlike most numeric cases.
                    s.progress = node.toDouble();
                    break;
                case 104:
                    // String.valueOf of a double always includes a decimal point or exponent, so 5
                    // is stored as "5.0". Large values use exponent form, so 12000000 is stored as
                    // "1.2E7".
                    s.deadline = String.valueOf(node.toDouble());
                    break;
                case 105:
                    s.timeFormat = node.getStringValue();
                    break;
                case 106:
                    s.timerFinishNode = node.toParserNode();
                    break;
                case 107:
                    s.padTimeUnits = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 108:
                    s.prop108 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 109:
                    s.prop109 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 110:
                    s.prop110 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 111:
                    s.prop111 = node.toInt();
                    break;
                case 112:
                    s.prop112 = (int) node.toDouble();
                    break;
                case 113:
                    s.scene = node.getStringValue();
                    break;
                case 114:
                    s.prop114 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 115:
                    s.scrollBarEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 116:
                    // The string value is converted by BlendMode2.fromString and stored in
                    // loadMoreOffset, as the code reads.
                    s.loadMoreOffset = BlendMode2.fromString(node.getStringValue());
                    break;
                case 117:
                    s.prop117 = (float) node.toDouble();
                    break;
                case 118:
                    s.scrollStateNode = node.toParserNode();
                    break;
                case 119:
                    s.prop119 = node.getStringValue();
                    break;
                case 120:
                    s.showTopButton = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 121:
                    s.prop121 = node.toParserNode();
                    break;
                case 122:
                    s.topViewOffset = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 123:
                    s.footTips = node.getStringValue();
                    break;
                case 124:
                    s.prop124 = node.toParserNode();
                    break;
                case 125:
                    s.prop125 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 126:
                    s.prop126 = node.toInt();
                    break;
                case 127:
                    s.prop127 = node.getStringValue();
                    break;
                case 128:
                    s.prop128 = node.getStringValue();
                    break;
                case 129:
                    s.prop129 = node.getStringValue();
                    break;
                case 130:
                    s.prop130 = node.toInt();
                    break;
                case 131:
                    s.prop131 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 132:
                    s.prop132 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 133:
                    s.offset = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 134:
                    s.prop134 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 135:
                    s.prop135 = node.toParserNode();
                    break;
                case 136:
                    s.prop136 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 137:
                    s.prop137 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 138:
                    s.prop138 = node.toInt();
                    break;
                case 139:
                    s.prop139 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 140:
                    s.prop140 = (int) node.toDouble();
                    break;
                case 141:
                    s.prop141 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 142:
                    s.prop142 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 143:
                    s.prop143 = node.toParserNode();
                    break;
                case 144:
                    s.prop144 = IdentityConverter.identity(node.toInt());
                    break;
                case 145:
                    s.prop145 = node.getStringValue();
                    break;
                case 146:
                    s.prop146 = (int) node.longValue;
                    break;
                case 147:
                    s.prop147 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 148:
                    s.prop148 = node.toParserNode();
                    break;
                case 149:
                    s.prop149 = (float) node.toDouble();
                    break;
                case 150:
                    s.prop150 = node.toInt();
                    break;
                case 151:
                    s.prop151 = node.toParserNode();
                    break;
                case 152:
                    s.prop152 = node.toInt();
                    break;
                case 153:
                    s.prop153 = node.getStringValue();
                    break;
                case 154:
                    s.prop154 = node.getStringValue();
                    break;
                case 155:
                    s.prop155 = node.toParserNode();
                    break;
                case 156:
                    s.autoPlay = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 157:
                    s.prop157 = node.toInt();
                    break;
                case 158:
                    s.prop158 = node.toInt();
                    break;
                case 159:
                    s.prop159 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 160:
                    s.prop160 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 161:
                    s.prop161 = (int) node.longValue;
                    break;
                case 162:
                    s.prop162 = (int) node.longValue;
                    break;
                case 163:
                    s.prop163 = IdentityConverter.identity(node.toInt());
                    break;
                case 164:
                    s.prop164 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 165:
                    s.prop165 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 166:
                    s.prop166 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 167:
                    s.prop167 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 168:
                    s.prop168 = ArrayConverter.kNodesToStrings(node);
                    break;
                case 169:
                    s.prop169 = node.toParserNode();
                    break;
                case 170:
                    s.prop170 = node.toInt();
                    break;
                case 171:
                    s.scrollEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 172:
                    s.prop172 = (int) node.longValue;
                    break;
                case 173:
                    s.prop173 = (int) node.longValue;
                    break;
                case 174:
                    s.prop174 = (int) node.longValue;
                    break;
                case 175:
                    s.prop175 = IdentityConverter.identity(node.toInt());
                    break;
                case 176:
                    s.prop176 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 177:
                    s.prop177 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 178:
                    s.prop178 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 179:
                    s.prop179 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 180:
                    s.prop180 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 181:
                    s.prop181 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 182:
                    s.prop182 = node.getStringValue();
                    break;
                case 183:
                    s.translateX = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 184:
                    s.translateY = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 185:
                    s.translateZ = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 186:
                    s.scaleX = (float) node.toDouble();
                    break;
                case 187:
                    s.scaleY = (float) node.toDouble();
                    break;
                case 188:
                    s.rotateX = (float) node.toDouble();
                    break;
                case 189:
                    s.rotateY = (float) node.toDouble();
                    break;
                case 190:
                    s.rotate = (float) node.toDouble();
                    break;
                case 191:
                    s.prop191 = node.toInt();
                    break;
                case 192:
                    s.prop192 = node.toInt();
                    break;
                case 193:
                    s.prop193 = node.toInt();
                    break;
                case 194:
                    s.prop194 = IdentityConverter.identity(node.toInt());
                    break;
                case 195:
                    s.prop195 = node.toInt();
                    break;
                case 196:
                    // The field takes two shapes depending on the node. An array node is converted
                    // by kNodesToStringsOrNull, and any other node stores its toInt result, so
                    // readers of fontModeValue must handle both forms.
                    s.fontModeValue = s.fontModeValue;
                    // This check uses the same type 5 test that the method's entry guard applies
                    // to ops.
                    if (node.type == 5) {
                        s.fontModeValue = ArrayConverter.kNodesToStringsOrNull(node);
                        break;
                    } else {
                        s.fontModeValue = node.toInt();
                        break;
                    }
                case 197:
                    s.prop197 = node.toParserNode();
                    break;
                case 198:
                    // prop198 is cleared before the value is applied, matching how case 63 clears
                    // prop63.
                    s.prop198 = null;
                    // Unlike case 63, the value is applied as a whole rather than element by
                    // element, matching the 198 header.
                    s.applyScriptValue(node, ctx);
                    break;
                case 199:
                    // scaleTypeOverride uses the same parser as scaleType in cases 44 and 243 but
                    // writes a separate field.
                    s.scaleTypeOverride = ObjectFitParser.parse(node.toInt());
                    break;
                case 200:
                    s.prop200 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 201:
                    s.prop201 = (float) node.toDouble();
                    break;
                case 202:
                    s.repeatInfinite = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 203:
                    s.prop203 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 204:
                    s.lineLimitMode = node.toInt();
                    break;
                case 205:
                    s.ellipsizeMode = node.toInt();
                    break;
                case 206:
                    s.clickUrl = node.getStringValue();
                    break;
                case 207:
                    s.prop207 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 208:
                    s.prop208 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 209:
                    s.inputType = node.toInt();
                    break;
                case 210:
                    s.hintTextColor = (int) node.longValue;
                    break;
                case 211:
                    s.maxLength = node.toInt();
                    break;
                case 212:
                    s.textChangeCallback = node.toParserNode();
                    break;
                case 213:
                    s.imeOption = node.toInt();
                    break;
                case 214:
                    // This is the second opcode writing s.text. Case 38 does the same, so list
                    // order decides the final text.
                    s.text = node.getStringValue();
                    break;
                case 215:
                    // Shadows are parsed by ShadowParser.parseScriptShadows with the context.
                    // Cases 216 to 219 set single box-shadow offset, blur and color fields
                    // separately.
                    s.shadows = ShadowParser.parseScriptShadows(node, ctx);
                    break;
                case 216:
                    s.boxShadowOffsetX = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 217:
                    s.boxShadowOffsetY = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 218:
                    s.boxShadowBlurRadius = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 219:
                    s.boxShadowColor = (int) node.longValue;
                    break;
                case 220:
                    // linearGradient is a single double narrowed to float. Its colors and stop
                    // positions come from opcodes 221 and 222.
                    s.linearGradient = (float) node.toDouble();
                    break;
                case 221:
                    // Colors are converted as a list of ints by kNodesToInts, while positions use
                    // kNodesToFloats. The two lists are set by separate pairs, and nothing here
                    // checks that their lengths match.
                    s.linearGradientColors = ArrayConverter.kNodesToInts(node);
                    break;
                case 222:
                    s.linearGradientPositions = ArrayConverter.kNodesToFloats(node);
                    break;
                case 223:
                    s.zIndex = node.toInt();
                    break;
                case 224:
                    s.animationSource = node.getStringValue();
                    break;
                case 225:
                    s.speed = (float) node.toDouble();
                    break;
                case 226:
                    s.prop226 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 227:
                    s.tabCount = node.toInt();
                    break;
                case 228:
                    s.pageNode = node.toParserNode();
                    break;
                case 229:
                    s.onTabChangeNode = node.toParserNode();
                    break;
                case 230:
                    s.disableScroll = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 231:
                    s.currentTab = node.toInt();
                    break;
                case 232:
                    s.minTextSize = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 233:
                    s.prop233 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 234:
                    s.imageAssetsFolder = node.getStringValue();
                    break;
                case 235:
                    s.placeholderColor = (int) node.longValue;
                    break;
                case 236:
                    s.prop236 = node.toParserNode();
                    break;
                case 237:
                    s.prop237 = node.toParserNode();
                    break;
                case 238:
                    s.callbackData = node.toParserNode();
                    break;
                case 239:
                    s.cameraDistance = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 240:
                    s.domEventCode = node.toInt();
                    break;
                case 241:
                    s.repeatMode = node.toInt();
                    break;
                case 242:
                    s.renderMode = node.toInt();
                    break;
                case 243:
                    // Same field and parser as case 44, so whichever of 44 or 243 comes later sets
                    // scaleType.
                    s.scaleType = ObjectFitParser.parse(node.toInt());
                    break;
                case 244:
                    s.prop244 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 245:
                    s.inputFilterScript = node.toParserNode();
                    break;
                case 246:
                    s.focusScript = node.toParserNode();
                    break;
                case 247:
                    s.blurScript = node.toParserNode();
                    break;
                case 248:
                    s.maskView = node.toParserNode();
                    break;
                case 249:
                    s.prop249 = node.getStringValue();
                    break;
                case 250:
                    s.shadowColor = (int) node.longValue;
                    break;
                case 251:
                    s.shadowDx = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 252:
                    s.shadowDy = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 253:
                    s.shadowRadius = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 254:
                    s.clipPath = node.toParserNode();
                    break;
                case 255:
                    // Shadow dx, dy and radius above use toPixelFloat, whereas the box-shadow
                    // values in 216 to 218 use toPixels.
                    s.prop255 = MinusOneConverter.toMinusOne(node.toInt());
                    break;
                case 256:
                    s.transformOriginX = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 257:
                    s.transformOriginY = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 258:
                    s.skewX = (float) node.toDouble();
                    break;
                case 259:
                    s.skewY = (float) node.toDouble();
                    break;
                case 260:
                    s.key = node.getStringValue();
                    break;
                case 261:
                    s.prop261 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 262:
                    s.prop262 = node.toParserNode();
                    break;
                case 263:
                    s.prop263 = node.toParserNode();
                    break;
                case 264:
                    s.prop264 = node.toParserNode();
                    break;
                case 265:
                    s.prop265 = node.toParserNode();
                    break;
                case 266:
                    s.prop266 = (float) node.toDouble();
                    break;
                case 267:
                    s.cdnScreenSize = node.toInt();
                    break;
                case 268:
                    s.prop268 = node.toParserNode();
                    break;
                case 269:
                    s.itemCount = node.toInt();
                    break;
                case 270:
                    s.renderItem = node.toParserNode();
                    break;
                case 271:
                    s.accessibilityLabel = node.getStringValue();
                    break;
                case 272:
                    s.nested = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 273:
                    s.actionScript = node.toParserNode();
                    break;
                case 274:
                    s.prop274 = node.toParserNode();
                    break;
                case 275:
                    s.loopCount = node.toInt();
                    break;
                case 276:
                    s.prop276 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 277:
                    s.canScrollNode = node.toParserNode();
                    break;
                case 278:
                    s.prop278 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 280:
                    // The switch has no case 279, so an opcode 279 pair changes no field but is
                    // still recorded in setProps.
                    s.diskCacheStrategy = node.toInt();
                    break;
                case 281:
                    s.gaussRadius = (float) node.toDouble();
                    break;
                case 282:
                    s.gaussSigma = (float) node.toDouble();
                    break;
                case 283:
                    s.prop283 = node.toInt();
                    break;
                case 284:
                    s.prop284 = (float) node.toDouble();
                    break;
                case 285:
                    s.prop285 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 286:
                    s.cacheConfig = node.toInt();
                    break;
                case 287:
                    s.prop287 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 288:
                    s.prop288 = node.toParserNode();
                    break;
                case 289:
                    s.prop289 = node.toInt();
                    break;
                case 290:
                    s.prop290 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 291:
                    s.prop291 = node.getStringValue();
                    break;
                case 292:
                    s.prop292 = node.toParserNode();
                    break;
                case 293:
                    s.prop293 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 294:
                    s.prop294 = node.toInt();
                    break;
                case 295:
                    s.onAnimationEnd = node.toParserNode();
                    break;
                case 296:
                    // The result of valueToJsonSimple is cast to JSONObject. If the node converts
                    // to something else, the cast throws ClassCastException and the rest of the
                    // list is not decoded.
                    s.prop296 = (JSONObject) ValueConverter.valueToJsonSimple(node, 0);
                    break;
                case 297:
                    // overrideSize is a float list from kNodesToFloats, with no context conversion
                    // applied to its entries.
                    s.overrideSize = ArrayConverter.kNodesToFloats(node);
                    break;
                case 298:
                    s.dragConfig = node.toParserNode();
                    break;
                case 299:
                    s.prop299 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 300:
                    s.prop300 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 301:
                    s.pageEnable = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 302:
                    // PairArrayConverter.convertKPairs receives the context, so any conversion it
                    // performs on pair values can depend on ctx.
                    s.filter = PairArrayConverter.convertKPairs(node, ctx);
                    break;
                case 303:
                    s.cursorColor = (int) node.longValue;
                    break;
                case 304:
                    s.prop304 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 305:
                    s.ignoreComponentPackage = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 306:
                    s.cdnQuality = node.toInt();
                    break;
                case 307:
                    s.cdnWidth = node.toInt();
                    break;
                case 308:
                    s.domEvent = node.getStringValue();
                    break;
                case 309:
                    s.prop309 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 310:
                    s.prop310 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 311:
                    s.prop311 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 312:
                    s.onFirstDraw = node.toParserNode();
                    break;
                case 313:
                    s.prop313 = node.toInt();
                    break;
                case 314:
                    s.textIndent = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 315:
                    s.prop315 = node.toParserNode();
                    break;
                case 316:
                    s.prop316 = node.toInt();
                    break;
                case 317:
                    s.prop317 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 318:
                    // Here the same converter's result is cast to JSONArray instead. A node that
                    // converts to an object throws ClassCastException and ends decoding.
                    s.prop318 = (JSONArray) ValueConverter.valueToJsonSimple(node, 0);
                    break;
                case 319:
                    s.prop319 = node.toParserNode();
                    break;
                case 320:
                    s.prop320 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 321:
                    s.prop321 = (float) node.toDouble();
                    break;
                case 322:
                    s.prop322 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 323:
                    s.useNewTrackFlag = node.toInt();
                    break;
                case 324:
                    s.prop324 = node.getStringValue();
                    break;
                case 325:
                    s.prop325 = node.toParserNode();
                    break;
                case 326:
                    s.listType = node.toInt();
                    break;
                case 327:
                    s.positionChangeNode = node.toParserNode();
                    break;
                case 328:
                    s.canScrollVertically = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 329:
                    s.prop329 = node.toParserNode();
                    break;
                case 330:
                    s.borderStyle = node.toInt();
                    break;
                case 331:
                    s.borderDashWidth = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 332:
                    s.borderDashGap = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 333:
                    s.canScrollCallback = node.toParserNode();
                    break;
                case 334:
                    s.prop334 = node.getStringValue();
                    break;
                case 335:
                    s.overscroll = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 336:
                    s.scrollPositionNode = node.toParserNode();
                    break;
                case 337:
                    s.prop337 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 338:
                    s.prop338 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 339:
                    s.prop339 = node.toParserNode();
                    break;
                case 340:
                    s.prop340 = node.toInt();
                    break;
                case 341:
                    s.prop341 = node.toInt();
                    break;
                case 342:
                    s.prop342 = node.toInt();
                    break;
                case 343:
                    s.prop343 = node.toInt();
                    break;
                case 344:
                    // Unlike case 0, there is no instanceof check. A non-object result from
                    // valueToJson makes the cast throw, and a string is not parsed.
                    s.extraProps = (JSONObject) ValueConverter.valueToJson(node, null);
                    break;
                case 345:
                    s.prop345 = node.toParserNode();
                    break;
                case 346:
                    // This is the last opcode with a case. Higher opcodes fall past the switch and
                    // are only recorded.
                    s.loadMoreColor = (int) node.longValue;
                    break;
            }
            // Runs after each pair the switch completes without throwing, including opcodes that
            // matched no case. setProps therefore lists opcodes seen in the loop, not only fields
            // that changed.
            s.setProps.add(code);
            // Advances to the next opcode slot. Together with the bound check above, this keeps
            // the index aligned to even offsets from where the header left it.
            i += 2;
        }
    }
}
