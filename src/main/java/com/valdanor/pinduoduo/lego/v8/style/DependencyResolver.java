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

public class DependencyResolver {

    /**
     * Applies one style node's key/value entries to the given style state and returns the set of
     * keys touched. Keys are integers in the range 0 to 346; the set is created with 347 as its
     * size argument, one more than the highest key handled by the switch. A null node, a node
     * without pairs, or an empty pair list returns an empty set and leaves the style unchanged.
     */
    static IntSet applyNode(StyleState style, Parser.Node node, LegoContext ctx) {
        IntSet dirty = new IntSet(347);
        if (node == null) return dirty;

        List<Parser.Node> pairs;
        // Two input shapes are accepted. Without an entry map, the node's children are taken as a
        // flat list that alternates key and value. With an entry map, the map is flattened into
        // the same alternating layout so the loop below handles both shapes the same way.
        if (node.entryMap == null) {
            pairs = node.children;
        } else {
            // The capacity is twice the map size because every entry becomes two list elements, a
            // key followed by its value. For example, a map of 5 entries gives a list of 10 nodes.
            pairs = new ArrayList<>(node.entryMap.size() * 2);
            // These lookup keys are built as new nodes and used for containsKey and get. This only
            // finds the existing entries if Parser.Node equality and hashing follow the numeric
            // value rather than object identity.
            Parser.Node key63 = new Parser.Node(63L);
            Parser.Node key198 = new Parser.Node(198L);

            // 键 63 和 198 先于其他键处理（两者都会清空对应字段）
            if (node.entryMap.containsKey(key63)) {
                // Keys 63 and 198 go first in the list. Everything after them is then applied
                // after their fields have been set to null, whatever order the map's own iteration
                // would give.
                pairs.add(key63);
                pairs.add((Parser.Node) NullSafeOps.safeHashMapGet(node.entryMap, key63));
            }
            if (node.entryMap.containsKey(key198)) {
                pairs.add(key198);
                pairs.add((Parser.Node) NullSafeOps.safeHashMapGet(node.entryMap, key198));
            }
            // The map iteration order is not fixed. Only the ordering of keys 63 and 198 relative
            // to the rest is guaranteed; all other keys may be applied in any order.
            for (Map.Entry<Parser.Node, Parser.Node> entry : node.entryMap.entrySet()) {
                // Keys 63 and 198 were already added above and are skipped here. Without this
                // check, a map containing both of them would apply each one twice.
                if (entry.getKey().toInt() != 63 && entry.getKey().toInt() != 198) {
                    pairs.add(entry.getKey());
                    pairs.add(entry.getValue());
                }
            }
        }

        // A node with no entry map and no children gives a null list here, so this check returns
        // the empty set before the loop starts.
        if (pairs == null) return dirty;
        if (NullSafeOps.safeListSize(pairs) == 0) return dirty;

        // The list is read in steps of two, key then value. If the list has an odd length, the
        // last key has no value, so the result of the i + 1 lookup depends on NullSafeOps and the
        // value node may be missing.
        for (int i = 0; i < NullSafeOps.safeListSize(pairs); i += 2) {
            // The key node is converted to an int before dispatch. Keys with no case below,
            // including 279, fall to the default branch, which sets no field. Even so, those keys
            // are still recorded as set and dirty after the switch.
            int k = NullSafeOps.safeListGet(pairs, i).toInt();
            Parser.Node v = NullSafeOps.safeListGet(pairs, i + 1);

            switch (k) {
                case 0: {
                    // The field is cleared first. If the value is neither a JSON object nor a
                    // string that parses as one, jsonData is left null rather than keeping its
                    // earlier value.
                    style.jsonData = null;
                    Object json = ValueConverter.nodeToJson(v);
                    // If the converter already returns a JSONObject, it is stored as-is and string
                    // parsing is skipped.
                    if (json instanceof JSONObject) {
                        style.jsonData = (JSONObject) json;
                        break;
                    }
                    if (json instanceof String) {
                        // A string value is parsed as JSON text. If parsing throws, jsonData
                        // simply stays null, and the key is still marked as set below.
                        try {
                            style.jsonData = new JSONObject((String) json);
                        } catch (Exception e) {
                            // 无法解析的 JSON 字符串保持为 null
                        }
                    }
                    break;
                }
                case 1:  style.source = SourceParser.parse(v.toInt()); break;
                // Fields handled by RpDpParser.toPixels or toPixelFloat are converted using the
                // context, so the same numeric input can give different stored values depending on
                // the LegoContext that is passed in.
                case 2:  style.sourceAlt = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 3:  style.name = (float) v.numberValue; break;
                case 4:  style.objectSource = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 5:  style.objectLevel = (float) v.numberValue; break;
                case 6:  style.jsonObject = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 7:  style.sourceRef = (float) v.numberValue; break;
                case 8:  style.transitions = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 9:  style.animationName = (float) v.numberValue; break;
                case 10: style.animationTiming = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 11: style.animationDuration = (float) v.numberValue; break;
                case 12: style.animationDelay = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 13: style.animationIterations = (float) v.numberValue; break;
                case 14: style.animationDirection = AnimationDirectionParser.parse(v.toInt()); break;
                case 15: style.opacity = (float) v.numberValue; break;
                // Fields read from longValue are narrowed with an int cast. Values outside the
                // 32-bit range wrap around instead of being clamped.
                case 16: style.scaleX = (int) v.longValue; break;
                case 17: style.scaleY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 18: style.rotate = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 19: style.skewX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 20: style.skewY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 21: style.translateX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 22: style.translateY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 23: style.perspective = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 24: style.borderRadius = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 25: style.borderWidth = BorderWidthParser.parse(v.toInt()); break;
                case 26: style.shadowOpacity = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 27: style.shadowBlur = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 28: style.borderNode = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 29: style.shadowNode = RpDpParser.toPixels(v.numberValue, ctx); break;
                // List-valued keys read v.listValue directly and hand it to ArrayConverter, so the
                // result depends on how that converter treats a node that carries no list.
                case 30: style.transformNode = ArrayConverter.intListToFloats(v.listValue); break;
                case 31: style.jsonExtra = JsonExtraParser.parse(v.toInt()); break;
                case 32: style.lazyKey = LazyKeyParser.parse(v.toInt()); break;
                case 33: style.fontName = FontNameParser.parse(v.toInt()); break;
                case 34: style.fallbackFont = FallbackFontParser.parse(v.toInt()); break;
                case 35: style.keyboardType = v; break;
                case 36: style.opacityNode = v; break;
                case 37: style.hidden = v; break;
                case 38: style.textIndent = v.getString(); break;
                case 39: style.radius = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 40: style.zIndex = (int) v.longValue; break;
                case 41: style.tabIndex = v.toInt(); break;
                case 42: style.maxLines = v.getString(); break;
                case 43: style.alignType = v.getString(); break;
                case 44: style.clipChildren = ClipChildrenParser.parse(v.toInt()); break;
                case 45: style.imageNode = v.getString(); break;
                case 46: style.scaleType = v; break;
                case 47: style.textWrap = v; break;
                case 48: style.lineHeight = LineHeightParser.parse(v.toInt()); break;
                case 49: style.textUnderline = TextUnderlineParser.parse(v.toInt()); break;
                case 50: style.width = WidthParser.parse(v.toInt()); break;
                case 51: style.widthRatio = FontNameParser.parse(v.toInt()); break;
                case 52: style.height = HeightParser.parse(v.toInt()); break;
                case 53: style.heightRatio = v.toInt(); break;
                case 54: style.flexGrow = v.toInt(); break;
                case 55: style.flexShrink = (int) v.longValue; break;
                case 56: style.flexBasis = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 57: style.textRows = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 58: style.minWidth = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 59: style.minWidthRatio = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 60: style.minHeight = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 61: style.minHeightRatio = v; break;
                // For boolean keys, NodeBoolean.toBoolean gives a boxed value, and UnboxGuard
                // turns it into a primitive boolean before it is stored in the field.
                case 62: style.maxWidth = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                // Key 63 ignores its value and always clears this field. It is applied before
                // every other key from an entry map.
                case 63: style.maxWidthRatio = null; break;
                case 64: style.maxHeight = MaxHeightParser.parse(v, ctx); break;
                case 65: style.maxHeightRatio = v.getString(); break;
                case 66: style.flexDirection = v.getString(); break;
                case 67: style.alignItems = (int) v.longValue; break;
                case 68: style.justify = (int) v.longValue; break;
                // Unlike most integer fields, this one is cast from numberValue, so any fractional
                // part is truncated toward zero; for example, 2.9 becomes 2.
                case 69: style.flexWrap = (int) v.numberValue; break;
                case 70: style.align = v.getString(); break;
                case 71: style.display = (float) v.numberValue; break;
                case 72: style.order = (float) v.numberValue; break;
                case 73: style.overflow = (float) v.numberValue; break;
                case 74: style.boxSizing = (float) v.numberValue; break;
                case 75: style.positionType = (float) v.numberValue; break;
                case 76: style.left = (float) v.numberValue; break;
                case 77: style.top = (float) v.numberValue; break;
                case 78: style.right = (float) v.numberValue; break;
                case 79: style.bottomList = (float) v.numberValue; break;
                case 80: style.borderStyle = (float) v.numberValue; break;
                case 81: style.marginLeft = (float) v.numberValue; break;
                case 82: style.marginTop = (float) v.numberValue; break;
                case 83: style.marginRight = (float) v.numberValue; break;
                case 84:
                    // The self-assignment has no effect. What matters is the null check below: it
                    // decides whether a new object is built or the existing one is updated in
                    // place.
                    style.marginBottom = style.marginBottom;
                    if (style.marginBottom == null) {
                        // The first time this key is applied, a new margin object is parsed from
                        // the value. Later applications update that same object using the value
                        // and context instead of replacing it.
                        style.marginBottom = MarginBottomParser.parse(v, ctx);
                        break;
                    }
                    style.marginBottom.update(v, ctx);
                    break;
                case 85: style.paddingLeft = (float) v.numberValue; break;
                case 86: style.paddingTop = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 87: style.paddingRight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 88: style.paddingBottom = PaddingBottomParser.parse(v.toInt()); break;
                case 89: style.imageLoadMode = ImageLoadModeParser.parse(v.toInt()); break;
                case 90: style.textAlign = TextAlignParser.parse(v.toInt()); break;
                case 91: style.gap = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 92: style.rowGap = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 93: style.textStyleNode = v; break;
                case 94: style.imageMode = v; break;
                case 95: style.disabled = v; break;
                case 96: style.visible = v; break;
                case 97: style.extraSource = ExtraSourceParser.parse(v.toInt()); break;
                case 98: style.textExtra = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 99: style.editable = v.toInt(); break;
                case 100: style.borderColor = (int) v.numberValue; break;
                case 101: style.materialPlacement = v.toInt(); break;
                case 102: style.spacing = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 103: style.shadows = v.numberValue; break;
                // The stored value is the string form of a double, so an integer input such as 4
                // is stored as "4.0".
                case 104: style.clipOverflow = String.valueOf(v.numberValue); break;
                case 105: style.wordBreak = v.getString(); break;
                case 106: style.gradientNode = v; break;
                case 107: style.gradientFit = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 108: style.orientation = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 109: style.hoverEnabled = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 110: style.blendMode = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 111: style.shadowGroups = v.toInt(); break;
                case 112: style.textureScale = (int) v.numberValue; break;
                case 113: style.strokeWidth = v.getString(); break;
                case 114: style.strokeNode = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 115: style.strokeColor = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 116: style.fillEnabled = FillEnabledParser.parse(v.getString()); break;
                case 117: style.fillNode = (float) v.numberValue; break;
                case 118: style.fillOpacity = v; break;
                case 119: style.maskName = v.getString(); break;
                case 120: style.maskNode = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 121: style.maskEnabled = v; break;
                case 122: style.maskMode = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 123: style.clipPath = v.getString(); break;
                case 124: style.clipRule = v; break;
                case 125: style.filterName = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 126: style.filterMode = v.toInt(); break;
                case 127: style.filterX = v.getString(); break;
                case 128: style.filterY = v.getString(); break;
                case 129: style.filterWidth = v.getString(); break;
                case 130: style.filterHeight = v.toInt(); break;
                case 131: style.filterNode = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 132: style.blurX = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 133: style.blurY = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 134: style.blurMode = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 135: style.blurRadius = v; break;
                case 136: style.blurSteps = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 137: style.glowRadius = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 138: style.glowEnabled = v.toInt(); break;
                case 139: style.glowNode = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 140: style.scaleLevel = (int) v.numberValue; break;
                case 141: style.scaleName = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 142: style.scaleMode = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 143: style.scaleFactor = v; break;
                case 144: style.scaleNode = ScaleNodeParser.parse(v.toInt()); break;
                case 145: style.scaleOpacity = v.getString(); break;
                case 146: style.scaleFlags = (int) v.longValue; break;
                case 147: style.scaleExtra = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 148: style.rotation = v; break;
                case 149: style.rotationMode = (float) v.numberValue; break;
                case 150: style.rotationName = v.toInt(); break;
                case 151: style.rotationUnit = v; break;
                case 152: style.rotationNode = v.toInt(); break;
                case 153: style.rotationEnabled = v.getString(); break;
                case 154: style.flipMode = v.getString(); break;
                case 155: style.flipFlags = v; break;
                case 156: style.flipEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 157: style.flipOffset = v.toInt(); break;
                case 158: style.rotate90 = v.toInt(); break;
                case 159: style.cropLeft = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 160: style.cropTop = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 161: style.gravityMode = (int) v.longValue; break;
                case 162: style.clipWidth = (int) v.longValue; break;
                case 163: style.clipHeight = ClipHeightParser.parse(v.toInt()); break;
                case 164: style.clipRadius = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 165: style.clipEnabled = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 166: style.clipList = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 167: style.clipNode = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 168: style.clipMode = ArrayConverter.listToStrings(v.listValue); break;
                case 169: style.maskInverted = v; break;
                case 170: style.cropWidth = v.toInt(); break;
                case 171: style.cropHeight = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 172: style.clipFlags = (int) v.longValue; break;
                case 173: style.imageReader = (int) v.longValue; break;
                case 174: style.imageOffsetX = (int) v.longValue; break;
                case 175: style.imageOffsetY = ImageOffsetYParser.parse(v.toInt()); break;
                case 176: style.imageSizeW = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 177: style.imageSizeH = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 178: style.imageRadiusX = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 179: style.imageRadiusY = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 180: style.imageUrl = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 181: style.imageTint = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 182: style.imageAlpha = v.getString(); break;
                case 183: style.imageBlur = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 184: style.imageScaleX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 185: style.imageScaleY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 186: style.imageRotation = (float) v.numberValue; break;
                case 187: style.imageSkewX = (float) v.numberValue; break;
                case 188: style.imageSkewY = (float) v.numberValue; break;
                case 189: style.imageDepth = (float) v.numberValue; break;
                case 190: style.imageFlag = (float) v.numberValue; break;
                case 191: style.imageQuality = v.toInt(); break;
                case 192: style.imageBits = v.toInt(); break;
                case 193: style.imageIndex = v.toInt(); break;
                case 194: style.imageBlendMode = ImageBlendModeParser.parse(v.toInt()); break;
                case 195: style.imageSource = v.toInt(); break;
                case 196:
                    style.imageKey = style.imageKey;
                    // A value node of type 5 is turned into a string array. Any other node type is
                    // read as an int, so the field may end up holding either kind of value.
                    if (v.type == 5) {
                        style.imageKey = ArrayConverter.nodeToStrings(v);
                        break;
                    }
                    style.imageKey = v.toInt();
                    break;
                case 197: style.objectFit = v; break;
                // Key 198 ignores its value and always clears this field. Like key 63, it is
                // applied before every other key from an entry map.
                case 198: style.objectVisible = null; break;
                case 199: style.objectAlpha = ObjectAlphaParser.parse(v.toInt()); break;
                case 200: style.objectEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 201: style.objectClip = (float) v.numberValue; break;
                case 202: style.objectFlags = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 203: style.objectMode = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 204: style.objectName = v.toInt(); break;
                case 205: style.objectHidden = v.toInt(); break;
                case 206: style.objectFrozen = v.getString(); break;
                case 207: style.objectIndex = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 208: style.objectCount = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 209: style.objectRank = v.toInt(); break;
                case 210: style.objectNode = (int) v.longValue; break;
                case 211: style.objectGroup = v.toInt(); break;
                case 212: style.objectTag = v; break;
                case 213: style.shadowMode = v.toInt(); break;
                case 214: style.shadowOffsetX = v.getString(); break;
                case 215: style.shadowOffsetY = ShadowOffsetYParser.parse(v, ctx); break;
                case 216: style.shadowSpread = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 217: style.shadowAlpha = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 218: style.shadowScale = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 219: style.shadowColors = (int) v.longValue; break;
                case 220: style.shadowOffsets = (float) v.numberValue; break;
                case 221: style.shadowCount = ArrayConverter.listToInts(v.listValue); break;
                case 222: style.shadowLabel = ArrayConverter.listToFloats(v.listValue); break;
                case 223: style.shadowRadius = v.toInt(); break;
                case 224: style.shadowEnabled = v.getString(); break;
                case 225: style.shadowOrder = (float) v.numberValue; break;
                case 226: style.shadowSource = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 227: style.shadowTarget = v.toInt(); break;
                case 228: style.shadowClip = v; break;
                case 229: style.shadowLayer = v; break;
                case 230: style.shadowDelay = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 231: style.shadowVisible = v.toInt(); break;
                case 232: style.dashOffset = RpDpParser.toPixelFloat(v.numberValue, ctx); break;
                case 233: style.dashGap = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 234: style.dashWidth = v.getString(); break;
                case 235: style.cursor = (int) v.longValue; break;
                case 236: style.gradientStops = v; break;
                case 237: style.gradientAngle = v; break;
                case 238: style.gradientRadius = v; break;
                case 239: style.gradientType = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 240: style.gradientSpread = v.toInt(); break;
                case 241: style.gradientRepeat = v.toInt(); break;
                case 242: style.gradientStart = v.toInt(); break;
                case 243: style.gradientEnd = ObjectAlphaParser.parse(v.toInt()); break;
                case 244: style.gradientMid = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 245: style.gradientColors = v; break;
                case 246: style.gradientName = v; break;
                case 247: style.gradientIndex = v; break;
                case 248: style.gradientX = v; break;
                case 249: style.gradientY = v.getString(); break;
                case 250: style.gradientZ = (int) v.longValue; break;
                case 251: style.gradientNode2 = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 252: style.gradientDirection = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 253: style.gradientStartX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 254: style.gradientStartY = v; break;
                case 255: style.gradientScaleX = GradientScaleXParser.parse(v.toInt()); break;
                case 256: style.gradientScaleY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 257: style.gradientLabel = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 258: style.gradientVisible = (float) v.numberValue; break;
                case 259: style.filterSource = (float) v.numberValue; break;
                case 260: style.filterTarget = v.getString(); break;
                case 261: style.filterExtra = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 262: style.filterStack = v; break;
                case 263: style.filterAmount = v; break;
                case 264: style.filterIndex = v; break;
                case 265: style.filterOutput = v; break;
                case 266: style.filterDepth = (float) v.numberValue; break;
                case 267: style.filterInput = v.toInt(); break;
                case 268: style.filterLabel = v; break;
                case 269: style.filterFrozen = v.toInt(); break;
                case 270: style.maskSource = v; break;
                case 271: style.maskTarget = v.getString(); break;
                case 272: style.maskIndex = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 273: style.maskLocked = v; break;
                case 274: style.maskPath = v; break;
                case 275: style.maskOffset = v.toInt(); break;
                case 276: style.duration = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 277: style.transitionNode = v; break;
                case 278: style.textDecoration = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 280: style.shadowWeight = v.toInt(); break;
                case 281: style.textShadowX = (float) v.numberValue; break;
                case 282: style.textShadowY = (float) v.numberValue; break;
                case 283: style.textShadowMode = v.toInt(); break;
                case 284: style.textShadowAlpha = (float) v.numberValue; break;
                case 285: style.textShadowEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 286: style.textShadowLayer = v.toInt(); break;
                case 287: style.scrollEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 288: style.scrollNode = v; break;
                case 289: style.scrollDirection = v.toInt(); break;
                case 290: style.scrollBounces = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 291: style.scrollAnchor = v.getString(); break;
                case 292: style.scrollHandler = v; break;
                case 293: style.pagingEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 294: style.pageIndex = v.toInt(); break;
                case 295: style.pageNode = v; break;
                // The result of the JSON conversion is cast directly. If the value does not
                // convert to a JSONObject, this line throws ClassCastException and stops
                // processing the remaining pairs.
                case 296: style.pageConfig = (JSONObject) ValueConverter.nodeToJsonValue(v, true); break;
                case 297: style.pageOffsets = ArrayConverter.listToFloats(v.listValue); break;
                case 298: style.indicatorNode = v; break;
                case 299: style.indicatorVisible = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 300: style.indicatorAutoHide = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 301: style.indicatorLoop = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 302: style.indicatorStyle = IndicatorStyleParser.parse(v, ctx); break;
                case 303: style.indicatorColor = (int) v.longValue; break;
                case 304: style.autoPlay = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 305: style.loopPlay = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 306: style.playInterval = v.toInt(); break;
                case 307: style.playDuration = v.toInt(); break;
                case 308: style.placeholderText = v.getString(); break;
                case 309: style.placeholderEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 310: style.inputFocused = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 311: style.inputSecure = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 312: style.inputNode = v; break;
                case 313: style.inputMaxLength = v.toInt(); break;
                case 314: style.inputPadding = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 315: style.inputHandler = v; break;
                case 316: style.inputReturnType = v.toInt(); break;
                case 317: style.inputAutoCorrect = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                // The cast to JSONArray fails with ClassCastException when the converted value is
                // not an array. Any keys after this one in the list are then not applied.
                case 318: style.inputOptions = (JSONArray) ValueConverter.nodeToJsonValue(v, true); break;
                case 319: style.inputAccessory = v; break;
                case 320: style.cursorWidth = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 321: style.cursorOpacity = (float) v.numberValue; break;
                case 322: style.cursorVisible = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 323: style.cursorBlinkRate = v.toInt(); break;
                case 324: style.selectionText = v.getString(); break;
                case 325: style.selectionNode = v; break;
                case 326: style.selectionMode = v.toInt(); break;
                case 327: style.menuNode = v; break;
                case 328: style.menuEnabled = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 329: style.menuHandler = v; break;
                case 330: style.menuIndex = v.toInt(); break;
                case 331: style.menuItemWidth = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 332: style.menuItemHeight = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 333: style.menuItemNode = v; break;
                case 334: style.menuTitle = v.getString(); break;
                case 335: style.menuVisible = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(v)); break;
                case 336: style.popupNode = v; break;
                case 337: style.popupOffsetX = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 338: style.popupOffsetY = RpDpParser.toPixels(v.numberValue, ctx); break;
                case 339: style.popupHandler = v; break;
                case 340: style.popupGravity = v.toInt(); break;
                case 341: style.popupMode = v.toInt(); break;
                case 342: style.popupLevel = v.toInt(); break;
                case 343: style.popupFlags = v.toInt(); break;
                // This case uses nodeToJson with a direct cast, unlike key 0, which also accepts a
                // JSON string. A string result here throws ClassCastException instead of being
                // parsed.
                case 344: style.popupConfig = (JSONObject) ValueConverter.nodeToJson(v); break;
                case 345: style.popupContent = v; break;
                case 346: style.popupBackground = (int) v.longValue; break;
                default: break;
            }

            // 标记属性已设置
            style.setProps.add(k);
            // Every key in the input is recorded, including unknown keys and keys that only clear
            // a field. setProps therefore accumulates across calls, while the returned dirty set
            // covers only this call.
            dirty.add(k);

            // 记录每个键对应的节点
            if (style.nodeMap != null) {
                // The raw value node is stored under its key even when the field holds a converted
                // value, so the original input stays available. This is skipped when the style has
                // no node map.
                NullSafeOps.safeMapPut(style.nodeMap, k, v);
            }
        }

        return dirty;
    }
}
