/*
 * Decodes a flat array of 64-bit slots into fields of a StyleState, using a VM state to resolve
 * handles the slots refer to. decodeAttributes walks the array as code/value entries and switches
 * on each code. The value is either an index into the shared static NodeBuilder.floatBuffer, a
 * plain int or boolean, a string or function handle resolved through ArrayConverter or
 * ValueConverter, or a VM array, map or JSON handle. A few codes read extra slots after the value,
 * and the loop's next index skips past them. Each code whose case finishes without throwing is
 * added to state.setProps, and a flag read once at class load decides how code 0 stores its JSON
 * text.
 */
package xmg.mobilebase.lego.utils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.ImageScale;
import com.valdanor.pinduoduo.lego.v8.style.FontStyleConverter;
import com.valdanor.pinduoduo.lego.v8.style.BlendMode2;
import com.valdanor.pinduoduo.lego.v8.style.ArrayConverter;
import com.valdanor.pinduoduo.lego.v8.style.StyleArrays;
import com.valdanor.pinduoduo.lego.v8.style.StyleFactory;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.style.OrientationParser;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.style.ShadowParser;
import com.valdanor.pinduoduo.lego.v8.style.GravityConverter;
import com.valdanor.pinduoduo.lego.v8.style.IdentityConverter;
import com.valdanor.pinduoduo.lego.v8.style.AlignTypeConverter;
import com.valdanor.pinduoduo.lego.v8.style.ObjectFitParser;
import com.valdanor.pinduoduo.lego.v8.style.WordBreakConverter;
import com.valdanor.pinduoduo.lego.v8.style.AlignConverter;
import com.valdanor.pinduoduo.lego.v8.style.FlexDirectionConverter;
import com.valdanor.pinduoduo.lego.v8.style.WrapConverter;
import com.valdanor.pinduoduo.lego.v8.style.JustifyConverter;
import com.valdanor.pinduoduo.lego.v8.style.OverflowConverter;
import com.valdanor.pinduoduo.lego.v8.style.PositionTypeConverter;
import com.valdanor.pinduoduo.lego.v8.style.MinusOneConverter;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Holds no per-call state. Apart from the useTrackString flag, every effect of decoding lands in
 * the given StyleState, in renderContext.disposed for code 198, and in VM values that some cases
 * wrap and later recycle.
 */
