package xmg.mobilebase.lego.utils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.ImageScale;
import com.valdanor.pinduoduo.lego.v8.style.FontStyleConverter;
import com.valdanor.pinduoduo.lego.v8.style.ScaleType;
import com.valdanor.pinduoduo.lego.v8.style.BlendMode2;
import com.valdanor.pinduoduo.lego.v8.style.ArrayConverter;
import com.valdanor.pinduoduo.lego.v8.style.StyleArrays;
import com.valdanor.pinduoduo.lego.v8.style.StyleFactory;
import com.valdanor.pinduoduo.lego.v8.style.StyleModeConverter;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.style.OrientationParser;
import com.valdanor.pinduoduo.lego.v8.style.PixelConverter;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.style.BoxSizing;
import com.valdanor.pinduoduo.lego.v8.style.ArrangeMode;
import com.valdanor.pinduoduo.lego.v8.style.ShadowParser;
import com.valdanor.pinduoduo.lego.v8.style.ImageReader2;
import com.valdanor.pinduoduo.lego.v8.style.GravityConverter;
import com.valdanor.pinduoduo.lego.v8.style.IdentityConverter;
import com.valdanor.pinduoduo.lego.v8.style.ClickMode;
import com.valdanor.pinduoduo.lego.v8.style.OverflowMode;
import com.valdanor.pinduoduo.lego.v8.style.WordBreakConverter;
import com.valdanor.pinduoduo.lego.v8.style.AlignConverter;
import com.valdanor.pinduoduo.lego.v8.style.FlexDirectionConverter;
import com.valdanor.pinduoduo.lego.v8.style.WrapConverter;
import com.valdanor.pinduoduo.lego.v8.style.JustifyConverter;
import com.valdanor.pinduoduo.lego.v8.style.OverflowConverter;
import com.valdanor.pinduoduo.lego.v8.style.PositionTypeConverter;
import com.valdanor.pinduoduo.lego.v8.style.MinusOneConverter;
import com.valdanor.pinduoduo.lego.v8.style.GravityMode;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Decodes a flat slot array of attribute entries into a StyleState. Each entry starts with an
 * attribute code, then its value, and some codes read further slots after the value.
 */
