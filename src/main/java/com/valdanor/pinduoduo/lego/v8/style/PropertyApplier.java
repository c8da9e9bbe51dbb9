/*
 * Copies a node of numeric style-property keys and their values into the fields of a StyleState.
 * applyProperties first flattens the properties into one list of alternating key and value nodes.
 * It takes a node's keyValueList as it is, or rebuilds a map with keys 63 and 198 moved to the
 * front. Entries for 63 and 198 found at the front are expanded through StyleState.applyNode
 * before anything else. Every other pair is dispatched by key to one field assignment, usually
 * after a unit, enum or type conversion, and is then recorded in the state's setProps and, when
 * present, its nodeMap.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser.Node;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// 根据属性 key 将节点值写入样式状态的对应字段
public class PropertyApplier {

    /**
     * Mutates s in place and returns nothing. A null propsNode, or a null or empty pair list,
     * leaves s untouched. Pairs are consumed in list order, so when a key appears twice, or two
     * keys write the same field, the later pair wins. ctx is only passed through to the unit
     * converters and to applyNode.
     */
    static void applyProperties(StyleState s, Node propsNode, LegoContext ctx) {
        if (propsNode == null) return;
        List<Node> arr;
        // A node without mapValue must already carry the flat key/value list, and its order is
        // used unchanged. Keys 63 and 198 then get the front-of-list handling below only if they
        // already sit at its start.
        if (propsNode.mapValue == null) {
            arr = propsNode.keyValueList;
        } else {
            // Each map entry yields two list slots, so this capacity is exact: a map of 3 entries
            // gives a list of 6.
            arr = new ArrayList<>(propsNode.mapValue.size() * 2);
            // 先放入 key 63 和 key 198，保证它们优先处理
            Node keyPT = new Node(63L);
            Node keyWH = new Node(198L);
            // containsKey finds the entry only if a Node built from 63L equals the stored key
            // under the map's key equality; the same holds for 198.
            if (propsNode.mapValue.containsKey(keyPT)) {
                arr.add(keyPT);
                // Key and value are appended as a pair, keeping the layout of keys at even indexes
                // and values at odd indexes that all the code below depends on.
                arr.add((Node) NullSafeOps.safeHashMapGet(propsNode.mapValue, keyPT));
            }
            // 198 is checked after 63, so when both exist the list starts 63, value, 198, value.
            // If only 198 exists, it sits at index 0.
            if (propsNode.mapValue.containsKey(keyWH)) {
                arr.add(keyWH);
                arr.add((Node) NullSafeOps.safeHashMapGet(propsNode.mapValue, keyWH));
            }
            // 然后加入其他所有属性
            for (Map.Entry<Node, Node> entry : propsNode.mapValue.entrySet()) {
                // Skipping 63 and 198 here keeps them from appearing twice. The remaining pairs
                // follow the map's own iteration order.
                if (entry.getKey().toInt() == 63 || entry.getKey().toInt() == 198) continue;
                arr.add(entry.getKey());
                arr.add(entry.getValue());
            }
        }
        // Returning on an empty list guarantees that the index-0 reads below have an element to
        // read.
        if (arr == null || NullSafeOps.safeListSize(arr) == 0) return;

        // startIdx marks the first pair left for the switch loop and advances by 2 for each front
        // entry consumed. For example, the list [63, a, 198, b, 2, c] ends with startIdx 4, so
        // only key 2 reaches the loop.
        int startIdx = 0;
        // The two branches differ only in that safe mode skips iteration when the 63 value has no
        // listValue. Both consume the pair and advance startIdx.
        if (s.safeMode) {
            // 首元素为 key 63 时先展开其中的节点
            if (NullSafeOps.safeListGet(arr, 0).toInt() == 63) {
                // In safe mode, a 63 entry whose value carries no list is still consumed as a
                // pair, but nothing is applied.
                if (NullSafeOps.safeListGet(arr, 1).listValue != null) {
                    Iterator iterator = NullSafeOps.safeListIterator(NullSafeOps.safeListGet(arr, 1).listValue);
                    while (iterator.hasNext()) {
                        // Each list element is passed to applyNode separately, in list order.
                        s.applyNode((Node) iterator.next(), ctx);
                    }
                }
                startIdx = 2;
            }
        } else if (NullSafeOps.safeListGet(arr, 0).toInt() == 63) {
            // 此模式下不检查 q 是否为空
            Node preferencesNode = NullSafeOps.safeListGet(arr, 1);
            Iterator iterator = NullSafeOps.safeListIterator(preferencesNode.listValue);
            while (iterator.hasNext()) {
                s.applyNode((Node) iterator.next(), ctx);
            }
            startIdx = 2;
        }

        // 接着处理紧随其后的 key 198
        if (NullSafeOps.safeListSize(arr) > startIdx && NullSafeOps.safeListGet(arr, startIdx).toInt() == 198) {
            Node secondPreference = NullSafeOps.safeListGet(arr, startIdx + 1);
            // Unlike 63, the value of 198 is passed to applyNode as one node and is not iterated.
            s.applyNode(secondPreference, ctx);
            startIdx += 2;
        }

        // Only pairs reached by this loop are recorded in setProps and nodeMap. The 63 and 198
        // pairs consumed above are applied but not recorded, while the same keys met later in the
        // list go through cases 63 and 198 and are recorded. The bound is re-read on each pass,
        // and j steps by 2 over the key slots.
        for (int j = startIdx; j < NullSafeOps.safeListSize(arr); j += 2) {
            // Keys are matched by their toInt value; any value without a case falls to default.
            int nodeId = NullSafeOps.safeListGet(arr, j).toInt();
            Node node2 = NullSafeOps.safeListGet(arr, j + 1);
            switch (nodeId) {
                case 0: {
                    // The cache is cleared first, so a value that is neither a JSONObject nor a
                    // parseable string leaves it null instead of keeping an older object.
                    s.jsonCache = null;
                    Object json = ValueConverter.nodeToJson(node2);
                    if (json instanceof JSONObject) {
                        s.jsonCache = (JSONObject) json;
                        break;
                    }
                    // A String result is treated as serialized JSON; for example, the text {"a":1}
                    // becomes a JSONObject holding key a.
                    if (json instanceof String) {
                        try {
                            s.jsonCache = new JSONObject((String) json);
                        } catch (Exception e) {
                            // 非法的 JSON 字符串时保持为 null
                        }
                    }
                    break;
                }
                // trackClickType, like visibility (14) and textDecoration (88), stores the int
                // from toInt after passing it through IdentityConverter.identity.
                case 1: s.trackClickType = IdentityConverter.identity(node2.toInt()); break;
                // Absolute sizes are converted by RpDpParser.toPixelFloat using ctx.
                case 2: s.width = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                // The percent counterpart keeps the raw number, only cast to float, so a value of
                // 50 is stored as 50.0 with no unit conversion. The same split holds for the max
                // and min, margin, padding and position keys.
                case 3: s.widthPercent = (float) node2.numberValue; break;
                case 4: s.maxWidth = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 5: s.maxWidthPercent = (float) node2.numberValue; break;
                case 6: s.minWidth = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 7: s.minWidthPercent = (float) node2.numberValue; break;
                case 8: s.height = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 9: s.heightPercent = (float) node2.numberValue; break;
                case 10: s.maxHeight = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 11: s.maxHeightPercent = (float) node2.numberValue; break;
                case 12: s.minHeight = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 13: s.minHeightPercent = (float) node2.numberValue; break;
                case 14: s.visibility = IdentityConverter.identity(node2.toInt()); break;
                case 15: s.opacity = (float) node2.numberValue; break;
                case 16: s.prop16 = (int) node2.longValue; break;
                case 17: s.marginLeft = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 18: s.marginTop = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 19: s.marginRight = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 20: s.marginBottom = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 21: s.paddingLeft = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 22: s.paddingTop = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 23: s.paddingRight = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 24: s.paddingBottom = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                // Enumerated keys pass the int code through a dedicated converter. alignItems (33)
                // and alignContent (51) share AlignConverter.
                case 25: s.positionType = PositionTypeConverter.toPositionType(node2.toInt()); break;
                case 26: s.positionLeft = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 27: s.positionTop = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 28: s.positionRight = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 29: s.positionBottom = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                // flex is built from the value's listValue, not from a scalar number, so this key
                // expects a list node.
                case 30: s.flex = ArrayConverter.intListToFloats(node2.listValue); break;
                case 31: s.alignSelf = AlignTypeConverter.toAlignType(node2.toInt()); break;
                case 32: s.flexDirection = FlexDirectionConverter.toFlexDirection(node2.toInt()); break;
                case 33: s.alignItems = AlignConverter.toAlign(node2.toInt()); break;
                case 34: s.justifyContent = JustifyConverter.toJustify(node2.toInt()); break;
                // Handler nodes such as onClick, loadingNode and scrollNode are stored as the Node
                // itself, with no conversion.
                case 35: s.onClick = node2; break;
                case 36: s.loadingNode = node2; break;
                case 37: s.scrollNode = node2; break;
                // s.text is also written by key 214, so whichever of the two comes later in the
                // list decides the text.
                case 38: s.text = node2.getString(); break;
                case 39: s.textSize = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 40: s.textColor = (int) node2.longValue; break;
                case 41: s.fontWeight = node2.toInt(); break;
                case 42: s.src = node2.getString(); break;
                case 43: s.placeholder = node2.getString(); break;
                // Colors are read from longValue and narrowed to int, which keeps the low 32 bits.
                // For example, 0xFFFF0000L becomes -65536, the same bit pattern read as a signed
                // int.
                case 44: s.scaleType = ObjectFitParser.parse(node2.toInt()); break;
                case 45: s.watermark = node2.getString(); break;
                case 46: s.prop46 = node2; break;
                case 47: s.prop47 = node2; break;
                // scaleType is also set by key 243 through the same parser, so the later of the
                // two wins. Key 199 writes the separate scaleTypeOverride field.
                case 48: s.overflow = OverflowConverter.toOverflow(node2.toInt()); break;
                case 49: s.fontStyle = FontStyleConverter.toFontStyle(node2.toInt()); break;
                case 50: s.flexWrap = WrapConverter.toWrap(node2.toInt()); break;
                case 51: s.alignContent = AlignConverter.toAlign(node2.toInt()); break;
                case 52: s.ellipsize = ImageScale.fromInt(node2.toInt()); break;
                case 53: s.lines = node2.toInt(); break;
                case 54: s.maxLines = node2.toInt(); break;
                case 55: s.borderColor = (int) node2.longValue; break;
                // Border width and the four corner radii use RpDpParser.toPixels rather than
                // toPixelFloat, so these fields follow that method's result type.
                case 56: s.borderWidth = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 57: s.borderTopLeftRadius = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 58: s.borderTopRightRadius = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 59: s.borderBottomLeftRadius = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 60: s.borderBottomRightRadius = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 61: s.loadMoreNode = node2; break;
                // Boolean keys convert the node with NodeBoolean.toBoolean and unbox the result
                // through UnboxGuard.unboxBoolean.
                case 62: s.prop62 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 63: {
                    // This path runs only when a 63 pair appears past the front of the list.
                    // Unlike the front handling, it clears prop63 first and the key is recorded in
                    // setProps.
                    s.prop63 = null;
                    // 展开其中的节点到当前样式状态
                    Iterator iterator = NullSafeOps.safeListIterator(node2.listValue);
                    while (iterator.hasNext()) {
                        s.applyNode((Node) iterator.next(), ctx);
                    }
                    break;
                }
                // StyleArrays.fromNodes receives the whole node together with ctx, not a scalar
                // value.
                case 64: s.prop64 = StyleArrays.fromNodes(node2, ctx); break;
                case 65: s.ref = node2.getString(); break;
                case 66: s.prop66 = node2.getString(); break;
                case 67: s.gradientStartColor = (int) node2.longValue; break;
                case 68: s.gradientEndColor = (int) node2.longValue; break;
                // The int cast drops any fractional part of the angle, so 45.9 would be stored as
                // 45.
                case 69: s.gradientAngle = (int) node2.numberValue; break;
                case 70: s.backgroundUrl = node2.getString(); break;
                case 71: s.marginLeftPercent = (float) node2.numberValue; break;
                case 72: s.marginTopPercent = (float) node2.numberValue; break;
                case 73: s.marginRightPercent = (float) node2.numberValue; break;
                case 74: s.marginBottomPercent = (float) node2.numberValue; break;
                case 75: s.paddingLeftPercent = (float) node2.numberValue; break;
                case 76: s.paddingTopPercent = (float) node2.numberValue; break;
                case 77: s.paddingRightPercent = (float) node2.numberValue; break;
                case 78: s.paddingBottomPercent = (float) node2.numberValue; break;
                case 79: s.positionLeftPercent = (float) node2.numberValue; break;
                case 80: s.positionTopPercent = (float) node2.numberValue; break;
                case 81: s.positionRightPercent = (float) node2.numberValue; break;
                case 82: s.positionBottomPercent = (float) node2.numberValue; break;
                case 83: s.aspectRatio = (float) node2.numberValue; break;
                // transform is built by StyleFactory from the whole node and ctx.
                case 84: s.transform = StyleFactory.fromNode(node2, ctx); break;
                case 85: s.flexBasisPercent = (float) node2.numberValue; break;
                case 86: s.lineSpacingExtra = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 87: s.lineHeight = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 88: s.textDecoration = IdentityConverter.identity(node2.toInt()); break;
                case 89: s.wordBreak = WordBreakConverter.toWordBreak(node2.toInt()); break;
                case 90: s.gravity = GravityConverter.toGravity(node2.toInt()); break;
                case 91: s.loop = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 92: s.prop92 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 93: s.onTouchStart = node2; break;
                case 94: s.onTouchMove = node2; break;
                case 95: s.onTouchCancel = node2; break;
                case 96: s.onTouchEnd = node2; break;
                case 97: s.orientation = OrientationParser.parse(node2.toInt()); break;
                case 98: s.prop98 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 99: s.prop99 = node2.toInt(); break;
                case 100: s.prop100 = (int) node2.numberValue; break;
                case 101: s.lineSpacingMultiplier = node2.toInt(); break;
                case 102: s.isHtml = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 103: s.progress = node2.numberValue; break;
                // deadline holds the text form of numberValue as produced by String.valueOf.
                case 104: s.deadline = String.valueOf(node2.numberValue); break;
                case 105: s.timeFormat = node2.getString(); break;
                case 106: s.timerFinishNode = node2; break;
                case 107: s.padTimeUnits = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 108: s.prop108 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 109: s.prop109 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 110: s.prop110 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 111: s.prop111 = node2.toInt(); break;
                case 112: s.prop112 = (int) node2.numberValue; break;
                case 113: s.scene = node2.getString(); break;
                case 114: s.prop114 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 115: s.scrollBarEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 116: s.loadMoreOffset = BlendMode2.fromString(node2.getString()); break;
                case 117: s.prop117 = (float) node2.numberValue; break;
                case 118: s.scrollStateNode = node2; break;
                case 119: s.prop119 = node2.getString(); break;
                case 120: s.showTopButton = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 121: s.prop121 = node2; break;
                case 122: s.topViewOffset = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 123: s.footTips = node2.getString(); break;
                case 124: s.prop124 = node2; break;
                case 125: s.prop125 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 126: s.prop126 = node2.toInt(); break;
                case 127: s.prop127 = node2.getString(); break;
                case 128: s.prop128 = node2.getString(); break;
                case 129: s.prop129 = node2.getString(); break;
                case 130: s.prop130 = node2.toInt(); break;
                case 131: s.prop131 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 132: s.prop132 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 133: s.offset = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 134: s.prop134 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 135: s.prop135 = node2; break;
                case 136: s.prop136 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 137: s.prop137 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 138: s.prop138 = node2.toInt(); break;
                case 139: s.prop139 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 140: s.prop140 = (int) node2.numberValue; break;
                case 141: s.prop141 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 142: s.prop142 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 143: s.prop143 = node2; break;
                case 144: s.prop144 = IdentityConverter.identity(node2.toInt()); break;
                case 145: s.prop145 = node2.getString(); break;
                case 146: s.prop146 = (int) node2.longValue; break;
                case 147: s.prop147 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 148: s.prop148 = node2; break;
                case 149: s.prop149 = (float) node2.numberValue; break;
                case 150: s.prop150 = node2.toInt(); break;
                case 151: s.prop151 = node2; break;
                case 152: s.prop152 = node2.toInt(); break;
                case 153: s.prop153 = node2.getString(); break;
                case 154: s.prop154 = node2.getString(); break;
                case 155: s.prop155 = node2; break;
                case 156: s.autoPlay = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 157: s.prop157 = node2.toInt(); break;
                case 158: s.prop158 = node2.toInt(); break;
                case 159: s.prop159 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 160: s.prop160 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 161: s.prop161 = (int) node2.longValue; break;
                case 162: s.prop162 = (int) node2.longValue; break;
                case 163: s.prop163 = IdentityConverter.identity(node2.toInt()); break;
                case 164: s.prop164 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 165: s.prop165 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 166: s.prop166 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 167: s.prop167 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                // listToStrings reads listValue, so this key expects a list node.
                case 168: s.prop168 = ArrayConverter.listToStrings(node2.listValue); break;
                case 169: s.prop169 = node2; break;
                case 170: s.prop170 = node2.toInt(); break;
                case 171: s.scrollEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 172: s.prop172 = (int) node2.longValue; break;
                case 173: s.prop173 = (int) node2.longValue; break;
                case 174: s.prop174 = (int) node2.longValue; break;
                case 175: s.prop175 = IdentityConverter.identity(node2.toInt()); break;
                case 176: s.prop176 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 177: s.prop177 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 178: s.prop178 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 179: s.prop179 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 180: s.prop180 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 181: s.prop181 = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 182: s.prop182 = node2.getString(); break;
                // Translations are lengths and go through toPixelFloat with ctx, while scale (186,
                // 187) and rotation (188 to 190) values are stored as plain floats.
                case 183: s.translateX = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 184: s.translateY = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 185: s.translateZ = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 186: s.scaleX = (float) node2.numberValue; break;
                case 187: s.scaleY = (float) node2.numberValue; break;
                case 188: s.rotateX = (float) node2.numberValue; break;
                case 189: s.rotateY = (float) node2.numberValue; break;
                case 190: s.rotate = (float) node2.numberValue; break;
                case 191: s.prop191 = node2.toInt(); break;
                case 192: s.prop192 = node2.toInt(); break;
                case 193: s.prop193 = node2.toInt(); break;
                case 194: s.prop194 = IdentityConverter.identity(node2.toInt()); break;
                case 195: s.prop195 = node2.toInt(); break;
                case 196:
                    s.fontModeValue = s.fontModeValue;
                    // fontModeValue holds a string array when the node is a list, and the int from
                    // toInt otherwise. The list check must come first, because the break keeps the
                    // int assignment from overwriting the array.
                    if (node2.type == Node.TYPE_LIST) {
                        s.fontModeValue = ArrayConverter.nodeToStrings(node2);
                        break;
                    }
                    s.fontModeValue = node2.toInt();
                    break;
                case 197: s.prop197 = node2; break;
                // When 198 is met here rather than at the front, prop198 is cleared and the whole
                // value is applied as one node, the same as the front handling plus the reset and
                // the recording below.
                case 198: s.prop198 = null; s.applyNode(node2, ctx); break;
                case 199: s.scaleTypeOverride = ObjectFitParser.parse(node2.toInt()); break;
                case 200: s.prop200 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 201: s.prop201 = (float) node2.numberValue; break;
                case 202: s.repeatInfinite = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 203: s.prop203 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 204: s.lineLimitMode = node2.toInt(); break;
                case 205: s.ellipsizeMode = node2.toInt(); break;
                case 206: s.clickUrl = node2.getString(); break;
                case 207: s.prop207 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 208: s.prop208 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 209: s.inputType = node2.toInt(); break;
                case 210: s.hintTextColor = (int) node2.longValue; break;
                case 211: s.maxLength = node2.toInt(); break;
                case 212: s.textChangeCallback = node2; break;
                case 213: s.imeOption = node2.toInt(); break;
                case 214: s.text = node2.getString(); break;
                // shadows (215) is parsed from the whole node, while 216 to 219 set the single
                // box-shadow offsets, blur radius and color one by one.
                case 215: s.shadows = ShadowParser.parseShadows(node2, ctx); break;
                case 216: s.boxShadowOffsetX = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 217: s.boxShadowOffsetY = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 218: s.boxShadowBlurRadius = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 219: s.boxShadowColor = (int) node2.longValue; break;
                case 220: s.linearGradient = (float) node2.numberValue; break;
                // Gradient colors (221) and stop positions (222) are two parallel lists, each read
                // from listValue.
                case 221: s.linearGradientColors = ArrayConverter.listToInts(node2.listValue); break;
                case 222: s.linearGradientPositions = ArrayConverter.listToFloats(node2.listValue); break;
                case 223: s.zIndex = node2.toInt(); break;
                case 224: s.animationSource = node2.getString(); break;
                case 225: s.speed = (float) node2.numberValue; break;
                case 226: s.prop226 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 227: s.tabCount = node2.toInt(); break;
                case 228: s.pageNode = node2; break;
                case 229: s.onTabChangeNode = node2; break;
                case 230: s.disableScroll = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 231: s.currentTab = node2.toInt(); break;
                case 232: s.minTextSize = RpDpParser.toPixels(node2.numberValue, ctx); break;
                case 233: s.prop233 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 234: s.imageAssetsFolder = node2.getString(); break;
                case 235: s.placeholderColor = (int) node2.longValue; break;
                case 236: s.prop236 = node2; break;
                case 237: s.prop237 = node2; break;
                case 238: s.callbackData = node2; break;
                case 239: s.cameraDistance = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 240: s.domEventCode = node2.toInt(); break;
                case 241: s.repeatMode = node2.toInt(); break;
                case 242: s.renderMode = node2.toInt(); break;
                case 243: s.scaleType = ObjectFitParser.parse(node2.toInt()); break;
                case 244: s.prop244 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 245: s.inputFilterScript = node2; break;
                case 246: s.focusScript = node2; break;
                case 247: s.blurScript = node2; break;
                case 248: s.maskView = node2; break;
                case 249: s.prop249 = node2.getString(); break;
                case 250: s.shadowColor = (int) node2.longValue; break;
                case 251: s.shadowDx = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 252: s.shadowDy = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 253: s.shadowRadius = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 254: s.clipPath = node2; break;
                case 255: s.prop255 = MinusOneConverter.toMinusOne(node2.toInt()); break;
                // Transform origin is a length converted with ctx, while the skew angles (258,
                // 259) are stored raw as floats.
                case 256: s.transformOriginX = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 257: s.transformOriginY = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 258: s.skewX = (float) node2.numberValue; break;
                case 259: s.skewY = (float) node2.numberValue; break;
                case 260: s.key = node2.getString(); break;
                case 261: s.prop261 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 262: s.prop262 = node2; break;
                case 263: s.prop263 = node2; break;
                case 264: s.prop264 = node2; break;
                case 265: s.prop265 = node2; break;
                case 266: s.prop266 = (float) node2.numberValue; break;
                case 267: s.cdnScreenSize = node2.toInt(); break;
                case 268: s.prop268 = node2; break;
                case 269: s.itemCount = node2.toInt(); break;
                case 270: s.renderItem = node2; break;
                case 271: s.accessibilityLabel = node2.getString(); break;
                case 272: s.nested = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 273: s.actionScript = node2; break;
                case 274: s.prop274 = node2; break;
                case 275: s.loopCount = node2.toInt(); break;
                case 276: s.prop276 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 277: s.canScrollNode = node2; break;
                case 278: s.prop278 = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                // No case exists for 279. A 279 pair changes no field but is still recorded below
                // like any other key.
                case 280: s.diskCacheStrategy = node2.toInt(); break;
                case 281: s.gaussRadius = (float) node2.numberValue; break;
                case 282: s.gaussSigma = (float) node2.numberValue; break;
                case 283: s.prop283 = node2.toInt(); break;
                case 284: s.prop284 = (float) node2.numberValue; break;
                case 285: s.prop285 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 286: s.cacheConfig = node2.toInt(); break;
                case 287: s.prop287 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 288: s.prop288 = node2; break;
                case 289: s.prop289 = node2.toInt(); break;
                case 290: s.prop290 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 291: s.prop291 = node2.getString(); break;
                case 292: s.prop292 = node2; break;
                case 293: s.prop293 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 294: s.prop294 = node2.toInt(); break;
                case 295: s.onAnimationEnd = node2; break;
                // The cast requires nodeToJsonValue to return a JSONObject or null. Any other
                // result throws ClassCastException out of this method before the key is recorded.
                case 296: s.prop296 = (JSONObject) ValueConverter.nodeToJsonValue(node2, true); break;
                case 297: s.overrideSize = ArrayConverter.listToFloats(node2.listValue); break;
                case 298: s.dragConfig = node2; break;
                case 299: s.prop299 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 300: s.prop300 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 301: s.pageEnable = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                // filter is built by PairArrayConverter from the node's pairs, using ctx.
                case 302: s.filter = PairArrayConverter.convertNodePairs(node2, ctx); break;
                case 303: s.cursorColor = (int) node2.longValue; break;
                case 304: s.prop304 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 305: s.ignoreComponentPackage = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 306: s.cdnQuality = node2.toInt(); break;
                case 307: s.cdnWidth = node2.toInt(); break;
                case 308: s.domEvent = node2.getString(); break;
                case 309: s.prop309 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 310: s.prop310 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 311: s.prop311 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 312: s.onFirstDraw = node2; break;
                case 313: s.prop313 = node2.toInt(); break;
                case 314: s.textIndent = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 315: s.prop315 = node2; break;
                case 316: s.prop316 = node2.toInt(); break;
                case 317: s.prop317 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                // As with key 296, the cast requires a JSONArray or null, or a ClassCastException
                // ends the whole call.
                case 318: s.prop318 = (JSONArray) ValueConverter.nodeToJsonValue(node2, true); break;
                case 319: s.prop319 = node2; break;
                case 320: s.prop320 = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 321: s.prop321 = (float) node2.numberValue; break;
                case 322: s.prop322 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 323: s.useNewTrackFlag = node2.toInt(); break;
                case 324: s.prop324 = node2.getString(); break;
                case 325: s.prop325 = node2; break;
                case 326: s.listType = node2.toInt(); break;
                case 327: s.positionChangeNode = node2; break;
                case 328: s.canScrollVertically = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 329: s.prop329 = node2; break;
                case 330: s.borderStyle = node2.toInt(); break;
                case 331: s.borderDashWidth = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 332: s.borderDashGap = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 333: s.canScrollCallback = node2; break;
                case 334: s.prop334 = node2.getString(); break;
                case 335: s.overscroll = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node2)); break;
                case 336: s.scrollPositionNode = node2; break;
                case 337: s.prop337 = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 338: s.prop338 = RpDpParser.toPixelFloat(node2.numberValue, ctx); break;
                case 339: s.prop339 = node2; break;
                case 340: s.prop340 = node2.toInt(); break;
                case 341: s.prop341 = node2.toInt(); break;
                case 342: s.prop342 = node2.toInt(); break;
                case 343: s.prop343 = node2.toInt(); break;
                // The cast requires nodeToJson to return a JSONObject or null. Unlike case 0, a
                // JSON string is not parsed here.
                case 344: s.extraProps = (JSONObject) ValueConverter.nodeToJson(node2); break;
                case 345: s.prop345 = node2; break;
                case 346: s.loadMoreColor = (int) node2.longValue; break;
                // Unknown keys fall through here without touching any field, yet they are still
                // added to setProps and nodeMap.
                default: break;
            }
            // setProps receives every key the loop handles, known or not. It is added after the
            // switch, so a case that throws leaves its key unrecorded.
            s.setProps.add(nodeId);
            // nodeMap is optional. When present, it maps each key id to the raw value node, and a
            // repeated key is put again with the later node.
            if (s.nodeMap != null) {
                NullSafeOps.safeMapPut(s.nodeMap, nodeId, node2);
            }
        }
    }

}