public class AttributeModelDecoder {
    /**
     * Read a single time, when the class is initialized, through LegoUtils.getAbFlag with false as
     * the default. Changes to the flag after that have no effect while the class stays loaded.
     * Only code 0 consults it.
     */
    private static boolean useTrackString = LegoUtils.getAbFlag("ab_lego_android_use_track_string_6860", false);
    /**
     * Decodes entries starting at slot index and stops once fewer than two slots remain below
     * length, which is an exclusive bound on slot positions. Cases that read past the value slot
     * index uint64s directly, so the array must really hold those slots. renderContext may be
     * null. Only code 198 checks it, but it is also passed on to applyVMValue and RpDpParser. No
     * result is returned; everything decoded is written into state.
     */
    public static void decodeAttributes(VMState vm, StyleState state, int index, int length, long[] uint64s, LegoContext renderContext) {
        // Entries are an attribute code followed by its value; some attributes read extra slots after the value.
        while (true) {
            // The loop ends before any slot is read when the value slot would fall at or beyond
            // length, so a trailing lone code slot is ignored. For example, index 8 with length 9
            // gives valueIndex 9 and the method returns. A call with length at or below index + 1
            // decodes nothing.
            int valueIndex = index + 1;
            if (valueIndex >= length) {
                return;
            }
            // Only the low 32 bits of the slot are used as the code, because the cast to int
            // truncates.
            int code = (int) uint64s[index];
            // The default width of an entry is two slots, so the next entry starts at index + 2.
            // Cases that read extra slots move nextIndex past them, and index = nextIndex at the
            // bottom of the loop picks that up.
            int nextIndex = valueIndex + 1;
            // The value is kept as a full long. Each case narrows it itself: most cast to int,
            // while codes 101 and 104 and the handle-based cases use all 64 bits.
            long value = uint64s[valueIndex];
            // Codes with no case here, such as 47 and 279, change no field. They still use the
            // default two slots and are still added to setProps below.
            switch (code) {
                case 0:
                    try {
                        // Code 0 reads JSON text from the VM through its native pointer. A null
                        // result leaves both jsonSource and jsonCache as they were.
                        String jsonText = VMTValue.getJSONString(value, vm.getNativePtr());
                        if (jsonText != null) {
                            // When the flag is on, the raw text is stored without parsing. When it
                            // is off, the text is parsed into a JSONObject, and malformed text
                            // throws before any assignment, so jsonCache keeps its earlier value.
                            if (useTrackString) {
                                state.jsonSource = jsonText;
                            } else {
                                state.jsonCache = new JSONObject(jsonText);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        PLog.i("LegoAttributeModelHelper12", "statTrack occur exception");
                        break;
                    }
                case 1:
                    state.trackClickType = IdentityConverter.identity((int) value);
                    break;
                case 2:
                    // Float properties like this one store an index into NodeBuilder.floatBuffer
                    // rather than the float itself. For example, value 3 reads
                    // NodeBuilder.floatBuffer[3]. The narrowed index must lie within that buffer,
                    // or the read throws ArrayIndexOutOfBoundsException, which nothing here
                    // catches.
                    state.width = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 3:
                    state.widthPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 4:
                    state.maxWidth = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 5:
                    state.maxWidthPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 6:
                    state.minWidth = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 7:
                    state.minWidthPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 8:
                    state.height = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 9:
                    state.heightPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 10:
                    state.maxHeight = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 11:
                    state.maxHeightPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 12:
                    state.minHeight = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 13:
                    state.minHeightPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 14:
                    state.visibility = IdentityConverter.identity((int) value);
                    break;
                case 15:
                    state.opacity = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 16:
                    // Plain int properties keep only the low 32 bits of the slot. A value of
                    // 0x1_0000_0005, for example, becomes 5.
                    state.prop16 = (int) value;
                    break;
                case 17:
                    state.marginLeft = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 18:
                    state.marginTop = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 19:
                    state.marginRight = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 20:
                    state.marginBottom = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 21:
                    state.paddingLeft = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 22:
                    state.paddingTop = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 23:
                    state.paddingRight = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 24:
                    state.paddingBottom = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 25:
                    // Enum-like codes pass the narrowed int to a per-property converter. Some
                    // converters are shared: codes 33 and 51 both use AlignConverter.toAlign, and
                    // codes 44 and 243 both use ObjectFitParser.parse.
                    state.positionType = PositionTypeConverter.toPositionType((int) value);
                    break;
                case 26:
                    state.positionLeft = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 27:
                    state.positionTop = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 28:
                    state.positionRight = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 29:
                    state.positionBottom = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 30:
                    // Code 30 uses a count-plus-inline layout: value is a count n, and the next n
                    // slots each hold a floatBuffer index. The whole entry then spans 2 + n slots.
                    int size30 = (int) value;
                    if (size30 > 0) {
                        state.flex = new float[size30];
                        int i30 = 0;
                        // Reading starts at the slot right after the value. For example, with
                        // index 10 and value 2, nextIndex is 12, slots 12 and 13 are read, and
                        // nextIndex becomes 14 for the following entry.
                        int len30 = nextIndex;
                        while (i30 < size30) {
                            state.flex[i30] = NodeBuilder.floatBuffer[(int) uint64s[len30]];
                            i30++;
                            len30++;
                        }
                        nextIndex = len30;
                        break;
                    } else {
                        // A count of zero or less produces an empty array and uses no extra slots,
                        // so the next entry starts two slots later as usual.
                        state.flex = new float[0];
                        break;
                    }
                case 31:
                    state.alignSelf = AlignTypeConverter.toAlignType((int) value);
                    break;
                case 32:
                    state.flexDirection = FlexDirectionConverter.toFlexDirection((int) value);
                    break;
                case 33:
                    state.alignItems = AlignConverter.toAlign((int) value);
                    break;
                case 34:
                    state.justifyContent = JustifyConverter.toJustify((int) value);
                    break;
                case 35:
                    // Callback-style codes turn the handle into a Parser node through
                    // ValueConverter.functionNode, with the same call for each such code.
                    state.onClick = ValueConverter.functionNode(value, vm);
                    break;
                case 36:
                    state.loadingNode = ValueConverter.functionNode(value, vm);
                    break;
                case 37:
                    state.scrollNode = ValueConverter.functionNode(value, vm);
                    break;
                case 38:
                    // String codes resolve the handle with ArrayConverter.loadString, which does
                    // not take the VM. Code 168 instead uses loadStrings with the VM to get
                    // several strings.
                    state.text = ArrayConverter.loadString(value);
                    break;
                case 39:
                    state.textSize = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 40:
                    state.textColor = (int) value;
                    break;
                case 41:
                    state.fontWeight = (int) value;
                    break;
                case 42:
                    state.src = ArrayConverter.loadString(value);
                    break;
                case 43:
                    state.placeholder = ArrayConverter.loadString(value);
                    break;
                case 44:
                    state.scaleType = ObjectFitParser.parse((int) value);
                    break;
                case 45:
                    state.watermark = ArrayConverter.loadString(value);
                    break;
                case 46:
                    state.prop46 = ValueConverter.functionNode(value, vm);
                    break;
                case 48:
                    state.overflow = OverflowConverter.toOverflow((int) value);
                    break;
                case 49:
                    state.fontStyle = FontStyleConverter.toFontStyle((int) value);
                    break;
                case 50:
                    state.flexWrap = WrapConverter.toWrap((int) value);
                    break;
                case 51:
                    state.alignContent = AlignConverter.toAlign((int) value);
                    break;
                case 52:
                    state.ellipsize = ImageScale.fromInt((int) value);
                    break;
                case 53:
                    state.lines = (int) value;
                    break;
                case 54:
                    state.maxLines = (int) value;
                    break;
                case 55:
                    state.borderColor = (int) value;
                    break;
                case 56:
                    state.borderWidth = (int) value;
                    break;
                case 57:
                    state.borderTopLeftRadius = (int) value;
                    break;
                case 58:
                    state.borderTopRightRadius = (int) value;
                    break;
                case 59:
                    state.borderBottomLeftRadius = (int) value;
                    break;
                case 60:
                    state.borderBottomRightRadius = (int) value;
                    break;
                case 61:
                    state.loadMoreNode = ValueConverter.functionNode(value, vm);
                    break;
                case 62:
                    // Boolean codes are true only when the low 32 bits equal exactly 1. Values
                    // such as 0, 2 or -1 all give false.
                    state.prop62 = ((int) value) == 1;
                    break;
                case 63:
                    // Code 63 treats -1 as "no value" and changes nothing. Any other value is
                    // wrapped as a VM array, handed to state.applyVMValue together with
                    // renderContext, and recycled only after that call has returned.
                    if (value != -1) {
                        VMTValue t = VMTValue.fromArrayHandle(vm, value);
                        state.applyVMValue(vm, t, renderContext);
                        t.recycle(vm);
                        break;
                    } else {
                        break;
                    }
                case 64:
                    state.prop64 = StyleArrays.fromState(vm, value);
                    break;
                case 65:
                    state.ref = ArrayConverter.loadString(value);
                    break;
                case 66:
                    state.prop66 = ArrayConverter.loadString(value);
                    break;
                case 67:
                    state.gradientStartColor = (int) value;
                    break;
                case 68:
                    state.gradientEndColor = (int) value;
                    break;
                case 69:
                    state.gradientAngle = (int) value;
                    break;
                case 70:
                    state.backgroundUrl = ArrayConverter.loadString(value);
                    break;
                case 71:
                    state.marginLeftPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 72:
                    state.marginTopPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 73:
                    state.marginRightPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 74:
                    state.marginBottomPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 75:
                    state.paddingLeftPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 76:
                    state.paddingTopPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 77:
                    state.paddingRightPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 78:
                    state.paddingBottomPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 79:
                    state.positionLeftPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 80:
                    state.positionTopPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 81:
                    state.positionRightPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 82:
                    state.positionBottomPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 83:
                    state.aspectRatio = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 84:
                    // Code 84 has two layouts, chosen by vm.flattenTransform. In the flattened
                    // layout, value counts inline slots that follow the value. Otherwise value is
                    // a single array handle and no extra slots are used.
                    if (vm.flattenTransform) {
                        if (value >= 0) {
                            // Passes the slot range from nextIndex up to nextIndex + value, together
                            // with the slot array, to fromRawArray. For example, nextIndex = 10 with
                            // value = 4 covers slots 10 to 13, and nextIndex then moves past them.
                            state.transform = StyleFactory.fromRawArray(vm, nextIndex, ((int) value) + nextIndex, uint64s);
                            nextIndex += (int) value;
                            break;
                        } else {
                            // A negative count in the flattened layout leaves transform unchanged
                            // and uses no extra slots.
                            break;
                        }
                    } else {
                        // In the non-flattened layout the whole transform comes from one array
                        // handle, so nextIndex keeps its default of index + 2.
                        state.transform = StyleFactory.fromArray(vm, value);
                        break;
                    }
                case 85:
                    state.flexBasisPercent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 86:
                    state.lineSpacingExtra = (int) value;
                    break;
                case 87:
                    state.lineHeight = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 88:
                    state.textDecoration = IdentityConverter.identity((int) value);
                    break;
                case 89:
                    state.wordBreak = WordBreakConverter.toWordBreak((int) value);
                    break;
                case 90:
                    state.gravity = GravityConverter.toGravity((int) value);
                    break;
                case 91:
                    state.loop = ((int) value) == 1;
                    break;
                case 92:
                    state.prop92 = (int) value;
                    break;
                case 93:
                    state.onTouchStart = ValueConverter.functionNode(value, vm);
                    break;
                case 94:
                    state.onTouchMove = ValueConverter.functionNode(value, vm);
                    break;
                case 95:
                    state.onTouchCancel = ValueConverter.functionNode(value, vm);
                    break;
                case 96:
                    state.onTouchEnd = ValueConverter.functionNode(value, vm);
                    break;
                case 97:
                    state.orientation = OrientationParser.parse((int) value);
                    break;
                case 98:
                    state.prop98 = ((int) value) == 1;
                    break;
                case 99:
                    state.prop99 = (int) value;
                    break;
                case 100:
                    state.prop100 = (int) value;
                    break;
                case 101:
                    // Unlike the other float-like properties, this field receives the raw 64-bit
                    // value, not a floatBuffer lookup.
                    state.lineSpacingMultiplier = value;
                    break;
                case 102:
                    state.isHtml = ((int) value) == 1;
                    break;
                case 103:
                    // The float read from floatBuffer is widened to double for the progress field.
                    state.progress = (double) NodeBuilder.floatBuffer[(int) value];
                    break;
                case 104:
                    // The deadline is the decimal text of the whole 64-bit value; for example,
                    // 1500 becomes "1500" and -1 becomes "-1".
                    state.deadline = String.valueOf(value);
                    break;
                case 105:
                    state.timeFormat = ArrayConverter.loadString(value);
                    break;
                case 106:
                    state.timerFinishNode = ValueConverter.functionNode(value, vm);
                    break;
                case 107:
                    state.padTimeUnits = ((int) value) == 1;
                    break;
                case 108:
                    state.prop108 = (int) value;
                    break;
                case 109:
                    state.prop109 = (int) value;
                    break;
                case 110:
                    state.prop110 = (int) value;
                    break;
                case 111:
                    state.prop111 = (int) value;
                    break;
                case 112:
                    state.prop112 = (int) value;
                    break;
                case 113:
                    state.scene = ArrayConverter.loadString(value);
                    break;
                case 114:
                    state.prop114 = ((int) value) == 1;
                    break;
                case 115:
                    state.scrollBarEnabled = ((int) value) == 1;
                    break;
                case 116:
                    // The string is loaded first and then mapped by BlendMode2.fromString before
                    // being stored in loadMoreOffset.
                    state.loadMoreOffset = BlendMode2.fromString(ArrayConverter.loadString(value));
                    break;
                case 117:
                    state.prop117 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 118:
                    state.scrollStateNode = ValueConverter.functionNode(value, vm);
                    break;
                case 119:
                    state.prop119 = ArrayConverter.loadString(value);
                    break;
                case 120:
                    state.showTopButton = ((int) value) == 1;
                    break;
                case 121:
                    state.prop121 = ValueConverter.functionNode(value, vm);
                    break;
                case 122:
                    state.topViewOffset = (int) value;
                    break;
                case 123:
                    state.footTips = ArrayConverter.loadString(value);
                    break;
                case 124:
                    state.prop124 = ValueConverter.functionNode(value, vm);
                    break;
                case 125:
                    state.prop125 = ((int) value) == 1;
                    break;
                case 126:
                    state.prop126 = (int) value;
                    break;
                case 127:
                    state.prop127 = ArrayConverter.loadString(value);
                    break;
                case 128:
                    state.prop128 = ArrayConverter.loadString(value);
                    break;
                case 129:
                    state.prop129 = ArrayConverter.loadString(value);
                    break;
                case 130:
                    state.prop130 = (int) value;
                    break;
                case 131:
                    state.prop131 = (int) value;
                    break;
                case 132:
                    state.prop132 = (int) value;
                    break;
                case 133:
                    state.offset = (int) value;
                    break;
                case 134:
                    state.prop134 = (int) value;
                    break;
                case 135:
                    state.prop135 = ValueConverter.functionNode(value, vm);
                    break;
                case 136:
                    state.prop136 = (int) value;
                    break;
                case 137:
                    state.prop137 = (int) value;
                    break;
                case 138:
                    state.prop138 = (int) value;
                    break;
                case 139:
                    state.prop139 = (int) value;
                    break;
                case 140:
                    state.prop140 = (int) value;
                    break;
                case 141:
                    state.prop141 = (int) value;
                    break;
                case 142:
                    state.prop142 = ((int) value) == 1;
                    break;
                case 143:
                    state.prop143 = ValueConverter.functionNode(value, vm);
                    break;
                case 144:
                    state.prop144 = IdentityConverter.identity((int) value);
                    break;
                case 145:
                    state.prop145 = ArrayConverter.loadString(value);
                    break;
                case 146:
                    state.prop146 = (int) value;
                    break;
                case 147:
                    state.prop147 = (int) value;
                    break;
                case 148:
                    state.prop148 = ValueConverter.functionNode(value, vm);
                    break;
                case 149:
                    state.prop149 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 150:
                    state.prop150 = (int) value;
                    break;
                case 151:
                    state.prop151 = ValueConverter.functionNode(value, vm);
                    break;
                case 152:
                    state.prop152 = (int) value;
                    break;
                case 153:
                    state.prop153 = ArrayConverter.loadString(value);
                    break;
                case 154:
                    state.prop154 = ArrayConverter.loadString(value);
                    break;
                case 155:
                    state.prop155 = ValueConverter.functionNode(value, vm);
                    break;
                case 156:
                    state.autoPlay = ((int) value) == 1;
                    break;
                case 157:
                    state.prop157 = (int) value;
                    break;
                case 158:
                    state.prop158 = (int) value;
                    break;
                case 159:
                    state.prop159 = ((int) value) == 1;
                    break;
                case 160:
                    state.prop160 = (int) value;
                    break;
                case 161:
                    state.prop161 = (int) value;
                    break;
                case 162:
                    state.prop162 = (int) value;
                    break;
                case 163:
                    state.prop163 = IdentityConverter.identity((int) value);
                    break;
                case 164:
                    state.prop164 = (int) value;
                    break;
                case 165:
                    state.prop165 = (int) value;
                    break;
                case 166:
                    state.prop166 = (int) value;
                    break;
                case 167:
                    state.prop167 = ((int) value) == 1;
                    break;
                case 168:
                    state.prop168 = ArrayConverter.loadStrings(vm, value);
                    break;
                case 169:
                    state.prop169 = ValueConverter.functionNode(value, vm);
                    break;
                case 170:
                    state.prop170 = (int) value;
                    break;
                case 171:
                    state.scrollEnabled = ((int) value) == 1;
                    break;
                case 172:
                    state.prop172 = (int) value;
                    break;
                case 173:
                    state.prop173 = (int) value;
                    break;
                case 174:
                    state.prop174 = (int) value;
                    break;
                case 175:
                    state.prop175 = IdentityConverter.identity((int) value);
                    break;
                case 176:
                    state.prop176 = (int) value;
                    break;
                case 177:
                    state.prop177 = (int) value;
                    break;
                case 178:
                    state.prop178 = (int) value;
                    break;
                case 179:
                    state.prop179 = (int) value;
                    break;
                case 180:
                    state.prop180 = (int) value;
                    break;
                case 181:
                    state.prop181 = (int) value;
                    break;
                case 182:
                    state.prop182 = ArrayConverter.loadString(value);
                    break;
                case 183:
                    state.translateX = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 184:
                    state.translateY = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 185:
                    state.translateZ = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 186:
                    state.scaleX = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 187:
                    state.scaleY = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 188:
                    state.rotateX = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 189:
                    state.rotateY = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 190:
                    state.rotate = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 191:
                    state.prop191 = (int) value;
                    break;
                case 192:
                    state.prop192 = (int) value;
                    break;
                case 193:
                    state.prop193 = (int) value;
                    break;
                case 194:
                    state.prop194 = IdentityConverter.identity((int) value);
                    break;
                case 195:
                    state.prop195 = (int) value;
                    break;
                case 196:
                    // Code 196 uses the sign of value to pick a layout. Both layouts use exactly
                    // one extra slot, so nextIndex moves to index + 3. When value is negative, the
                    // extra slot holds an int stored directly. Otherwise value is an array length
                    // and the extra slot is a native handle. fontModeValue can therefore hold
                    // either a boxed Integer or a String[], and readers must check which one.
                    if (value < 0) {
                        state.fontModeValue = (int) uint64s[nextIndex];
                        nextIndex++;
                        break;
                    } else {
                        // A value of zero gives an empty String array that is still passed to
                        // getStringArray. getStringArray fills the array in place from the handle
                        // in the extra slot.
                        String[] strs = new String[((int) value)];
                        VMTValue.getStringArray(uint64s[nextIndex], vm.getNativePtr(), strs);
                        state.fontModeValue = strs;
                        nextIndex++;
                        break;
                    }
                case 197:
                    state.prop197 = ValueConverter.functionNode(value, vm);
                    break;
                case 198:
                    // Code 198 clears prop198 and marks a non-null renderContext as disposed
                    // before applying the array, so that flag is set even if the apply step fails.
                    // Unlike code 63 it has no -1 check, and the handle is wrapped exactly as
                    // given.
                    state.prop198 = null;
                    if (renderContext != null) {
                        renderContext.disposed = true;
                    }
                    VMTValue styleArray = VMTValue.fromArrayHandle(vm, value);
                    state.applyVMValue(vm, styleArray, renderContext);
                    // The wrapper is recycled right after applyVMValue, in the same order as in
                    // code 63.
                    styleArray.recycle(vm);
                    break;
                case 199:
                    state.scaleTypeOverride = ObjectFitParser.parse((int) value);
                    break;
                case 200:
                    state.prop200 = ((int) value) == 1;
                    break;
                case 201:
                    state.prop201 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 202:
                    state.repeatInfinite = ((int) value) == 1;
                    break;
                case 203:
                    state.prop203 = ((int) value) == 1;
                    break;
                case 204:
                    state.lineLimitMode = (int) value;
                    break;
                case 205:
                    state.ellipsizeMode = (int) value;
                    break;
                case 206:
                    state.clickUrl = ArrayConverter.loadString(value);
                    break;
                case 207:
                    state.prop207 = ((int) value) == 1;
                    break;
                case 208:
                    state.prop208 = ((int) value) == 1;
                    break;
                case 209:
                    state.inputType = (int) value;
                    break;
                case 210:
                    state.hintTextColor = (int) value;
                    break;
                case 211:
                    state.maxLength = (int) value;
                    break;
                case 212:
                    state.textChangeCallback = ValueConverter.functionNode(value, vm);
                    break;
                case 213:
                    state.imeOption = (int) value;
                    break;
                case 214:
                    // Code 214 writes the same text field as code 38. When both appear, the one
                    // later in the slot array wins, because each entry overwrites the field in
                    // turn.
                    state.text = ArrayConverter.loadString(value);
                    break;
                case 215:
                    // Shadows are built by ShadowParser from the VM and the handle, unlike the
                    // separate per-field box-shadow codes 216 to 219, which store plain ints.
                    state.shadows = ShadowParser.parseVMShadowsByHandle(vm, value);
                    break;
                case 216:
                    state.boxShadowOffsetX = (int) value;
                    break;
                case 217:
                    state.boxShadowOffsetY = (int) value;
                    break;
                case 218:
                    state.boxShadowBlurRadius = (int) value;
                    break;
                case 219:
                    state.boxShadowColor = (int) value;
                    break;
                case 220:
                    state.linearGradient = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 221:
                    // Code 221 has the same count-plus-inline layout as code 30, but its slots
                    // hold colors truncated to int rather than floatBuffer indices. For example,
                    // value 3 with nextIndex 20 reads slots 20, 21 and 22, and the next entry
                    // begins at 23.
                    int i221 = 0;
                    int size221 = (int) value;
                    int len221 = nextIndex;
                    if (size221 > 0) {
                        state.linearGradientColors = new int[size221];
                        while (i221 < size221) {
                            state.linearGradientColors[i221] = (int) uint64s[len221];
                            i221++;
                            len221++;
                        }
                        nextIndex = len221;
                        break;
                    } else {
                        state.linearGradientColors = new int[0];
                        break;
                    }
                case 222:
                    // Code 222 repeats the layout of code 30: value is the count, and each
                    // following slot is a floatBuffer index for one gradient position.
                    int i222 = 0;
                    int size222 = (int) value;
                    int len222 = nextIndex;
                    if (size222 > 0) {
                        state.linearGradientPositions = new float[size222];
                        while (i222 < size222) {
                            state.linearGradientPositions[i222] = NodeBuilder.floatBuffer[(int) uint64s[len222]];
                            i222++;
                            len222++;
                        }
                        nextIndex = len222;
                        break;
                    } else {
                        // A count of zero or less gives an empty positions array and uses no extra
                        // slots.
                        state.linearGradientPositions = new float[0];
                        break;
                    }
                case 223:
                    state.zIndex = (int) value;
                    break;
                case 224:
                    state.animationSource = ArrayConverter.loadString(value);
                    break;
                case 225:
                    state.speed = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 226:
                    state.prop226 = ((int) value) == 1;
                    break;
                case 227:
                    state.tabCount = (int) value;
                    break;
                case 228:
                    state.pageNode = ValueConverter.functionNode(value, vm);
                    break;
                case 229:
                    state.onTabChangeNode = ValueConverter.functionNode(value, vm);
                    break;
                case 230:
                    state.disableScroll = ((int) value) == 1;
                    break;
                case 231:
                    state.currentTab = (int) value;
                    break;
                case 232:
                    state.minTextSize = (int) value;
                    break;
                case 233:
                    state.prop233 = ((int) value) == 1;
                    break;
                case 234:
                    state.imageAssetsFolder = ArrayConverter.loadString(value);
                    break;
                case 235:
                    state.placeholderColor = (int) value;
                    break;
                case 236:
                    state.prop236 = ValueConverter.functionNode(value, vm);
                    break;
                case 237:
                    state.prop237 = ValueConverter.functionNode(value, vm);
                    break;
                case 238:
                    state.callbackData = ValueConverter.functionNode(value, vm);
                    break;
                case 239:
                    state.cameraDistance = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 240:
                    state.domEventCode = (int) value;
                    break;
                case 241:
                    state.repeatMode = (int) value;
                    break;
                case 242:
                    state.renderMode = (int) value;
                    break;
                case 243:
                    // Code 243 writes the same scaleType field as code 44, so the later entry in
                    // the slot array decides the result. Code 199 writes the separate
                    // scaleTypeOverride field.
                    state.scaleType = ObjectFitParser.parse((int) value);
                    break;
                case 244:
                    state.prop244 = ((int) value) == 1;
                    break;
                case 245:
                    state.inputFilterScript = ValueConverter.functionNode(value, vm);
                    break;
                case 246:
                    state.focusScript = ValueConverter.functionNode(value, vm);
                    break;
                case 247:
                    state.blurScript = ValueConverter.functionNode(value, vm);
                    break;
                case 248:
                    // Code 248 treats zero as "no mask" and leaves maskView unchanged. Any other
                    // value is read as a map handle, and the Java object it yields becomes
                    // userData of a new Parser node whose type is set to 9.
                    if (value != 0) {
                        Parser.Node userFunc = new Parser.Node();
                        userFunc.type = 9;
                        userFunc.userData = VMTValue.fromMapHandle(vm, value).getObject(vm);
                        state.maskView = userFunc;
                        break;
                    } else {
                        break;
                    }
                case 249:
                    state.prop249 = ArrayConverter.loadString(value);
                    break;
                case 250:
                    state.shadowColor = (int) value;
                    break;
                case 251:
                    state.shadowDx = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 252:
                    state.shadowDy = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 253:
                    state.shadowRadius = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 254:
                    // Code 254 treats zero differently from an absent entry: it stores
                    // Parser.Node.undefinedNode(). A non-zero value is wrapped as an array handle
                    // and converted by ValueConverter.toNode.
                    if (value == 0) {
                        state.clipPath = Parser.Node.undefinedNode();
                        break;
                    } else {
                        state.clipPath = ValueConverter.toNode(vm, VMTValue.fromArrayHandle(vm, value));
                        break;
                    }
                case 255:
                    state.prop255 = MinusOneConverter.toMinusOne((int) value);
                    break;
                case 256:
                    state.transformOriginX = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 257:
                    state.transformOriginY = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 258:
                    state.skewX = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 259:
                    state.skewY = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 260:
                    state.key = ArrayConverter.loadString(value);
                    break;
                case 261:
                    state.prop261 = ((int) value) == 1;
                    break;
                case 262:
                    state.prop262 = ValueConverter.functionNode(value, vm);
                    break;
                case 263:
                    state.prop263 = ValueConverter.functionNode(value, vm);
                    break;
                case 264:
                    state.prop264 = ValueConverter.functionNode(value, vm);
                    break;
                case 265:
                    state.prop265 = ValueConverter.functionNode(value, vm);
                    break;
                case 266:
                    state.prop266 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 267:
                    state.cdnScreenSize = (int) value;
                    break;
                case 268:
                    state.prop268 = ValueConverter.functionNode(value, vm);
                    break;
                case 269:
                    state.itemCount = (int) value;
                    break;
                case 270:
                    state.renderItem = ValueConverter.functionNode(value, vm);
                    break;
                case 271:
                    state.accessibilityLabel = ArrayConverter.loadString(value);
                    break;
                case 272:
                    state.nested = ((int) value) == 1;
                    break;
                case 273:
                    state.actionScript = ValueConverter.functionNode(value, vm);
                    break;
                case 274:
                    state.prop274 = ValueConverter.functionNode(value, vm);
                    break;
                case 275:
                    state.loopCount = (int) value;
                    break;
                case 276:
                    state.prop276 = ((int) value) == 1;
                    break;
                case 277:
                    state.canScrollNode = ValueConverter.functionNode(value, vm);
                    break;
                case 278:
                    state.prop278 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 280:
                    state.diskCacheStrategy = (int) value;
                    break;
                case 281:
                    state.gaussRadius = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 282:
                    state.gaussSigma = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 283:
                    state.prop283 = (int) value;
                    break;
                case 284:
                    state.prop284 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 285:
                    state.prop285 = ((int) value) == 1;
                    break;
                case 286:
                    state.cacheConfig = (int) value;
                    break;
                case 287:
                    state.prop287 = ((int) value) == 1;
                    break;
                case 288:
                    state.prop288 = ValueConverter.functionNode(value, vm);
                    break;
                case 289:
                    state.prop289 = (int) value;
                    break;
                case 290:
                    state.prop290 = ((int) value) == 1;
                    break;
                case 291:
                    state.prop291 = ArrayConverter.loadString(value);
                    break;
                case 292:
                    state.prop292 = ValueConverter.functionNode(value, vm);
                    break;
                case 293:
                    state.prop293 = ((int) value) == 1;
                    break;
                case 294:
                    state.prop294 = (int) value;
                    break;
                case 295:
                    state.onAnimationEnd = ValueConverter.functionNode(value, vm);
                    break;
                case 296:
                    // Code 296 reads value as a type tag, narrowed first to int and then to short,
                    // and takes the handle from the extra slot after it. The converted result is
                    // cast to JSONObject, so the tag must describe a value that toJsonKeepFunction
                    // turns into an object; otherwise a ClassCastException propagates out of this
                    // method.
                    VMTValue jsonObjectValue = VMTValue.fromTypeAndHandle(vm, (short) ((int) value), uint64s[nextIndex]);
                    state.prop296 = (JSONObject) ValueConverter.toJsonKeepFunction(vm, jsonObjectValue, 0);
                    // The wrapper is recycled only when LegoAbFlags.isFixCustomPropertyLeak()
                    // returns true. Either way the extra slot is used, so nextIndex still moves to
                    // index + 3.
                    if (LegoAbFlags.isFixCustomPropertyLeak()) {
                        jsonObjectValue.recycle(vm);
                    }
                    nextIndex++;
                    break;
                case 297:
                    // The float array is read through the VM's native pointer, and
                    // ValueConverter.getFloatArrayOrEmpty supplies the result for this field.
                    state.overrideSize = ValueConverter.getFloatArrayOrEmpty(value, vm.getNativePtr());
                    break;
                case 298:
                    if (value != 0) {
                        // Code 298 wraps a non-zero handle with the fixed type tag -1 before
                        // converting it to a node. Zero leaves dragConfig as it was.
                        state.dragConfig = ValueConverter.toNode(vm, VMTValue.fromTypeAndHandle(vm, (short) -1, value));
                        break;
                    } else {
                        break;
                    }
                case 299:
                    state.prop299 = ((int) value) == 1;
                    break;
                case 300:
                    state.prop300 = ((int) value) == 1;
                    break;
                case 301:
                    state.pageEnable = ((int) value) == 1;
                    break;
                case 302:
                    // Code 302 stores value as a pair count. Each pair takes two inline slots: a
                    // sub-code, then a floatBuffer index. The entry therefore spans 2 + 2n slots.
                    // For example, value 2 with nextIndex 30 reads pairs at slots 30–31 and 32–33,
                    // and nextIndex becomes 34.
                    int map302Size = (int) value;
                    int len302 = nextIndex;
                    if (map302Size > 0) {
                        state.filter = new Object[map302Size];
                        for (int i = 0; i < map302Size; i++) {
                            // valueSlot is the index slot of the current pair, and nextPairSlot is
                            // where the next pair begins.
                            int valueSlot = len302 + 1;
                            int subCode = (int) uint64s[len302];
                            int nextPairSlot = valueSlot + 1;
                            float floatValue = NodeBuilder.floatBuffer[(int) uint64s[valueSlot]];
                            if (subCode == 0) {
                                // Only sub-code 0 is converted through RpDpParser.toPixelFloat
                                // with renderContext. Other sub-codes keep the float exactly as
                                // read from floatBuffer.
                                floatValue = RpDpParser.toPixelFloat(floatValue, renderContext);
                            }
                            // Each filter element is a two-item Object array: the sub-code
                            // autoboxed to Integer, then the float as a Float.
                            state.filter[i] = new Object[]{subCode, Float.valueOf(floatValue)};
                            len302 = nextPairSlot;
                        }
                        nextIndex = len302;
                        break;
                    } else {
                        // A count of zero or less stores an empty filter array and uses no extra
                        // slots.
                        state.filter = new Object[0];
                        break;
                    }
                case 303:
                    state.cursorColor = (int) value;
                    break;
                case 304:
                    state.prop304 = ((int) value) == 1;
                    break;
                case 305:
                    state.ignoreComponentPackage = ((int) value) == 1;
                    break;
                case 306:
                    state.cdnQuality = (int) value;
                    break;
                case 307:
                    state.cdnWidth = (int) value;
                    break;
                case 308:
                    state.domEvent = ArrayConverter.loadString(value);
                    break;
                case 309:
                    state.prop309 = ((int) value) == 1;
                    break;
                case 310:
                    state.prop310 = ((int) value) == 1;
                    break;
                case 311:
                    state.prop311 = ((int) value) == 1;
                    break;
                case 312:
                    state.onFirstDraw = ValueConverter.functionNode(value, vm);
                    break;
                case 313:
                    state.prop313 = (int) value;
                    break;
                case 314:
                    state.textIndent = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 315:
                    state.prop315 = ValueConverter.functionNode(value, vm);
                    break;
                case 316:
                    state.prop316 = (int) value;
                    break;
                case 317:
                    state.prop317 = ((int) value) == 1;
                    break;
                case 318:
                    // Code 318 mirrors code 296: a type tag in value and a handle in the extra
                    // slot. Here the result is cast to JSONArray, and recycling depends on the
                    // same LegoAbFlags check.
                    VMTValue jsonArrayValue = VMTValue.fromTypeAndHandle(vm, (short) ((int) value), uint64s[nextIndex]);
                    state.prop318 = (JSONArray) ValueConverter.toJsonKeepFunction(vm, jsonArrayValue, 0);
                    if (LegoAbFlags.isFixCustomPropertyLeak()) {
                        jsonArrayValue.recycle(vm);
                    }
                    nextIndex++;
                    break;
                case 319:
                    state.prop319 = ValueConverter.functionNode(value, vm);
                    break;
                case 320:
                    state.prop320 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 321:
                    state.prop321 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 322:
                    state.prop322 = ((int) value) == 1;
                    break;
                case 323:
                    state.useNewTrackFlag = (int) value;
                    break;
                case 324:
                    state.prop324 = ArrayConverter.loadString(value);
                    break;
                case 325:
                    state.prop325 = ValueConverter.functionNode(value, vm);
                    break;
                case 326:
                    state.listType = (int) value;
                    break;
                case 327:
                    state.positionChangeNode = ValueConverter.functionNode(value, vm);
                    break;
                case 328:
                    state.canScrollVertically = ((int) value) == 1;
                    break;
                case 329:
                    state.prop329 = ValueConverter.functionNode(value, vm);
                    break;
                case 330:
                    state.borderStyle = (int) value;
                    break;
                case 331:
                    state.borderDashWidth = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 332:
                    state.borderDashGap = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 333:
                    state.canScrollCallback = ValueConverter.functionNode(value, vm);
                    break;
                case 334:
                    state.prop334 = ArrayConverter.loadString(value);
                    break;
                case 335:
                    state.overscroll = ((int) value) == 1;
                    break;
                case 336:
                    state.scrollPositionNode = ValueConverter.functionNode(value, vm);
                    break;
                case 337:
                    state.prop337 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 338:
                    state.prop338 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 339:
                    state.prop339 = ValueConverter.functionNode(value, vm);
                    break;
                case 340:
                    state.prop340 = (int) value;
                    break;
                case 341:
                    state.prop341 = (int) value;
                    break;
                case 342:
                    state.prop342 = (int) value;
                    break;
                case 343:
                    state.prop343 = (int) value;
                    break;
                case 344:
                    try {
                        // Code 344 reads JSON text the same way as code 0, but it always parses
                        // it. A null text leaves extraProps unchanged.
                        String jsonText = VMTValue.getJSONString(value, vm.getNativePtr());
                        if (jsonText != null) {
                            state.extraProps = new JSONObject(jsonText);
                            break;
                        } else {
                            break;
                        }
                    } catch (Exception e) {
                        // On failure extraProps is reset to null rather than kept, unlike code 0,
                        // whose fields keep their earlier values. The error is logged and the code
                        // is still added to setProps.
                        state.extraProps = null;
                        PLog.i("LegoAttributeModelHelper12", "platformAttributes occur error is " + e);
                        break;
                    }
                case 345:
                    state.prop345 = ValueConverter.functionNode(value, vm);
                    break;
                case 346:
                    state.loadMoreColor = (int) value;
                    break;
            }
            // nextIndex is index + 2 unless the case moved it past extra slots, so the following
            // entry begins right after everything this one used.
            index = nextIndex;
            // The code is recorded only after its case finishes. If a case throws, as on a
            // floatBuffer index out of range, the exception leaves decodeAttributes before this
            // line runs, because only codes 0 and 344 catch exceptions.
            state.setProps.add(code);
        }
    }
}