public class AttributeModelDecoder {
    /**
     * Read once when the class loads, so changing the flag at runtime has no effect on how code 0
     * is stored.
     */
    private static boolean useTrackString = LegoUtils.getAbFlag("ab_lego_android_use_track_string_6860", false);
    /**
     * Decodes the entries from index up to length, writing each one into state. A trailing code
     * with no value slot after it is ignored. renderContext may be null, and only codes 198 and
     * 302 use it. The slot array is read but never written.
     */
    public static void decodeAttributes(VMState vm, StyleState state, int index, int length, long[] uint64s, LegoContext renderContext) {
        // Entries are an attribute code followed by its value; some attributes read extra slots after the value.
        while (true) {
            // The value slot always follows the code slot, so a code needs at least one more slot
            // after it to be decoded.
            int valueIndex = index + 1;
            // This is the only exit from the loop. Every entry moves index forward by at least two
            // slots, so the loop always ends.
            if (valueIndex >= length) {
                return;
            }
            int code = (int) uint64s[index];
            // The default width of an entry is two slots, so the next entry starts at index + 2.
            // Cases that read extra slots move len past them, and index = len at the bottom of the
            // loop picks that up.
            int len = valueIndex + 1;
            long value = uint64s[valueIndex];
            // There is no default branch. An unknown code is skipped as a two-slot entry and is
            // still passed to setProps.apply below. A code whose real width is larger would
            // misalign every entry after it.
            switch (code) {
                case 0:
                    try {
                        // The value is a handle that is resolved to JSON text through the VM's
                        // native pointer. A null result leaves both fields as they were.
                        String temp = VMTValue.getJSONString(value, vm.getNativePtr());
                        if (temp != null) {
                            // With the flag on, the raw text is kept. With it off, the text is
                            // parsed here, so a parse error reaches the catch below.
                            if (useTrackString) {
                                state.jsonSource = temp;
                            } else {
                                state.jsonCache = new JSONObject(temp);
                            }
                        }
                        break;
                    } catch (Exception e) {
                        // A failure is only logged. The entry is still consumed and marked, and
                        // the loop goes on with the next entry.
                        PLog.i("LegoAttributeModelHelper12", "statTrack occur exception");
                        break;
                    }
                case 1:
                    state.prop1 = ArrangeMode.toArrangeMode((int) value);
                    break;
                case 2:
                    // In this and every floatBuffer case, the value is an index into the shared
                    // NodeBuilder.floatBuffer, not the float itself. The long is cast to int
                    // before indexing.
                    state.prop2 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 3:
                    state.prop3 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 4:
                    state.prop4 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 5:
                    state.prop5 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 6:
                    state.prop6 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 7:
                    state.prop7 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 8:
                    state.prop8 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 9:
                    state.prop9 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 10:
                    state.prop10 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 11:
                    state.prop11 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 12:
                    state.prop12 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 13:
                    state.prop13 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 14:
                    state.prop14 = OverflowMode.toOverflowMode((int) value);
                    break;
                case 15:
                    state.prop15 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 16:
                    state.prop16 = (int) value;
                    break;
                case 17:
                    state.prop17 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 18:
                    state.prop18 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 19:
                    state.prop19 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 20:
                    state.prop20 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 21:
                    state.prop21 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 22:
                    state.prop22 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 23:
                    state.prop23 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 24:
                    state.prop24 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 25:
                    state.prop25 = PositionTypeConverter.toPositionType((int) value);
                    break;
                case 26:
                    state.prop26 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 27:
                    state.prop27 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 28:
                    state.prop28 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 29:
                    state.prop29 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 30:
                    // The value is a count of trailing slots, and each slot holds a floatBuffer
                    // index. For example, the slots [30, 3, a, b, c] fill prop30 with three
                    // floats, and the next entry starts five slots after the code.
                    int size30 = (int) value;
                    if (size30 > 0) {
                        // A count of zero or less gives an empty array and reads no extra slots.
                        state.prop30 = new float[size30];
                        int i30 = 0;
                        int len30 = len;
                        while (i30 < size30) {
                            state.prop30[i30] = NodeBuilder.floatBuffer[(int) uint64s[len30]];
                            i30++;
                            len30++;
                        }
                        // Moves past the consumed float-index slots so the next entry is read from
                        // the right place.
                        len = len30;
                        break;
                    } else {
                        state.prop30 = new float[0];
                        break;
                    }
                case 31:
                    state.prop31 = RpDpParser.toRpDp((int) value);
                    break;
                case 32:
                    state.prop32 = FlexDirectionConverter.toFlexDirection((int) value);
                    break;
                case 33:
                    state.prop33 = AlignConverter.toAlign((int) value);
                    break;
                case 34:
                    state.prop34 = JustifyConverter.toJustify((int) value);
                    break;
                case 35:
                    state.prop35 = ValueConverter.functionNode(value, vm);
                    break;
                case 36:
                    state.prop36 = ValueConverter.functionNode(value, vm);
                    break;
                case 37:
                    state.prop37 = ValueConverter.functionNode(value, vm);
                    break;
                case 38:
                    state.prop38 = ArrayConverter.loadString(value);
                    break;
                case 39:
                    state.prop39 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 40:
                    state.prop40 = (int) value;
                    break;
                case 41:
                    state.prop41 = (int) value;
                    break;
                case 42:
                    state.prop42 = ArrayConverter.loadString(value);
                    break;
                case 43:
                    state.prop43 = ArrayConverter.loadString(value);
                    break;
                case 44:
                    state.prop44 = BoxSizing.toBoxSizing((int) value);
                    break;
                case 45:
                    state.prop45 = ArrayConverter.loadString(value);
                    break;
                case 46:
                    state.prop46 = ValueConverter.functionNode(value, vm);
                    break;
                case 48:
                    state.prop48 = OverflowConverter.toOverflow((int) value);
                    break;
                case 49:
                    state.prop49 = FontStyleConverter.toFontStyle((int) value);
                    break;
                case 50:
                    state.prop50 = WrapConverter.toWrap((int) value);
                    break;
                case 51:
                    state.prop51 = AlignConverter.toAlign((int) value);
                    break;
                case 52:
                    state.prop52 = ImageScale.toImageScale((int) value);
                    break;
                case 53:
                    state.prop53 = (int) value;
                    break;
                case 54:
                    state.prop54 = (int) value;
                    break;
                case 55:
                    state.prop55 = (int) value;
                    break;
                case 56:
                    state.prop56 = (int) value;
                    break;
                case 57:
                    state.prop57 = (int) value;
                    break;
                case 58:
                    state.prop58 = (int) value;
                    break;
                case 59:
                    state.prop59 = (int) value;
                    break;
                case 60:
                    state.prop60 = (int) value;
                    break;
                case 61:
                    state.prop61 = ValueConverter.functionNode(value, vm);
                    break;
                case 62:
                    // Boolean codes treat only the exact value 1 as true. Every other value,
                    // including 2 and -1, gives false.
                    state.prop62 = ((int) value) == 1;
                    break;
                case 63:
                    // A value of -1 means there is nothing to apply, and the state is left as it
                    // was.
                    if (value != -1) {
                        VMTValue t = VMTValue.fromArrayHandle(vm, value);
                        // The array handle is applied to the whole state and then recycled. It
                        // must not be used after recycle.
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
                    state.prop65 = ArrayConverter.loadString(value);
                    break;
                case 66:
                    state.prop66 = ArrayConverter.loadString(value);
                    break;
                case 67:
                    state.prop67 = (int) value;
                    break;
                case 68:
                    state.prop68 = (int) value;
                    break;
                case 69:
                    state.prop69 = (int) value;
                    break;
                case 70:
                    state.prop70 = ArrayConverter.loadString(value);
                    break;
                case 71:
                    state.prop71 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 72:
                    state.prop72 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 73:
                    state.prop73 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 74:
                    state.prop74 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 75:
                    state.prop75 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 76:
                    state.prop76 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 77:
                    state.prop77 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 78:
                    state.prop78 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 79:
                    state.prop79 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 80:
                    state.prop80 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 81:
                    state.prop81 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 82:
                    state.prop82 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 83:
                    state.prop83 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 84:
                    // The shape of this entry depends on vm.flattenTransform. When it is set, the
                    // value is a count of raw slots that follow the value slot. When it is not
                    // set, the value is an array handle.
                    if (vm.flattenTransform) {
                        // A negative count leaves prop84 unchanged.
                        if (value >= 0) {
                            // Passes the slot range from len up to len + value, together with the
                            // slot array, to fromRawArray. For example, len = 10 with value = 4
                            // covers slots 10 to 13. len itself is not moved here.
                            state.prop84 = StyleFactory.fromRawArray(vm, len, ((int) value) + len, uint64s);
                            break;
                        } else {
                            break;
                        }
                    } else {
                        state.prop84 = StyleFactory.fromArray(vm, value);
                        break;
                    }
                case 85:
                    state.prop85 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 86:
                    state.prop86 = (int) value;
                    break;
                case 87:
                    state.prop87 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 88:
                    state.prop88 = IdentityConverter.identity((int) value);
                    break;
                case 89:
                    state.prop89 = WordBreakConverter.toWordBreak((int) value);
                    break;
                case 90:
                    state.prop90 = GravityConverter.toGravity((int) value);
                    break;
                case 91:
                    state.prop91 = ((int) value) == 1;
                    break;
                case 92:
                    state.prop92 = (int) value;
                    break;
                case 93:
                    state.prop93 = ValueConverter.functionNode(value, vm);
                    break;
                case 94:
                    state.prop94 = ValueConverter.functionNode(value, vm);
                    break;
                case 95:
                    state.prop95 = ValueConverter.functionNode(value, vm);
                    break;
                case 96:
                    state.prop96 = ValueConverter.functionNode(value, vm);
                    break;
                case 97:
                    state.prop97 = OrientationParser.parse((int) value);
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
                    // The full 64-bit value is stored without narrowing to int.
                    state.prop101 = value;
                    break;
                case 102:
                    state.prop102 = ((int) value) == 1;
                    break;
                case 103:
                    // The float from the buffer is widened to double.
                    state.prop103 = (double) NodeBuilder.floatBuffer[(int) value];
                    break;
                case 104:
                    // Stores the raw slot value as decimal text, not a string resolved from the
                    // VM.
                    state.prop104 = String.valueOf(value);
                    break;
                case 105:
                    state.prop105 = ArrayConverter.loadString(value);
                    break;
                case 106:
                    state.prop106 = ValueConverter.functionNode(value, vm);
                    break;
                case 107:
                    state.prop107 = ((int) value) == 1;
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
                    state.prop113 = ArrayConverter.loadString(value);
                    break;
                case 114:
                    state.prop114 = ((int) value) == 1;
                    break;
                case 115:
                    state.prop115 = ((int) value) == 1;
                    break;
                case 116:
                    state.prop116 = BlendMode2.toBlendMode(ArrayConverter.loadString(value));
                    break;
                case 117:
                    state.prop117 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 118:
                    state.prop118 = ValueConverter.functionNode(value, vm);
                    break;
                case 119:
                    state.prop119 = ArrayConverter.loadString(value);
                    break;
                case 120:
                    state.prop120 = ((int) value) == 1;
                    break;
                case 121:
                    state.prop121 = ValueConverter.functionNode(value, vm);
                    break;
                case 122:
                    state.prop122 = (int) value;
                    break;
                case 123:
                    state.prop123 = ArrayConverter.loadString(value);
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
                    state.prop133 = (int) value;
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
                    state.prop144 = ScaleType.toScaleType((int) value);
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
                    state.prop156 = ((int) value) == 1;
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
                    state.prop163 = GravityMode.toGravityMode((int) value);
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
                    state.prop171 = ((int) value) == 1;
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
                    state.prop175 = StyleModeConverter.toMode((int) value);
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
                    state.prop183 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 184:
                    state.prop184 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 185:
                    state.prop185 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 186:
                    state.prop186 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 187:
                    state.prop187 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 188:
                    state.prop188 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 189:
                    state.prop189 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 190:
                    state.prop190 = NodeBuilder.floatBuffer[(int) value];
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
                    state.prop194 = ClickMode.toClickMode((int) value);
                    break;
                case 195:
                    state.prop195 = (int) value;
                    break;
                case 196:
                    // Either branch reads exactly one extra slot after the value. A negative value
                    // means that slot holds a plain int. A value of zero or more is the length of
                    // a string array whose handle is in that slot.
                    if (value < 0) {
                        state.prop196 = (int) uint64s[len];
                        len++;
                        break;
                    } else {
                        // The array is sized from the value and then filled by the native
                        // getStringArray call through the handle in the next slot.
                        String[] strs = new String[((int) value)];
                        VMTValue.getStringArray(uint64s[len], vm.getNativePtr(), strs);
                        state.prop196 = strs;
                        len++;
                        break;
                    }
                case 197:
                    state.prop197 = ValueConverter.functionNode(value, vm);
                    break;
                case 198:
                    // prop198 is always cleared, and the context is marked disposed, before the
                    // handle is applied. This means applyVMValue already sees the disposed
                    // context.
                    state.prop198 = null;
                    if (renderContext != null) {
                        renderContext.disposed = true;
                    }
                    // Unlike code 63, there is no -1 check here, so the value is always treated as
                    // an array handle.
                    VMTValue t2 = VMTValue.fromArrayHandle(vm, value);
                    state.applyVMValue(vm, t2, renderContext);
                    t2.recycle(vm);
                    break;
                case 199:
                    state.prop199 = ImageReader2.toImageReader((int) value);
                    break;
                case 200:
                    state.prop200 = ((int) value) == 1;
                    break;
                case 201:
                    state.prop201 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 202:
                    state.prop202 = ((int) value) == 1;
                    break;
                case 203:
                    state.prop203 = ((int) value) == 1;
                    break;
                case 204:
                    state.prop204 = (int) value;
                    break;
                case 205:
                    state.prop205 = (int) value;
                    break;
                case 206:
                    state.prop206 = ArrayConverter.loadString(value);
                    break;
                case 207:
                    state.prop207 = ((int) value) == 1;
                    break;
                case 208:
                    state.prop208 = ((int) value) == 1;
                    break;
                case 209:
                    state.prop209 = (int) value;
                    break;
                case 210:
                    state.prop210 = (int) value;
                    break;
                case 211:
                    state.prop211 = (int) value;
                    break;
                case 212:
                    state.prop212 = ValueConverter.functionNode(value, vm);
                    break;
                case 213:
                    state.prop213 = (int) value;
                    break;
                case 214:
                    state.prop214 = ArrayConverter.loadString(value);
                    break;
                case 215:
                    state.shadows = ShadowParser.parseVMShadowsByHandle(vm, value);
                    break;
                case 216:
                    state.prop216 = (int) value;
                    break;
                case 217:
                    state.prop217 = (int) value;
                    break;
                case 218:
                    state.prop218 = (int) value;
                    break;
                case 219:
                    state.prop219 = (int) value;
                    break;
                case 220:
                    state.prop220 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 221:
                    // The value is a count of trailing slots, and each slot holds a plain int, not
                    // a buffer index. For example, [221, 2, 7, 9] gives {7, 9}, and the next entry
                    // starts four slots after the code.
                    int i221 = 0;
                    int size221 = (int) value;
                    int len221 = len;
                    if (size221 > 0) {
                        state.prop221 = new int[size221];
                        while (i221 < size221) {
                            state.prop221[i221] = (int) uint64s[len221];
                            i221++;
                            len221++;
                        }
                        // Moves past the int slots. A count of zero or less reads none and stores
                        // an empty array.
                        len = len221;
                        break;
                    } else {
                        state.prop221 = new int[0];
                        break;
                    }
                case 222:
                    int i222 = 0;
                    // This works the same way as code 30. Each trailing slot is a floatBuffer
                    // index, and a count of zero or less reads nothing and stores an empty array.
                    int size222 = (int) value;
                    int len222 = len;
                    if (size222 > 0) {
                        state.prop222 = new float[size222];
                        while (i222 < size222) {
                            state.prop222[i222] = NodeBuilder.floatBuffer[(int) uint64s[len222]];
                            i222++;
                            len222++;
                        }
                        len = len222;
                        break;
                    } else {
                        state.prop222 = new float[0];
                        break;
                    }
                case 223:
                    state.prop223 = (int) value;
                    break;
                case 224:
                    state.prop224 = ArrayConverter.loadString(value);
                    break;
                case 225:
                    state.prop225 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 226:
                    state.prop226 = ((int) value) == 1;
                    break;
                case 227:
                    state.prop227 = (int) value;
                    break;
                case 228:
                    state.prop228 = ValueConverter.functionNode(value, vm);
                    break;
                case 229:
                    state.prop229 = ValueConverter.functionNode(value, vm);
                    break;
                case 230:
                    state.prop230 = ((int) value) == 1;
                    break;
                case 231:
                    state.prop231 = (int) value;
                    break;
                case 232:
                    state.prop232 = (int) value;
                    break;
                case 233:
                    state.prop233 = ((int) value) == 1;
                    break;
                case 234:
                    state.prop234 = ArrayConverter.loadString(value);
                    break;
                case 235:
                    state.prop235 = (int) value;
                    break;
                case 236:
                    state.prop236 = ValueConverter.functionNode(value, vm);
                    break;
                case 237:
                    state.prop237 = ValueConverter.functionNode(value, vm);
                    break;
                case 238:
                    state.prop238 = ValueConverter.functionNode(value, vm);
                    break;
                case 239:
                    state.prop239 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 240:
                    state.prop240 = (int) value;
                    break;
                case 241:
                    state.prop241 = (int) value;
                    break;
                case 242:
                    state.prop242 = (int) value;
                    break;
                case 243:
                    state.prop243 = ImageReader2.toImageReader((int) value);
                    break;
                case 244:
                    state.prop244 = ((int) value) == 1;
                    break;
                case 245:
                    state.prop245 = ValueConverter.functionNode(value, vm);
                    break;
                case 246:
                    state.prop246 = ValueConverter.functionNode(value, vm);
                    break;
                case 247:
                    state.prop247 = ValueConverter.functionNode(value, vm);
                    break;
                case 248:
                    // A value of 0 means no map, and prop248 keeps its earlier value.
                    if (value != 0) {
                        Parser.Node userFunc = new Parser.Node();
                        // Wraps the map object from the VM in a Parser.Node with type 9 rather
                        // than converting it through ValueConverter.
                        userFunc.type = 9;
                        userFunc.userData = VMTValue.fromMapHandle(vm, value).getObject(vm);
                        state.prop248 = userFunc;
                        break;
                    } else {
                        break;
                    }
                case 249:
                    state.prop249 = ArrayConverter.loadString(value);
                    break;
                case 250:
                    state.prop250 = (int) value;
                    break;
                case 251:
                    state.prop251 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 252:
                    state.prop252 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 253:
                    state.prop253 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 254:
                    // A value of 0 maps to the undefined node, so prop254 is always overwritten.
                    // This differs from code 298, which leaves its field untouched on 0.
                    if (value == 0) {
                        state.prop254 = Parser.Node.undefinedNode();
                        break;
                    } else {
                        state.prop254 = ValueConverter.toNode(vm, VMTValue.fromArrayHandle(vm, value));
                        break;
                    }
                case 255:
                    state.prop255 = MinusOneConverter.toMinusOne((int) value);
                    break;
                case 256:
                    state.prop256 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 257:
                    state.prop257 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 258:
                    state.prop258 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 259:
                    state.prop259 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 260:
                    state.prop260 = ArrayConverter.loadString(value);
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
                    state.prop267 = (int) value;
                    break;
                case 268:
                    state.prop268 = ValueConverter.functionNode(value, vm);
                    break;
                case 269:
                    state.prop269 = (int) value;
                    break;
                case 270:
                    state.prop270 = ValueConverter.functionNode(value, vm);
                    break;
                case 271:
                    state.prop271 = ArrayConverter.loadString(value);
                    break;
                case 272:
                    state.prop272 = ((int) value) == 1;
                    break;
                case 273:
                    state.prop273 = ValueConverter.functionNode(value, vm);
                    break;
                case 274:
                    state.prop274 = ValueConverter.functionNode(value, vm);
                    break;
                case 275:
                    state.prop275 = (int) value;
                    break;
                case 276:
                    state.prop276 = ((int) value) == 1;
                    break;
                case 277:
                    state.prop277 = ValueConverter.functionNode(value, vm);
                    break;
                case 278:
                    state.prop278 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 280:
                    state.prop280 = (int) value;
                    break;
                case 281:
                    state.prop281 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 282:
                    state.prop282 = NodeBuilder.floatBuffer[(int) value];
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
                    state.prop286 = (int) value;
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
                    state.prop295 = ValueConverter.functionNode(value, vm);
                    break;
                case 296:
                    // The value slot holds a type, narrowed to short, and the next slot holds the
                    // handle. Together they make one value, so this entry always spans three
                    // slots.
                    VMTValue vt = VMTValue.fromTypeAndHandle(vm, (short) ((int) value), uint64s[len]);
                    // The cast assumes the converted value is a JSON object. Any other result type
                    // throws ClassCastException out of the whole decode.
                    state.prop296 = (JSONObject) ValueConverter.toJsonKeepFunction(vm, vt, 0);
                    // The temporary value is released only when this flag is on. With the flag
                    // off, it is not recycled here.
                    if (LegoAbFlags.isFixCustomPropertyLeak()) {
                        vt.recycle(vm);
                    }
                    // Skips the handle slot that was read above.
                    len++;
                    break;
                case 297:
                    state.prop297 = ValueConverter.getFloatArrayOrEmpty(value, vm.getNativePtr());
                    break;
                case 298:
                    // A value of 0 means there is no value handle, and prop298 keeps its earlier
                    // value.
                    if (value != 0) {
                        state.prop298 = ValueConverter.toNode(vm, VMTValue.fromValueHandle(vm, value));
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
                    state.prop301 = ((int) value) == 1;
                    break;
                case 302:
                    // The value is a count of pairs that follow. Each pair is a sub-code slot
                    // followed by a floatBuffer index slot, so the entry spans 2 + 2 × count
                    // slots.
                    int map302Size = (int) value;
                    int len302 = len;
                    if (map302Size > 0) {
                        state.prop302 = new Object[map302Size];
                        for (int i = 0; i < map302Size; i++) {
                            // i2 is the index slot of the current pair, and len2 is where the next
                            // pair begins.
                            int i2 = len302 + 1;
                            int code2 = (int) uint64s[len302];
                            int len2 = i2 + 1;
                            float floatValue = NodeBuilder.floatBuffer[(int) uint64s[i2]];
                            // Only sub-code 0 is converted to pixels with renderContext. Every
                            // other sub-code keeps the raw buffer float.
                            if (code2 == 0) {
                                floatValue = PixelConverter.toPixelFloat(floatValue, renderContext);
                            }
                            // Each element is a two-element array holding the Integer sub-code and
                            // the Float value. For example, the pairs (0, a) and (3, b) give {{0,
                            // px(a)}, {3, b}}.
                            state.prop302[i] = new Object[]{code2, Float.valueOf(floatValue)};
                            len302 = len2;
                        }
                        // Moves past all pair slots. A count of zero or less reads none and stores
                        // an empty array.
                        len = len302;
                        break;
                    } else {
                        state.prop302 = new Object[0];
                        break;
                    }
                case 303:
                    state.prop303 = (int) value;
                    break;
                case 304:
                    state.prop304 = ((int) value) == 1;
                    break;
                case 305:
                    state.prop305 = ((int) value) == 1;
                    break;
                case 306:
                    state.prop306 = (int) value;
                    break;
                case 307:
                    state.prop307 = (int) value;
                    break;
                case 308:
                    state.prop308 = ArrayConverter.loadString(value);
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
                    state.prop312 = ValueConverter.functionNode(value, vm);
                    break;
                case 313:
                    state.prop313 = (int) value;
                    break;
                case 314:
                    state.prop314 = NodeBuilder.floatBuffer[(int) value];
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
                    // Same layout as code 296, with the type in the value slot and the handle in
                    // the next slot. Here the result is cast to a JSON array.
                    VMTValue vt2 = VMTValue.fromTypeAndHandle(vm, (short) ((int) value), uint64s[len]);
                    state.prop318 = (JSONArray) ValueConverter.toJsonKeepFunction(vm, vt2, 0);
                    // As with code 296, the temporary value is released only when this flag is on.
                    if (LegoAbFlags.isFixCustomPropertyLeak()) {
                        vt2.recycle(vm);
                    }
                    // Skips the handle slot that was read above.
                    len++;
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
                    state.prop323 = (int) value;
                    break;
                case 324:
                    state.prop324 = ArrayConverter.loadString(value);
                    break;
                case 325:
                    state.prop325 = ValueConverter.functionNode(value, vm);
                    break;
                case 326:
                    state.prop326 = (int) value;
                    break;
                case 327:
                    state.prop327 = ValueConverter.functionNode(value, vm);
                    break;
                case 328:
                    state.prop328 = ((int) value) == 1;
                    break;
                case 329:
                    state.prop329 = ValueConverter.functionNode(value, vm);
                    break;
                case 330:
                    state.prop330 = (int) value;
                    break;
                case 331:
                    state.prop331 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 332:
                    state.prop332 = NodeBuilder.floatBuffer[(int) value];
                    break;
                case 333:
                    state.prop333 = ValueConverter.functionNode(value, vm);
                    break;
                case 334:
                    state.prop334 = ArrayConverter.loadString(value);
                    break;
                case 335:
                    state.prop335 = ((int) value) == 1;
                    break;
                case 336:
                    state.prop336 = ValueConverter.functionNode(value, vm);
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
                        // Unlike code 0, a parse failure here explicitly clears prop344 and logs
                        // the error. A null string leaves prop344 unchanged.
                        String temp2 = VMTValue.getJSONString(value, vm.getNativePtr());
                        if (temp2 != null) {
                            state.prop344 = new JSONObject(temp2);
                            break;
                        } else {
                            break;
                        }
                    } catch (Exception e2) {
                        state.prop344 = null;
                        PLog.i("LegoAttributeModelHelper12", "platformAttributes occur error is " + e2);
                        break;
                    }
                case 345:
                    state.prop345 = ValueConverter.functionNode(value, vm);
                    break;
                case 346:
                    state.prop346 = (int) value;
                    break;
            }
            // Moves to the next entry, past the value slot and any extra slots this case consumed.
            index = len;
            // Records the code as set after it has been decoded. Unknown codes and entries whose
            // decode failed inside a try block are recorded too.
            state.setProps.apply(code);
        }
    }
}
