/*
 * Turns a flat VM array of opcode and operand slots into field values on a StyleState. Each
 * operand is converted by its kind: lengths go through RpDpParser with the context, percentages
 * and ratios become floats, colors are narrowed from longs, enum codes pass through converter
 * classes, and script values become Parser.Node trees. applyOperations first handles an optional
 * opcode 63 header, which carries inline style arrays and class style references. It then handles
 * an optional opcode 198 nested block, and finally walks the remaining pairs two slots at a time,
 * recording each opcode in style.setProps. VM values fetched with getValueAt are freed after each
 * pair, and arrays fetched with getArrayAt are released as soon as they have been applied.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import org.json.JSONArray;
import org.json.JSONObject;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMArray;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

/**
 * Stateless holder for the decoder; the only member is the package-private static applyOperations,
 * so callers in this package use it without an instance.
 */
public class PropertyApplier2 {

	/**
	 * Mutates style in place and returns nothing. The expected layout is an optional [63,
	 * inlineList], then an optional [198, nestedArray], then plain (opcode, operand) pairs. Writes
	 * happen in array order, so a plain pair overwrites whatever the header or an earlier pair put
	 * in the same field. Every VM call receives the same state, so values handed out by it are
	 * released or freed through it.
	 */
	static void applyOperations(VMState state, StyleState style, VMArray ops, LegoContext ctx) {
		// Null or empty ops leave style untouched, and return before getIntAt(0) is ever read.
		if (ops == null) return;
		int len = ops.getLength();
		if (len == 0) return;

		// i is the read cursor into ops. Each header block and each plain pair advances it by
		// exactly two slots, keeping every opcode at an even offset from where the pairs begin.
		int i = 0;
		// A leading opcode 63 carries inline style arrays and (level, id) pairs of class styles
		if (ops.getIntAt(i) == 63) {
			// The header operand at i+1 is itself a list that mixes VM arrays with pairs of ints.
			VMArray inline = ops.getArrayAt(i + 1);
			if (inline != null) {
				int inlineLen = inline.getLength();
				// j has no fixed stride: it moves by one for an array entry and by two for a class
				// pair. For the list [arrA, 2, 7, arrB], arrA is applied at j=0, the pair level 2
				// / id 7 is read at j=1, and arrB is applied at j=3.
				for (int j = 0; j < inlineLen; ) {
					VMArray item = inline.getArrayAt(j);
					// A null from getArrayAt is taken to mean the entry is an int, which starts a
					// (class level, style id) pair.
					if (item != null) {
						style.applyVMArray(state, item, ctx);
						// Each inline item is released once, right after it has been applied, so
						// nothing from it is kept past this point.
						item.release(state);
						j++;
					} else {
						int next = j + 1;
						// A lone int at the end of the list has no partner, so it is skipped
						// without a lookup; j += 2 still moves past the end and ends the loop.
						if (next < inlineLen) {
							int classLevel = inline.getIntAt(j);
							int styleId = inline.getIntAt(next);
							// The class level picks a ClassStyleManager from the context. A null
							// manager or a null style for that id silently drops the pair.
							ClassStyleManager styleManager = ctx.getLazyComponent(classLevel);
							if (styleManager != null) {
								StyleState classStyle = styleManager.getStyle(styleId);
								if (classStyle != null) {
									// Class styles are merged in list order, interleaved with the
									// inline arrays, so an entry later in the list can override
									// fields set by an earlier one.
									style.copyFrom(classStyle);
								}
							}
						}
						j += 2;
					}
				}
				// The list itself is released only after all of its items have been handled.
				inline.release(state);
			}
			// The cursor skips both header slots even when the inline list was null.
			i += 2;
		}

		// An optional nested style block (opcode 198) follows before the plain properties
		if (i < len && ops.getIntAt(i) == 198) {
			VMArray nested = ops.getArrayAt(i + 1);
			if (nested != null) {
				// Here the nested block is applied as an array through applyVMArray. Opcode 198
				// inside the main loop instead goes through applyVMValue.
				style.applyVMArray(state, nested, ctx);
				nested.release(state);
			}
			i += 2;
		}

	// The loop needs both an opcode and an operand slot. With len 7 and i=4 after the headers, the
	// pair at 4 is read, then i becomes 6, and the single slot at 6 is never read.
	while (i + 1 < len) {
		int opcode = ops.getIntAt(i);
		// val is set only by cases that call getValueAt, and it is freed once after the switch.
		// Cases that use the typed getters (getIntAt, getDoubleAt, getStringAt and similar) leave
		// it null, so nothing is freed for them.
		VMTValue val = null;
		switch (opcode) {
			case 0: {
				// jsonCache is cleared first, so an operand that is neither an object nor
				// parseable text leaves it null rather than holding the previous value.
				style.jsonCache = null;
				val = ops.getValueAt(state, i + 1);
				// The operand may arrive as an already built JSONObject or as JSON text. Any other
				// Java type is ignored.
				Object json = ValueConverter.toJava(state, val);
				if (json instanceof JSONObject) {
					style.jsonCache = (JSONObject) json;
				} else if (json instanceof String) {
					// Text that fails to parse is swallowed and jsonCache stays null.
					try {
						style.jsonCache = new JSONObject((String) json);
					} catch (Exception ignored) {
					}
				}
				break;
			}
			case 1: style.trackClickType = IdentityConverter.identity(ops.getIntAt(i + 1));
				break;
			// Sizes come in pairs: the even opcodes 2 to 12 are lengths converted with
			// RpDpParser.toPixelFloat and ctx, and the odd opcodes 3 to 13 are the matching
			// percentages, stored as raw floats.
			case 2: style.width = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 3: style.widthPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 4: style.maxWidth = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 5: style.maxWidthPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 6: style.minWidth = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 7: style.minWidthPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 8: style.height = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 9: style.heightPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 10: style.maxHeight = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 11: style.maxHeightPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 12: style.minHeight = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 13: style.minHeightPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 14: style.visibility = IdentityConverter.identity(ops.getIntAt(i + 1));
				break;
			case 15: style.opacity = (float) ops.getDoubleAt(i + 1);
				break;
			// getLongAt narrowed with (int) keeps only the low 32 bits of the operand.
			case 16: style.prop16 = (int) ops.getLongAt(i + 1);
				break;
			case 17: style.marginLeft = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 18: style.marginTop = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 19: style.marginRight = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 20: style.marginBottom = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 21: style.paddingLeft = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 22: style.paddingTop = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 23: style.paddingRight = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 24: style.paddingBottom = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 25: style.positionType = PositionTypeConverter.toPositionType(ops.getIntAt(i + 1));
				break;
			case 26: style.positionLeft = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 27: style.positionTop = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 28: style.positionRight = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 29: style.positionBottom = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			// Opcodes 30 and 64 share one getValueAt fetch and then branch on the opcode. flex
			// comes from ArrayConverter, while prop64 is built by StyleArrays using style.scalable
			// as it stands when this pair is reached.
			case 30:
			case 64:
				val = ops.getValueAt(state, i + 1);
				if (opcode == 30) {
					style.flex = ArrayConverter.valueToFloatArray(state, val);
				} else {
					style.prop64 = StyleArrays.fromValues(state, val, style.scalable);
				}
				break;
			case 31: style.alignSelf = AlignTypeConverter.toAlignType(ops.getIntAt(i + 1));
				break;
			case 32: style.flexDirection = FlexDirectionConverter.toFlexDirection(ops.getIntAt(i + 1));
				break;
			case 33: style.alignItems = AlignConverter.toAlign(ops.getIntAt(i + 1));
				break;
			case 34: style.justifyContent = JustifyConverter.toJustify(ops.getIntAt(i + 1));
				break;
			// Every opcode listed here fetches a VM value and converts it to a Parser.Node, and
			// the inner switch then chooses the field. A new node opcode must be added to both
			// switches; if it is listed only here, the node is built and dropped, though val is
			// still freed.
			case 35:
			case 36:
			case 37:
			case 46:
			case 61:
			case 93:
			case 94:
			case 95:
			case 96:
			case 106:
			case 118:
			case 121:
			case 124:
			case 135:
			case 143:
			case 148:
			case 151:
			case 155:
			case 169:
			case 197:
			case 212:
			case 228:
			case 229:
			case 236:
			case 237:
			case 238:
			case 245:
			case 246:
			case 247:
			case 248:
			case 254:
			case 262:
			case 263:
			case 264:
			case 265:
			case 268:
			case 270:
			case 273:
			case 274:
			case 277:
			case 288:
			case 292:
			case 295:
			case 298:
			case 312:
			case 315:
			case 319:
			case 325:
			case 327:
			case 329:
			case 333:
			case 336:
			case 339:
			case 345:
				val = ops.getValueAt(state, i + 1);
				// The node is built from val before the free after the switch, so the field keeps
				// the converted tree rather than the VM value.
				com.valdanor.el.v8.core.Parser.Node node = ValueConverter.toNode(state, val);
				switch (opcode) {
					case 35: style.onClick = node; break;
					case 36: style.loadingNode = node; break;
					case 37: style.scrollNode = node; break;
					case 46: style.prop46 = node; break;
					case 61: style.loadMoreNode = node; break;
					case 93: style.onTouchStart = node; break;
					case 94: style.onTouchMove = node; break;
					case 95: style.onTouchCancel = node; break;
					case 96: style.onTouchEnd = node; break;
					case 106: style.timerFinishNode = node; break;
					case 118: style.scrollStateNode = node; break;
					case 121: style.prop121 = node; break;
					case 124: style.prop124 = node; break;
					case 135: style.prop135 = node; break;
					case 143: style.prop143 = node; break;
					case 148: style.prop148 = node; break;
					case 151: style.prop151 = node; break;
					case 155: style.prop155 = node; break;
					case 169: style.prop169 = node; break;
					case 197: style.prop197 = node; break;
					case 212: style.textChangeCallback = node; break;
					case 228: style.pageNode = node; break;
					case 229: style.onTabChangeNode = node; break;
					case 236: style.prop236 = node; break;
					case 237: style.prop237 = node; break;
					case 238: style.callbackData = node; break;
					case 245: style.inputFilterScript = node; break;
					case 246: style.focusScript = node; break;
					case 247: style.blurScript = node; break;
					case 248: style.maskView = node; break;
					case 254: style.clipPath = node; break;
					case 262: style.prop262 = node; break;
					case 263: style.prop263 = node; break;
					case 264: style.prop264 = node; break;
					case 265: style.prop265 = node; break;
					case 268: style.prop268 = node; break;
					case 270: style.renderItem = node; break;
					case 273: style.actionScript = node; break;
					case 274: style.prop274 = node; break;
					case 277: style.canScrollNode = node; break;
					case 288: style.prop288 = node; break;
					case 292: style.prop292 = node; break;
					case 295: style.onAnimationEnd = node; break;
					case 298: style.dragConfig = node; break;
					case 312: style.onFirstDraw = node; break;
					case 315: style.prop315 = node; break;
					case 319: style.prop319 = node; break;
					case 325: style.prop325 = node; break;
					case 327: style.positionChangeNode = node; break;
					case 329: style.prop329 = node; break;
					case 333: style.canScrollCallback = node; break;
					case 336: style.scrollPositionNode = node; break;
					case 339: style.prop339 = node; break;
					case 345: style.prop345 = node; break;
				}
				break;
			// Strings are stored exactly as read from the operand slot, with no conversion.
			case 38: style.text = ops.getStringAt(i + 1);
				break;
			case 39: style.textSize = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			// Colors arrive as longs and are cast to int. For example, 4294901760 (0xFFFF0000)
			// becomes -65536, the same 32 bits held in a signed int.
			case 40: style.textColor = (int) ops.getLongAt(i + 1);
				break;
			case 41: style.fontWeight = ops.getIntAt(i + 1);
				break;
			case 42: style.src = ops.getStringAt(i + 1);
				break;
			case 43: style.placeholder = ops.getStringAt(i + 1);
				break;
			case 44: style.scaleType = ObjectFitParser.parse(ops.getIntAt(i + 1));
				break;
			case 45: style.watermark = ops.getStringAt(i + 1);
				break;
			case 48: style.overflow = OverflowConverter.toOverflow(ops.getIntAt(i + 1));
				break;
			case 49: style.fontStyle = FontStyleConverter.toFontStyle(ops.getIntAt(i + 1));
				break;
			case 50: style.flexWrap = WrapConverter.toWrap(ops.getIntAt(i + 1));
				break;
			case 51: style.alignContent = AlignConverter.toAlign(ops.getIntAt(i + 1));
				break;
			case 52: style.ellipsize = ImageScale.fromInt(ops.getIntAt(i + 1));
				break;
			case 53: style.lines = ops.getIntAt(i + 1);
				break;
			case 54: style.maxLines = ops.getIntAt(i + 1);
				break;
			case 55: style.borderColor = (int) ops.getLongAt(i + 1);
				break;
			// Border width and corner radii go through RpDpParser.toPixels, while the box sizes
			// above use toPixelFloat; both take ctx.
			case 56: style.borderWidth = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 57: style.borderTopLeftRadius = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 58: style.borderTopRightRadius = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 59: style.borderBottomLeftRadius = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 60: style.borderBottomRightRadius = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 62: style.prop62 = ops.getBooleanAt(i + 1);
				break;
			// Unlike the header form, the operand here is a generic VM value. Each element of its
			// array is applied through applyVMValue, and prop63 is cleared first. If the array is
			// null, only prop63 changes.
			case 63:
				style.prop63 = null;
				val = ops.getValueAt(state, i + 1);
				VMTValue[] arr = val.getArray(state);
				if (arr != null) {
					for (VMTValue v : arr) {
						style.applyVMValue(state, v, ctx);
					}
				}
				break;
			case 65: style.ref = ops.getStringAt(i + 1);
				break;
			case 66: style.prop66 = ops.getStringAt(i + 1);
				break;
			case 67: style.gradientStartColor = (int) ops.getLongAt(i + 1);
				break;
			case 68: style.gradientEndColor = (int) ops.getLongAt(i + 1);
				break;
			// The double is truncated toward zero by the int cast, so 45.9 becomes 45 and -30.5
			// becomes -30.
			case 69: style.gradientAngle = (int) ops.getDoubleAt(i + 1);
				break;
			case 70: style.backgroundUrl = ops.getStringAt(i + 1);
				break;
			case 71: style.marginLeftPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 72: style.marginTopPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 73: style.marginRightPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 74: style.marginBottomPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 75: style.paddingLeftPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 76: style.paddingTopPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 77: style.paddingRightPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 78: style.paddingBottomPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 79: style.positionLeftPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 80: style.positionTopPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 81: style.positionRightPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 82: style.positionBottomPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 83: style.aspectRatio = (float) ops.getDoubleAt(i + 1);
				break;
			case 84:
				val = ops.getValueAt(state, i + 1);
				// The transform is built from the operand with style.scalable read at this point
				// in the sequence.
				style.transform = StyleFactory.fromValue(state, val, style.scalable);
				break;
			case 85: style.flexBasisPercent = (float) ops.getDoubleAt(i + 1);
				break;
			case 86: style.lineSpacingExtra = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 87: style.lineHeight = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 88: style.textDecoration = IdentityConverter.identity(ops.getIntAt(i + 1));
				break;
			case 89: style.wordBreak = WordBreakConverter.toWordBreak(ops.getIntAt(i + 1));
				break;
			case 90: style.gravity = GravityConverter.toGravity(ops.getIntAt(i + 1));
				break;
			case 91: style.loop = ops.getBooleanAt(i + 1);
				break;
			case 92: style.prop92 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 97: style.orientation = OrientationParser.parse(ops.getIntAt(i + 1));
				break;
			case 98: style.prop98 = ops.getBooleanAt(i + 1);
				break;
			case 99: style.prop99 = ops.getIntAt(i + 1);
				break;
			// The (int) cast on a double truncates any fraction, so 2.7 becomes 2.
			case 100: style.prop100 = (int) ops.getDoubleAt(i + 1);
				break;
			case 101: style.lineSpacingMultiplier = ops.getIntAt(i + 1);
				break;
			case 102: style.isHtml = ops.getBooleanAt(i + 1);
				break;
			case 103: style.progress = ops.getDoubleAt(i + 1);
				break;
			// deadline keeps the text form of a double: 60 becomes "60.0" and 12345678 becomes
			// "1.2345678E7", so readers must parse it as a double.
			case 104: style.deadline = String.valueOf(ops.getDoubleAt(i + 1));
				break;
			case 105: style.timeFormat = ops.getStringAt(i + 1);
				break;
			case 107: style.padTimeUnits = ops.getBooleanAt(i + 1);
				break;
			case 108: style.prop108 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 109: style.prop109 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 110: style.prop110 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 111: style.prop111 = ops.getIntAt(i + 1);
				break;
			case 112: style.prop112 = (int) ops.getDoubleAt(i + 1);
				break;
			case 113: style.scene = ops.getStringAt(i + 1);
				break;
			case 114: style.prop114 = ops.getBooleanAt(i + 1);
				break;
			case 115: style.scrollBarEnabled = ops.getBooleanAt(i + 1);
				break;
			case 116: style.loadMoreOffset = BlendMode2.fromString(ops.getStringAt(i + 1));
				break;
			case 117: style.prop117 = (float) ops.getDoubleAt(i + 1);
				break;
			case 119: style.prop119 = ops.getStringAt(i + 1);
				break;
			case 120: style.showTopButton = ops.getBooleanAt(i + 1);
				break;
			case 122: style.topViewOffset = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 123: style.footTips = ops.getStringAt(i + 1);
				break;
			case 125: style.prop125 = ops.getBooleanAt(i + 1);
				break;
			case 126: style.prop126 = ops.getIntAt(i + 1);
				break;
			case 127: style.prop127 = ops.getStringAt(i + 1);
				break;
			case 128: style.prop128 = ops.getStringAt(i + 1);
				break;
			case 129: style.prop129 = ops.getStringAt(i + 1);
				break;
			case 130: style.prop130 = ops.getIntAt(i + 1);
				break;
			case 131: style.prop131 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 132: style.prop132 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 133: style.offset = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 134: style.prop134 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 136: style.prop136 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 137: style.prop137 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 138: style.prop138 = ops.getIntAt(i + 1);
				break;
			case 139: style.prop139 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 140: style.prop140 = (int) ops.getDoubleAt(i + 1);
				break;
			case 141: style.prop141 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 142: style.prop142 = ops.getBooleanAt(i + 1);
				break;
			case 144: style.prop144 = IdentityConverter.identity(ops.getIntAt(i + 1));
				break;
			case 145: style.prop145 = ops.getStringAt(i + 1);
				break;
			case 146: style.prop146 = (int) ops.getLongAt(i + 1);
				break;
			case 147: style.prop147 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 149: style.prop149 = (float) ops.getDoubleAt(i + 1);
				break;
			case 150: style.prop150 = ops.getIntAt(i + 1);
				break;
			case 152: style.prop152 = ops.getIntAt(i + 1);
				break;
			case 153: style.prop153 = ops.getStringAt(i + 1);
				break;
			case 154: style.prop154 = ops.getStringAt(i + 1);
				break;
			case 156: style.autoPlay = ops.getBooleanAt(i + 1);
				break;
			case 157: style.prop157 = ops.getIntAt(i + 1);
				break;
			case 158: style.prop158 = ops.getIntAt(i + 1);
				break;
			case 159: style.prop159 = ops.getBooleanAt(i + 1);
				break;
			case 160: style.prop160 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 161: style.prop161 = (int) ops.getLongAt(i + 1);
				break;
			case 162: style.prop162 = (int) ops.getLongAt(i + 1);
				break;
			case 163: style.prop163 = IdentityConverter.identity(ops.getIntAt(i + 1));
				break;
			case 164: style.prop164 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 165: style.prop165 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 166: style.prop166 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 167: style.prop167 = ops.getBooleanAt(i + 1);
				break;
			case 168:
				val = ops.getValueAt(state, i + 1);
				// The operand value is converted to a string array by ArrayConverter, and the VM
				// value is freed after the switch.
				style.prop168 = ArrayConverter.valueToStrings(state, val);
				break;
			case 170: style.prop170 = ops.getIntAt(i + 1);
				break;
			case 171: style.scrollEnabled = ops.getBooleanAt(i + 1);
				break;
			case 172: style.prop172 = (int) ops.getLongAt(i + 1);
				break;
			case 173: style.prop173 = (int) ops.getLongAt(i + 1);
				break;
			case 174: style.prop174 = (int) ops.getLongAt(i + 1);
				break;
			case 175: style.prop175 = IdentityConverter.identity(ops.getIntAt(i + 1));
				break;
			case 176: style.prop176 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 177: style.prop177 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 178: style.prop178 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 179: style.prop179 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 180: style.prop180 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 181: style.prop181 = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 182: style.prop182 = ops.getStringAt(i + 1);
				break;
			case 183: style.translateX = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 184: style.translateY = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 185: style.translateZ = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 186: style.scaleX = (float) ops.getDoubleAt(i + 1);
				break;
			case 187: style.scaleY = (float) ops.getDoubleAt(i + 1);
				break;
			case 188: style.rotateX = (float) ops.getDoubleAt(i + 1);
				break;
			case 189: style.rotateY = (float) ops.getDoubleAt(i + 1);
				break;
			case 190: style.rotate = (float) ops.getDoubleAt(i + 1);
				break;
			case 191: style.prop191 = ops.getIntAt(i + 1);
				break;
			case 192: style.prop192 = ops.getIntAt(i + 1);
				break;
			case 193: style.prop193 = ops.getIntAt(i + 1);
				break;
			case 194: style.prop194 = IdentityConverter.identity(ops.getIntAt(i + 1));
				break;
			case 195: style.prop195 = ops.getIntAt(i + 1);
				break;
			case 196:
				style.fontModeValue = style.fontModeValue;
				val = ops.getValueAt(state, i + 1);
				// When the operand reports type -1 and subtype 2, it is converted to a string
				// list; otherwise the same slot is reread as an int. fontModeValue therefore ends
				// up holding either a list or an int.
				if (val.getType() == -1 && val.getSubType() == 2) {
					style.fontModeValue = ArrayConverter.valueToStringsOrNull(state, val);
				} else {
					style.fontModeValue = ops.getIntAt(i + 1);
				}
				break;
			// Inside the main loop, 198 applies a generic value through applyVMValue after
			// clearing prop198, unlike the header form, which uses applyVMArray.
			case 198:
				style.prop198 = null;
				val = ops.getValueAt(state, i + 1);
				style.applyVMValue(state, val, ctx);
				break;
			case 199: style.scaleTypeOverride = ObjectFitParser.parse(ops.getIntAt(i + 1));
				break;
			case 200: style.prop200 = ops.getBooleanAt(i + 1);
				break;
			case 201: style.prop201 = (float) ops.getDoubleAt(i + 1);
				break;
			case 202: style.repeatInfinite = ops.getBooleanAt(i + 1);
				break;
			case 203: style.prop203 = ops.getBooleanAt(i + 1);
				break;
			case 204: style.lineLimitMode = ops.getIntAt(i + 1);
				break;
			case 205: style.ellipsizeMode = ops.getIntAt(i + 1);
				break;
			case 206: style.clickUrl = ops.getStringAt(i + 1);
				break;
			case 207: style.prop207 = ops.getBooleanAt(i + 1);
				break;
			case 208: style.prop208 = ops.getBooleanAt(i + 1);
				break;
			case 209: style.inputType = ops.getIntAt(i + 1);
				break;
			case 210: style.hintTextColor = (int) ops.getLongAt(i + 1);
				break;
			case 211: style.maxLength = ops.getIntAt(i + 1);
				break;
			case 213: style.imeOption = ops.getIntAt(i + 1);
				break;
			case 214: style.text = ops.getStringAt(i + 1);
				break;
			case 215: {
				val = ops.getValueAt(state, i + 1);
				// Shadows are parsed from the operand value, with style.scalable passed to the
				// parser as it stands at this pair.
				style.shadows = ShadowParser.parseVMShadows(state, val, style.scalable);
				break;
			}
			case 216: style.boxShadowOffsetX = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 217: style.boxShadowOffsetY = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 218: style.boxShadowBlurRadius = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 219: style.boxShadowColor = (int) ops.getLongAt(i + 1);
				break;
			case 220: style.linearGradient = (float) ops.getDoubleAt(i + 1);
				break;
			case 221:
				val = ops.getValueAt(state, i + 1);
				// Gradient colors and gradient positions come from separate opcodes, 221 and 222,
				// each converted from its own VM array.
				style.linearGradientColors = ArrayConverter.valueToInts(state, val);
				break;
			case 222:
				val = ops.getValueAt(state, i + 1);
				style.linearGradientPositions = ArrayConverter.valueToFloats(state, val);
				break;
			case 223: style.zIndex = ops.getIntAt(i + 1);
				break;
			case 224: style.animationSource = ops.getStringAt(i + 1);
				break;
			case 225: style.speed = (float) ops.getDoubleAt(i + 1);
				break;
			case 226: style.prop226 = ops.getBooleanAt(i + 1);
				break;
			case 227: style.tabCount = ops.getIntAt(i + 1);
				break;
			case 230: style.disableScroll = ops.getBooleanAt(i + 1);
				break;
			case 231: style.currentTab = ops.getIntAt(i + 1);
				break;
			case 232: style.minTextSize = RpDpParser.toPixels(ops.getDoubleAt(i + 1), ctx);
				break;
			case 233: style.prop233 = ops.getBooleanAt(i + 1);
				break;
			case 234: style.imageAssetsFolder = ops.getStringAt(i + 1);
				break;
			case 235: style.placeholderColor = (int) ops.getLongAt(i + 1);
				break;
			case 239: style.cameraDistance = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 240: style.domEventCode = ops.getIntAt(i + 1);
				break;
			case 241: style.repeatMode = ops.getIntAt(i + 1);
				break;
			case 242: style.renderMode = ops.getIntAt(i + 1);
				break;
			case 243: style.scaleType = ObjectFitParser.parse(ops.getIntAt(i + 1));
				break;
			case 244: style.prop244 = ops.getBooleanAt(i + 1);
				break;
			case 249: style.prop249 = ops.getStringAt(i + 1);
				break;
			case 250: style.shadowColor = (int) ops.getLongAt(i + 1);
				break;
			case 251: style.shadowDx = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 252: style.shadowDy = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 253: style.shadowRadius = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 255: style.prop255 = MinusOneConverter.toMinusOne(ops.getIntAt(i + 1));
				break;
			case 256: style.transformOriginX = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 257: style.transformOriginY = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
				break;
			case 258: style.skewX = (float) ops.getDoubleAt(i + 1);
				break;
			case 259: style.skewY = (float) ops.getDoubleAt(i + 1);
				break;
			case 260: style.key = ops.getStringAt(i + 1);
				break;
			case 261: style.prop261 = ops.getBooleanAt(i + 1);
				break;
				case 266: style.prop266 = (float) ops.getDoubleAt(i + 1);
					break;
				case 267: style.cdnScreenSize = ops.getIntAt(i + 1);
					break;
				case 269: style.itemCount = ops.getIntAt(i + 1);
					break;
				case 271: style.accessibilityLabel = ops.getStringAt(i + 1);
					break;
				case 272: style.nested = ops.getBooleanAt(i + 1);
					break;
				case 275: style.loopCount = ops.getIntAt(i + 1);
					break;
				case 276: style.prop276 = ops.getBooleanAt(i + 1);
					break;
				case 278: style.prop278 = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
					break;
				case 280: style.diskCacheStrategy = ops.getIntAt(i + 1);
					break;
				case 281: style.gaussRadius = (float) ops.getDoubleAt(i + 1);
					break;
				case 282: style.gaussSigma = (float) ops.getDoubleAt(i + 1);
					break;
				case 283: style.prop283 = ops.getIntAt(i + 1);
					break;
				case 284: style.prop284 = (float) ops.getDoubleAt(i + 1);
					break;
				case 285: style.prop285 = ops.getBooleanAt(i + 1);
					break;
				case 286: style.cacheConfig = ops.getIntAt(i + 1);
					break;
				case 287: style.prop287 = ops.getBooleanAt(i + 1);
					break;
				case 289: style.prop289 = ops.getIntAt(i + 1);
					break;
				case 290: style.prop290 = ops.getBooleanAt(i + 1);
					break;
				case 291: style.prop291 = ops.getStringAt(i + 1);
					break;
				case 293: style.prop293 = ops.getBooleanAt(i + 1);
					break;
				case 294: style.prop294 = ops.getIntAt(i + 1);
					break;
				case 296: {
					val = ops.getValueAt(state, i + 1);
					// The operand must convert to a JSONObject or to null, because the result of
					// toJsonKeepFunction is cast straight to that type.
					style.prop296 = (JSONObject) ValueConverter.toJsonKeepFunction(state, val, 0);
					break;
				}
				case 297: {
					val = ops.getValueAt(state, i + 1);
					// overrideSize is taken as a float array converted from the operand value.
					style.overrideSize = ArrayConverter.valueToFloats(state, val);
					break;
				}
				case 299: style.prop299 = ops.getBooleanAt(i + 1);
					break;
				case 300: style.prop300 = ops.getBooleanAt(i + 1);
					break;
				case 301: style.pageEnable = ops.getBooleanAt(i + 1);
					break;
				case 302: {
					val = ops.getValueAt(state, i + 1);
					// The filter is built from a VM value of pairs, with ctx passed to the
					// converter.
					style.filter = PairArrayConverter.convertValuePairs(state, val, ctx);
					break;
				}
				case 303: style.cursorColor = (int) ops.getLongAt(i + 1);
					break;
				case 304: style.prop304 = ops.getBooleanAt(i + 1);
					break;
				case 305: style.ignoreComponentPackage = ops.getBooleanAt(i + 1);
					break;
				case 306: style.cdnQuality = ops.getIntAt(i + 1);
					break;
				case 307: style.cdnWidth = ops.getIntAt(i + 1);
					break;
				case 308: style.domEvent = ops.getStringAt(i + 1);
					break;
				case 309: style.prop309 = ops.getBooleanAt(i + 1);
					break;
				case 310: style.prop310 = ops.getBooleanAt(i + 1);
					break;
				case 311: style.prop311 = ops.getBooleanAt(i + 1);
					break;
				case 313: style.prop313 = ops.getIntAt(i + 1);
					break;
				case 314: style.textIndent = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
					break;
				case 316: style.prop316 = ops.getIntAt(i + 1);
					break;
				case 317: style.prop317 = ops.getBooleanAt(i + 1);
					break;
					case 318: {
						val = ops.getValueAt(state, i + 1);
						// The operand here must convert to a JSONArray or to null, because the
						// result is cast to that type.
						style.prop318 = (JSONArray) ValueConverter.toJsonKeepFunction(state, val, 0);
						break;
					}
				case 320: style.prop320 = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
					break;
				case 321: style.prop321 = (float) ops.getDoubleAt(i + 1);
					break;
				case 322: style.prop322 = ops.getBooleanAt(i + 1);
					break;
				case 323: style.useNewTrackFlag = ops.getIntAt(i + 1);
					break;
				case 324: style.prop324 = ops.getStringAt(i + 1);
					break;
				case 326: style.listType = ops.getIntAt(i + 1);
					break;
				case 328: style.canScrollVertically = ops.getBooleanAt(i + 1);
					break;
				case 330: style.borderStyle = ops.getIntAt(i + 1);
					break;
				case 331: style.borderDashWidth = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
					break;
				case 332: style.borderDashGap = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
					break;
				case 334: style.prop334 = ops.getStringAt(i + 1);
					break;
				case 335: style.overscroll = ops.getBooleanAt(i + 1);
					break;
				case 337: style.prop337 = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
					break;
				case 338: style.prop338 = RpDpParser.toPixelFloat(ops.getDoubleAt(i + 1), ctx);
					break;
				case 340: style.prop340 = ops.getIntAt(i + 1);
					break;
				case 341: style.prop341 = ops.getIntAt(i + 1);
					break;
				case 342: style.prop342 = ops.getIntAt(i + 1);
					break;
				case 343: style.prop343 = ops.getIntAt(i + 1);
					break;
				case 344: {
					val = ops.getValueAt(state, i + 1);
					// The operand must convert through toJava to a JSONObject or to null, because
					// of the cast.
					style.extraProps = (JSONObject) ValueConverter.toJava(state, val);
					break;
				}
				case 346: style.loadMoreColor = (int) ops.getLongAt(i + 1);
					break;
		}
			// One shared free after the switch covers every case that fetched a value, so a case
			// never needs its own cleanup. The fields keep converted objects, not val.
			if (val != null) {
				val.free(state);
			}
			// Every opcode read here is recorded, including ones with no case, so setProps lists
			// what the ops named rather than what actually changed.
			style.setProps.add(opcode);
			// Stepping by two keeps opcodes and operands aligned: an unknown opcode still skips
			// its operand, so the next opcode is read from the right slot.
			i += 2;
		}
	}
}
