package com.valdanor.pinduoduo.lego.v8.style;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.JsValue;
import org.json.JSONArray;
import org.json.JSONObject;

public class OpDecoder {

    /**
     * Applies a flat script table of style ops to s. The layout is an optional leading (63, list)
     * pair, then an optional (198, value) pair, then any number of (opcode, value) pairs. Ops run
     * in array order, so when an opcode appears twice the later value wins.
     */
    static void applyOps(StyleState s, JsValue ops, LegoContext ctx) {
        int i = 0;
        // Anything that is not a table of type 5 with a non-empty array part is ignored, and s is
        // left untouched.
        if (ops == null || ops.type != 5 || ops.arrayPart == null || ops.arraySize == 0) return;
        // A leading opcode 63 is handled here, ahead of the loop, so its entries are applied
        // before every other op. Because of that, setProps.mark is not called for this header
        // pair; only the loop marks codes.
        if (((JsValue) ops.arrayPart[0]).toInt() == 63) {
            JsValue conditional = (JsValue) ops.arrayPart[1];
            // When the value is not a table with an array part, nothing is applied, but the pair
            // is still skipped below.
            if (conditional.type == 5 && conditional.arrayPart != null) {
                for (int i2 = 0; i2 < conditional.arraySize; i2++) {
                    s.applyScriptValue((JsValue) conditional.arrayPart[i2], ctx);
                }
            }
            // Skips the (63, list) header. For example, with [63, L, 1, x], decoding resumes at
            // index 2.
            i = 2;
        }
        // A 198 pair may follow in the header position, or stand first when there is no 63 pair.
        // It is applied once and skipped, again without marking. The size check keeps a table such
        // as [63, L] from reading past its end.
        if (ops.arraySize > i && ((JsValue) ops.arrayPart[i]).toInt() == 198) {
            s.applyScriptValue((JsValue) ops.arrayPart[i + 1], ctx);
            i += 2;
        }
        // The remaining entries are (opcode, value) pairs.
        while (true) {
            // Decoding stops as soon as no complete (opcode, value) pair is left, so a trailing
            // unpaired entry is dropped. For example, with arraySize 5 and i at 0, the pairs at
            // indexes 0 and 2 are decoded and index 4 is never read.
            int next = i + 1;
            if (next >= ops.arraySize) {
                return;
            }
            // Codes with no matching case, such as 279, fall through the switch without changing
            // any field. They are still marked below.
            int code = ((JsValue) ops.arrayPart[i]).toInt();
            JsValue node = (JsValue) ops.arrayPart[next];
            switch (code) {
                case 0:
                    // The cache is cleared first, so any failed or unsupported conversion leaves
                    // it null rather than holding the previous op's object.
                    s.jsonCache = null;
                    Object jsonObj = ValueConverter.valueToJson(node, null);
                    if (jsonObj instanceof JSONObject) {
                        s.jsonCache = (JSONObject) jsonObj;
                        break;
                    } else if (jsonObj instanceof String) {
                        try {
                            s.jsonCache = new JSONObject((String) jsonObj);
                            break;
                        } catch (Exception ignored) {
                            break;
                        }
                    }
                    // Any other converted type, such as an array or a number, also leaves the
                    // cache null.
                    break;
                case 1:
                    s.value1 = ArrangeMode.parse(node.toInt());
                    break;
                case 2:
                    // Length-like values pass through RpDpParser with ctx rather than a plain
                    // cast, so the stored number depends on ctx. The other toPixelFloat and
                    // toPixels cases follow the same rule.
                    s.value2 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 3:
                    s.value3 = (float) node.toDouble();
                    break;
                case 4:
                    s.value4 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 5:
                    s.value5 = (float) node.toDouble();
                    break;
                case 6:
                    s.value6 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 7:
                    s.value7 = (float) node.toDouble();
                    break;
                case 8:
                    s.value8 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 9:
                    s.value9 = (float) node.toDouble();
                    break;
                case 10:
                    s.value10 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 11:
                    s.value11 = (float) node.toDouble();
                    break;
                case 12:
                    s.value12 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 13:
                    s.value13 = (float) node.toDouble();
                    break;
                case 14:
                    s.value14 = OverflowMode.parse(node.toInt());
                    break;
                case 15:
                    s.value15 = (float) node.toDouble();
                    break;
                case 16:
                    // The raw field is narrowed to int, which keeps only its low 32 bits. For
                    // example, 4294967297 becomes 1 and 2147483648 becomes -2147483648. This
                    // applies to every (int) node.longValue case.
                    s.value16 = (int) node.longValue;
                    break;
                case 17:
                    s.value17 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 18:
                    s.value18 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 19:
                    s.value19 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 20:
                    s.value20 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 21:
                    s.value21 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 22:
                    s.value22 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 23:
                    s.value23 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 24:
                    s.value24 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 25:
                    s.value25 = PositionTypeConverter.toPositionType(node.toInt());
                    break;
                case 26:
                    s.value26 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 27:
                    s.value27 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 28:
                    s.value28 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 29:
                    s.value29 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 30:
                    s.value30 = ArrayConverter.nodesToFloatsInt(node);
                    break;
                case 31:
                    s.value31 = AlignTypeConverter.toAlignType(node.toInt());
                    break;
                case 32:
                    s.value32 = FlexDirectionConverter.toFlexDirection(node.toInt());
                    break;
                case 33:
                    s.value33 = AlignConverter.toAlign(node.toInt());
                    break;
                case 34:
                    s.value34 = JustifyConverter.toJustify(node.toInt());
                    break;
                case 35:
                    s.value35 = node.toParserNode();
                    break;
                case 36:
                    s.value36 = node.toParserNode();
                    break;
                case 37:
                    s.value37 = node.toParserNode();
                    break;
                case 38:
                    s.value38 = node.getStringValue();
                    break;
                case 39:
                    s.value39 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 40:
                    s.value40 = (int) node.longValue;
                    break;
                case 41:
                    s.value41 = node.toInt();
                    break;
                case 42:
                    s.value42 = node.getStringValue();
                    break;
                case 43:
                    s.value43 = node.getStringValue();
                    break;
                case 44:
                    s.value44 = BoxSizing.parse(node.toInt());
                    break;
                case 45:
                    s.value45 = node.getStringValue();
                    break;
                case 46:
                    s.value46 = node.toParserNode();
                    break;
                case 47:
                    s.value47 = node.toParserNode();
                    break;
                case 48:
                    s.value48 = OverflowConverter.toOverflow(node.toInt());
                    break;
                case 49:
                    s.value49 = ImageScale.parse(node.toInt());
                    break;
                case 50:
                    s.value50 = WrapConverter.toWrap(node.toInt());
                    break;
                case 51:
                    s.value51 = AlignConverter.toAlign(node.toInt());
                    break;
                case 52:
                    s.value52 = ScaleType.parse(node.toInt());
                    break;
                case 53:
                    s.value53 = node.toInt();
                    break;
                case 54:
                    s.value54 = node.toInt();
                    break;
                case 55:
                    s.value55 = (int) node.longValue;
                    break;
                case 56:
                    // RpDpParser.toPixels is used here, as in the other 56 to 60 range cases. It
                    // is a different conversion from toPixelFloat, so swapping one for the other
                    // changes the stored value.
                    s.value56 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 57:
                    s.value57 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 58:
                    s.value58 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 59:
                    s.value59 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 60:
                    s.value60 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 61:
                    s.value61 = node.toParserNode();
                    break;
                case 62:
                    // Booleans are first produced as a boxed value by NodeBoolean, then unboxed
                    // through UnboxGuard rather than by auto-unboxing. The other boolean cases
                    // follow the same pattern.
                    s.value62 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 63:
                    // Inside the loop, a 63 op clears value63 and then applies each entry in
                    // order. Unlike the header form, this use is marked in setProps.
                    s.value63 = null;
                    for (int c2 = 0; c2 < node.arraySize; c2++) {
                        s.applyScriptValue((JsValue) node.arrayPart[c2], ctx);
                    }
                    break;
                case 64:
                    s.value64 = StyleArrays.fromSheet(node, ctx);
                    break;
                case 65:
                    s.value65 = node.getStringValue();
                    break;
                case 66:
                    s.value66 = node.getStringValue();
                    break;
                case 67:
                    s.value67 = (int) node.longValue;
                    break;
                case 68:
                    s.value68 = (int) node.longValue;
                    break;
                case 69:
                    s.value69 = (int) node.toDouble();
                    break;
                case 70:
                    s.value70 = node.getStringValue();
                    break;
                case 71:
                    s.value71 = (float) node.toDouble();
                    break;
                case 72:
                    s.value72 = (float) node.toDouble();
                    break;
                case 73:
                    s.value73 = (float) node.toDouble();
                    break;
                case 74:
                    s.value74 = (float) node.toDouble();
                    break;
                case 75:
                    s.value75 = (float) node.toDouble();
                    break;
                case 76:
                    s.value76 = (float) node.toDouble();
                    break;
                case 77:
                    s.value77 = (float) node.toDouble();
                    break;
                case 78:
                    s.value78 = (float) node.toDouble();
                    break;
                case 79:
                    s.value79 = (float) node.toDouble();
                    break;
                case 80:
                    s.value80 = (float) node.toDouble();
                    break;
                case 81:
                    s.value81 = (float) node.toDouble();
                    break;
                case 82:
                    s.value82 = (float) node.toDouble();
                    break;
                case 83:
                    s.value83 = (float) node.toDouble();
                    break;
                case 84:
                    s.value84 = StyleFactory.fromSheetNode(node, ctx);
                    break;
                case 85:
                    s.value85 = (float) node.toDouble();
                    break;
                case 86:
                    s.value86 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 87:
                    s.value87 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 88:
                    s.value88 = MinusOneConverter.toMinusOne(node.toInt());
                    break;
                case 89:
                    s.value89 = WordBreakConverter.toWordBreak(node.toInt());
                    break;
                case 90:
                    s.value90 = GravityConverter.toGravity(node.toInt());
                    break;
                case 91:
                    s.value91 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 92:
                    s.value92 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 93:
                    s.value93 = node.toParserNode();
                    break;
                case 94:
                    s.value94 = node.toParserNode();
                    break;
                case 95:
                    s.value95 = node.toParserNode();
                    break;
                case 96:
                    s.value96 = node.toParserNode();
                    break;
                case 97:
                    s.value97 = ImageReader2.parse(node.toInt());
                    break;
                case 98:
                    s.value98 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 99:
                    s.value99 = node.toInt();
                    break;
                case 100:
                    s.value100 = (int) node.toDouble();
                    break;
                case 101:
                    s.value101 = node.toInt();
                    break;
                case 102:
                    s.value102 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 103:
                    s.value103 = node.toDouble();
                    break;
                case 104:
                    // The stored text is Java's double formatting, so an integral script number
                    // still gets a fraction. For example, 12 is stored as "12.0" and 1e10 as
                    // "1.0E10".
                    s.value104 = String.valueOf(node.toDouble());
                    break;
                case 105:
                    s.value105 = node.getStringValue();
                    break;
                case 106:
                    s.value106 = node.toParserNode();
                    break;
                case 107:
                    s.value107 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 108:
                    s.value108 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 109:
                    s.value109 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 110:
                    s.value110 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 111:
                    s.value111 = node.toInt();
                    break;
                case 112:
                    s.value112 = (int) node.toDouble();
                    break;
                case 113:
                    s.value113 = node.getStringValue();
                    break;
                case 114:
                    s.value114 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 115:
                    s.value115 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 116:
                    s.value116 = BlendMode2.parse(node.getStringValue());
                    break;
                case 117:
                    s.value117 = (float) node.toDouble();
                    break;
                case 118:
                    s.value118 = node.toParserNode();
                    break;
                case 119:
                    s.value119 = node.getStringValue();
                    break;
                case 120:
                    s.value120 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 121:
                    s.value121 = node.toParserNode();
                    break;
                case 122:
                    s.value122 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 123:
                    s.value123 = node.getStringValue();
                    break;
                case 124:
                    s.value124 = node.toParserNode();
                    break;
                case 125:
                    s.value125 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 126:
                    s.value126 = node.toInt();
                    break;
                case 127:
                    s.value127 = node.getStringValue();
                    break;
                case 128:
                    s.value128 = node.getStringValue();
                    break;
                case 129:
                    s.value129 = node.getStringValue();
                    break;
                case 130:
                    s.value130 = node.toInt();
                    break;
                case 131:
                    s.value131 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 132:
                    s.value132 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 133:
                    s.value133 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 134:
                    s.value134 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 135:
                    s.value135 = node.toParserNode();
                    break;
                case 136:
                    s.value136 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 137:
                    s.value137 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 138:
                    s.value138 = node.toInt();
                    break;
                case 139:
                    s.value139 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 140:
                    s.value140 = (int) node.toDouble();
                    break;
                case 141:
                    s.value141 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 142:
                    s.value142 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 143:
                    s.value143 = node.toParserNode();
                    break;
                case 144:
                    s.value144 = ContentModeParser.parse(node.toInt());
                    break;
                case 145:
                    s.value145 = node.getStringValue();
                    break;
                case 146:
                    s.value146 = (int) node.longValue;
                    break;
                case 147:
                    s.value147 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 148:
                    s.value148 = node.toParserNode();
                    break;
                case 149:
                    s.value149 = (float) node.toDouble();
                    break;
                case 150:
                    s.value150 = node.toInt();
                    break;
                case 151:
                    s.value151 = node.toParserNode();
                    break;
                case 152:
                    s.value152 = node.toInt();
                    break;
                case 153:
                    s.value153 = node.getStringValue();
                    break;
                case 154:
                    s.value154 = node.getStringValue();
                    break;
                case 155:
                    s.value155 = node.toParserNode();
                    break;
                case 156:
                    s.value156 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 157:
                    s.value157 = node.toInt();
                    break;
                case 158:
                    s.value158 = node.toInt();
                    break;
                case 159:
                    s.value159 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 160:
                    s.value160 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 161:
                    s.value161 = (int) node.longValue;
                    break;
                case 162:
                    s.value162 = (int) node.longValue;
                    break;
                case 163:
                    s.value163 = GravityMode.parse(node.toInt());
                    break;
                case 164:
                    s.value164 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 165:
                    s.value165 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 166:
                    s.value166 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 167:
                    s.value167 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 168:
                    s.value168 = ArrayConverter.nodesToStrings(node);
                    break;
                case 169:
                    s.value169 = node.toParserNode();
                    break;
                case 170:
                    s.value170 = node.toInt();
                    break;
                case 171:
                    s.value171 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 172:
                    s.value172 = (int) node.longValue;
                    break;
                case 173:
                    s.value173 = (int) node.longValue;
                    break;
                case 174:
                    s.value174 = (int) node.longValue;
                    break;
                case 175:
                    s.value175 = LoadModeParser.parse(node.toInt());
                    break;
                case 176:
                    s.value176 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 177:
                    s.value177 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 178:
                    s.value178 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 179:
                    s.value179 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 180:
                    s.value180 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 181:
                    s.value181 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 182:
                    s.value182 = node.getStringValue();
                    break;
                case 183:
                    s.value183 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 184:
                    s.value184 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 185:
                    s.value185 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 186:
                    s.value186 = (float) node.toDouble();
                    break;
                case 187:
                    s.value187 = (float) node.toDouble();
                    break;
                case 188:
                    s.value188 = (float) node.toDouble();
                    break;
                case 189:
                    s.value189 = (float) node.toDouble();
                    break;
                case 190:
                    s.value190 = (float) node.toDouble();
                    break;
                case 191:
                    s.value191 = node.toInt();
                    break;
                case 192:
                    s.value192 = node.toInt();
                    break;
                case 193:
                    s.value193 = node.toInt();
                    break;
                case 194:
                    s.value194 = OptionModeParser.parse(node.toInt());
                    break;
                case 195:
                    s.value195 = node.toInt();
                    break;
                case 196:
                    s.value196 = s.value196;
                    // This field takes one of two shapes. A table (type 5) becomes a string array,
                    // or null when ArrayConverter returns null. Any other node is stored as an int
                    // through toInt.
                    if (node.type == 5) {
                        s.value196 = ArrayConverter.nodesToStringsOrNull(node);
                        break;
                    } else {
                        s.value196 = node.toInt();
                        break;
                    }
                case 197:
                    s.value197 = node.toParserNode();
                    break;
                case 198:
                    // A 198 op met inside the loop clears value198 before applying the node.
                    // Unlike the header form, it is also marked in setProps.
                    s.value198 = null;
                    s.applyScriptValue(node, ctx);
                    break;
                case 199:
                    s.value199 = ObjectFitParser.parse(node.toInt());
                    break;
                case 200:
                    s.value200 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 201:
                    s.value201 = (float) node.toDouble();
                    break;
                case 202:
                    s.value202 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 203:
                    s.value203 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 204:
                    s.value204 = node.toInt();
                    break;
                case 205:
                    s.value205 = node.toInt();
                    break;
                case 206:
                    s.value206 = node.getStringValue();
                    break;
                case 207:
                    s.value207 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 208:
                    s.value208 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 209:
                    s.value209 = node.toInt();
                    break;
                case 210:
                    s.value210 = (int) node.longValue;
                    break;
                case 211:
                    s.value211 = node.toInt();
                    break;
                case 212:
                    s.value212 = node.toParserNode();
                    break;
                case 213:
                    s.value213 = node.toInt();
                    break;
                case 214:
                    s.value214 = node.getStringValue();
                    break;
                case 215:
                    s.value215 = ShadowParser.parseScriptShadows(node, ctx);
                    break;
                case 216:
                    s.value216 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 217:
                    s.value217 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 218:
                    s.value218 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 219:
                    s.value219 = (int) node.longValue;
                    break;
                case 220:
                    s.value220 = (float) node.toDouble();
                    break;
                case 221:
                    s.value221 = ArrayConverter.nodesToInts(node);
                    break;
                case 222:
                    s.value222 = ArrayConverter.nodesToFloats(node);
                    break;
                case 223:
                    s.value223 = node.toInt();
                    break;
                case 224:
                    s.value224 = node.getStringValue();
                    break;
                case 225:
                    s.value225 = (float) node.toDouble();
                    break;
                case 226:
                    s.value226 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 227:
                    s.value227 = node.toInt();
                    break;
                case 228:
                    s.value228 = node.toParserNode();
                    break;
                case 229:
                    s.value229 = node.toParserNode();
                    break;
                case 230:
                    s.value230 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 231:
                    s.value231 = node.toInt();
                    break;
                case 232:
                    s.value232 = RpDpParser.toPixels(node.toDouble(), ctx);
                    break;
                case 233:
                    s.value233 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 234:
                    s.value234 = node.getStringValue();
                    break;
                case 235:
                    s.value235 = (int) node.longValue;
                    break;
                case 236:
                    s.value236 = node.toParserNode();
                    break;
                case 237:
                    s.value237 = node.toParserNode();
                    break;
                case 238:
                    s.value238 = node.toParserNode();
                    break;
                case 239:
                    s.value239 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 240:
                    s.value240 = node.toInt();
                    break;
                case 241:
                    s.value241 = node.toInt();
                    break;
                case 242:
                    s.value242 = node.toInt();
                    break;
                case 243:
                    s.value243 = ObjectFitParser.parse(node.toInt());
                    break;
                case 244:
                    s.value244 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 245:
                    s.value245 = node.toParserNode();
                    break;
                case 246:
                    s.value246 = node.toParserNode();
                    break;
                case 247:
                    s.value247 = node.toParserNode();
                    break;
                case 248:
                    s.value248 = node.toParserNode();
                    break;
                case 249:
                    s.value249 = node.getStringValue();
                    break;
                case 250:
                    s.value250 = (int) node.longValue;
                    break;
                case 251:
                    s.value251 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 252:
                    s.value252 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 253:
                    s.value253 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 254:
                    s.value254 = node.toParserNode();
                    break;
                case 255:
                    s.value255 = LayoutModeParser.parse(node.toInt());
                    break;
                case 256:
                    s.value256 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 257:
                    s.value257 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 258:
                    s.value258 = (float) node.toDouble();
                    break;
                case 259:
                    s.value259 = (float) node.toDouble();
                    break;
                case 260:
                    s.value260 = node.getStringValue();
                    break;
                case 261:
                    s.value261 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 262:
                    s.value262 = node.toParserNode();
                    break;
                case 263:
                    s.value263 = node.toParserNode();
                    break;
                case 264:
                    s.value264 = node.toParserNode();
                    break;
                case 265:
                    s.value265 = node.toParserNode();
                    break;
                case 266:
                    s.value266 = (float) node.toDouble();
                    break;
                case 267:
                    s.value267 = node.toInt();
                    break;
                case 268:
                    s.value268 = node.toParserNode();
                    break;
                case 269:
                    s.value269 = node.toInt();
                    break;
                case 270:
                    s.value270 = node.toParserNode();
                    break;
                case 271:
                    s.value271 = node.getStringValue();
                    break;
                case 272:
                    s.value272 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 273:
                    s.value273 = node.toParserNode();
                    break;
                case 274:
                    s.value274 = node.toParserNode();
                    break;
                case 275:
                    s.value275 = node.toInt();
                    break;
                case 276:
                    s.value276 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 277:
                    s.value277 = node.toParserNode();
                    break;
                case 278:
                    s.value278 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 280:
                    s.value280 = node.toInt();
                    break;
                case 281:
                    s.value281 = (float) node.toDouble();
                    break;
                case 282:
                    s.value282 = (float) node.toDouble();
                    break;
                case 283:
                    s.value283 = node.toInt();
                    break;
                case 284:
                    s.value284 = (float) node.toDouble();
                    break;
                case 285:
                    s.value285 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 286:
                    s.value286 = node.toInt();
                    break;
                case 287:
                    s.value287 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 288:
                    s.value288 = node.toParserNode();
                    break;
                case 289:
                    s.value289 = node.toInt();
                    break;
                case 290:
                    s.value290 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 291:
                    s.value291 = node.getStringValue();
                    break;
                case 292:
                    s.value292 = node.toParserNode();
                    break;
                case 293:
                    s.value293 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 294:
                    s.value294 = node.toInt();
                    break;
                case 295:
                    s.value295 = node.toParserNode();
                    break;
                case 296:
                    // The converted value is cast directly to JSONObject. Any other non-null
                    // result, such as a JSONArray, throws ClassCastException and ends decoding of
                    // the remaining pairs.
                    s.value296 = (JSONObject) ValueConverter.valueToJsonSimple(node, 0);
                    break;
                case 297:
                    s.value297 = ArrayConverter.nodesToFloats(node);
                    break;
                case 298:
                    s.value298 = node.toParserNode();
                    break;
                case 299:
                    s.value299 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 300:
                    s.value300 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 301:
                    s.value301 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 302:
                    s.value302 = PairArrayConverter.convertPairs(node, ctx);
                    break;
                case 303:
                    s.value303 = (int) node.longValue;
                    break;
                case 304:
                    s.value304 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 305:
                    s.value305 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 306:
                    s.value306 = node.toInt();
                    break;
                case 307:
                    s.value307 = node.toInt();
                    break;
                case 308:
                    s.value308 = node.getStringValue();
                    break;
                case 309:
                    s.value309 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 310:
                    s.value310 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 311:
                    s.value311 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 312:
                    s.value312 = node.toParserNode();
                    break;
                case 313:
                    s.value313 = node.toInt();
                    break;
                case 314:
                    s.value314 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 315:
                    s.value315 = node.toParserNode();
                    break;
                case 316:
                    s.value316 = node.toInt();
                    break;
                case 317:
                    s.value317 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 318:
                    // Here the converted value must be a JSONArray. A JSONObject or any other
                    // non-null result throws ClassCastException at this cast.
                    s.value318 = (JSONArray) ValueConverter.valueToJsonSimple(node, 0);
                    break;
                case 319:
                    s.value319 = node.toParserNode();
                    break;
                case 320:
                    s.value320 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 321:
                    s.value321 = (float) node.toDouble();
                    break;
                case 322:
                    s.value322 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 323:
                    s.value323 = node.toInt();
                    break;
                case 324:
                    s.value324 = node.getStringValue();
                    break;
                case 325:
                    s.value325 = node.toParserNode();
                    break;
                case 326:
                    s.value326 = node.toInt();
                    break;
                case 327:
                    s.value327 = node.toParserNode();
                    break;
                case 328:
                    s.value328 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 329:
                    s.value329 = node.toParserNode();
                    break;
                case 330:
                    s.value330 = node.toInt();
                    break;
                case 331:
                    s.value331 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 332:
                    s.value332 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 333:
                    s.value333 = node.toParserNode();
                    break;
                case 334:
                    s.value334 = node.getStringValue();
                    break;
                case 335:
                    s.value335 = UnboxGuard.unboxBoolean(NodeBoolean.toBoolean(node));
                    break;
                case 336:
                    s.value336 = node.toParserNode();
                    break;
                case 337:
                    s.value337 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 338:
                    s.value338 = RpDpParser.toPixelFloat(node.toDouble(), ctx);
                    break;
                case 339:
                    s.value339 = node.toParserNode();
                    break;
                case 340:
                    s.value340 = node.toInt();
                    break;
                case 341:
                    s.value341 = node.toInt();
                    break;
                case 342:
                    s.value342 = node.toInt();
                    break;
                case 343:
                    s.value343 = node.toInt();
                    break;
                case 344:
                    // This uses valueToJson instead of valueToJsonSimple, and the result is cast
                    // to JSONObject without the string fallback used for opcode 0.
                    s.value344 = (JSONObject) ValueConverter.valueToJson(node, null);
                    break;
                case 345:
                    s.value345 = node.toParserNode();
                    break;
                case 346:
                    s.value346 = (int) node.longValue;
                    break;
            }
            // Every code that reaches the switch is marked, including codes with no case, so
            // setProps records which opcodes appeared, not which fields changed.
            s.setProps.mark(code);
            // Advances to the next pair. The loop condition ensures i + 1 stays inside arraySize.
            i += 2;
        }
    }
}
