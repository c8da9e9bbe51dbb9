package com.valdanor.pinduoduo.lego.v8.style;

/**
 * Copies style properties from one StyleState into another. Each numbered key in setProps selects
 * one field, or one linked pair of fields, so a key must mean the same field here as wherever
 * setProps is filled.
 */
public class StyleCopier {
    /**
     * Only the fields whose keys are flagged on src are overwritten, and every other field on dst
     * keeps its value. For example, if src has keys 1 and 2 set, only fontSize and color change on
     * dst. Fields are assigned by reference, so any object value ends up shared by both states.
     * dst must not be null, because it is written to without a check.
     */
    static void copyStyle(StyleState dst, StyleState src) {
        // With a null src nothing happens: dst keeps its owner, its fields, its setProps and its
        // nodeMap.
        if (src == null) return;
        // The owner is always taken from src, even when src has no flagged properties and no field
        // gets copied.
        dst.owner = src.owner;
        // only the properties that are set on src are copied
        int[] props = src.setProps.toArray();
        // Each key writes its own field(s), so the order of keys in the array does not change the
        // result. A key with no matching case copies no field, but it still becomes flagged on dst
        // through the addAll after the loop.
        for (int key : props) {
            switch (key) {
                // The cached value and its source are copied together so dst never pairs a cache
                // from src with a source it already held.
                case 0:
                    dst.jsonCache = src.jsonCache;
                    dst.jsonSource = src.jsonSource;
                    break;

                case 1:
                    dst.fontSize = src.fontSize;
                    break;

                case 2:
                    dst.color = src.color;
                    break;

                case 3:
                    dst.length = src.length;
                    break;

                case 4:
                    dst.fontFamily = src.fontFamily;
                    break;

                case 5:
                    dst.height = src.height;
                    break;

                case 6:
                    dst.maxHeight = src.maxHeight;
                    break;

                case 7:
                    dst.minHeight = src.minHeight;
                    break;

                case 8:
                    dst.maxWidth = src.maxWidth;
                    break;

                case 9:
                    dst.minWidth = src.minWidth;
                    break;

                case 10:
                    dst.width = src.width;
                    break;

                case 11:
                    dst.backgroundColor = src.backgroundColor;
                    break;

                case 12:
                    dst.backgroundImage = src.backgroundImage;
                    break;

                case 13:
                    dst.backgroundRepeat = src.backgroundRepeat;
                    break;

                case 14:
                    dst.backgroundPosition = src.backgroundPosition;
                    break;

                case 15:
                    dst.backgroundSize = src.backgroundSize;
                    break;

                case 16:
                    dst.textAlign = src.textAlign;
                    break;

                case 17:
                    dst.lineHeight = src.lineHeight;
                    break;

                case 18:
                    dst.fontWeight = src.fontWeight;
                    break;

                case 19:
                    dst.fontStyle = src.fontStyle;
                    break;

                case 20:
                    dst.textShadowRadius = src.textShadowRadius;
                    break;

                case 21:
                    dst.textShadowColor = src.textShadowColor;
                    break;

                case 22:
                    dst.whiteSpace = src.whiteSpace;
                    break;

                case 23:
                    dst.verticalAlign = src.verticalAlign;
                    break;

                case 24:
                    dst.textCase = src.textCase;
                    break;

                case 25:
                    // The shorthand and the per-side margins are separate keys copied on their
                    // own. No precedence between them is settled here, and dst can end up with
                    // both flagged.
                    dst.margin = src.margin;
                    break;

                case 26:
                    dst.marginTop = src.marginTop;
                    break;

                case 27:
                    dst.marginLeft = src.marginLeft;
                    break;

                case 28:
                    dst.marginRight = src.marginRight;
                    break;

                case 29:
                    dst.marginBottom = src.marginBottom;
                    break;

                case 30:
                    // The padding shorthand and the per-side paddings are independent keys, as
                    // with margin.
                    dst.padding = src.padding;
                    break;

                case 31:
                    dst.paddingTop = src.paddingTop;
                    break;

                case 32:
                    dst.paddingLeft = src.paddingLeft;
                    break;

                case 33:
                    dst.paddingRight = src.paddingRight;
                    break;

                case 34:
                    dst.paddingBottom = src.paddingBottom;
                    break;

                case 35:
                    dst.top = src.top;
                    break;

                case 36:
                    dst.bottom = src.bottom;
                    break;

                case 37:
                    dst.left = src.left;
                    break;

                case 38:
                    dst.right = src.right;
                    break;

                case 39:
                    dst.position = src.position;
                    break;

                case 40:
                    dst.boxSizing = src.boxSizing;
                    break;

                case 41:
                    dst.display = src.display;
                    break;

                case 42:
                    dst.textOverflow = src.textOverflow;
                    break;

                case 43:
                    dst.customProcessBackground = src.customProcessBackground;
                    break;

                case 44:
                    dst.customProcessPadding = src.customProcessPadding;
                    break;

                case 45:
                    dst.customProcessBackgroundSize = src.customProcessBackgroundSize;
                    break;

                case 46:
                    dst.customProcessBackgroundPosition = src.customProcessBackgroundPosition;
                    break;

                case 47:
                    dst.customProcessLineHeight = src.customProcessLineHeight;
                    break;

                case 48:
                    dst.customProcessPx = src.customProcessPx;
                    break;

                case 49:
                    dst.customProcessImageColor = src.customProcessImageColor;
                    break;

                case 50:
                    dst.imageColorSrc = src.imageColorSrc;
                    break;

                case 51:
                    dst.enableAlpha = src.enableAlpha;
                    break;

                case 52:
                    dst.borderTopLeftRadius = src.borderTopLeftRadius;
                    break;

                case 53:
                    dst.borderTopRightRadius = src.borderTopRightRadius;
                    break;

                case 54:
                    dst.borderBottomLeftRadius = src.borderBottomLeftRadius;
                    break;

                case 55:
                    dst.borderBottomRightRadius = src.borderBottomRightRadius;
                    break;

                case 56:
                    dst.backgroundAlpha = src.backgroundAlpha;
                    break;

                case 57:
                    dst.flexWrap = src.flexWrap;
                    break;

                case 58:
                    dst.flexDirection = src.flexDirection;
                    break;

                case 59:
                    dst.flexGrow = src.flexGrow;
                    break;

                case 60:
                    dst.flexShrink = src.flexShrink;
                    break;

                case 61:
                    dst.flexBasis = src.flexBasis;
                    break;

                case 62:
                    dst.flex = src.flex;
                    break;

                case 63:
                    dst.alignItems = src.alignItems;
                    break;

                case 64:
                    dst.alignContent = src.alignContent;
                    break;

                case 65:
                    dst.justifyContent = src.justifyContent;
                    break;

                case 66:
                    dst.alignSelf = src.alignSelf;
                    break;

                case 67:
                    dst.customStyles = src.customStyles;
                    break;

                case 68:
                    dst.borderColor = src.borderColor;
                    break;

                case 69:
                    dst.borderTopColor = src.borderTopColor;
                    break;

                case 70:
                    dst.borderBottomColor = src.borderBottomColor;
                    break;

                case 71:
                    dst.borderLeftColor = src.borderLeftColor;
                    break;

                case 72:
                    dst.borderRightColor = src.borderRightColor;
                    break;

                case 73:
                    // The border width shorthand and the per-side widths are independent keys, so
                    // copying one does not clear or override the others.
                    dst.borderWidth = src.borderWidth;
                    break;

                case 74:
                    dst.borderTopWidth = src.borderTopWidth;
                    break;

                case 75:
                    dst.borderBottomWidth = src.borderBottomWidth;
                    break;

                case 76:
                    dst.borderLeftWidth = src.borderLeftWidth;
                    break;

                case 77:
                    dst.borderRightWidth = src.borderRightWidth;
                    break;

                case 78:
                    // borderRadius is kept apart from the per-corner radii (keys 52 to 55) and
                    // from the top and bottom radii (keys 140 and 141). Each is copied only when
                    // its own key is set.
                    dst.borderRadius = src.borderRadius;
                    break;

                case 79:
                    dst.gradient = src.gradient;
                    break;

                case 80:
                    dst.letterSpacing = src.letterSpacing;
                    break;

                case 81:
                    dst.verticalTextAlign = src.verticalTextAlign;
                    break;

                case 82:
                    dst.textStroker = src.textStroker;
                    break;

                case 83:
                    dst.fontFamilyId = src.fontFamilyId;
                    break;

                case 84:
                    // merged into an existing map instead of being replaced
                    if (null == dst.customValueMap) dst.customValueMap = src.customValueMap;
                    else dst.customValueMap.copyFrom(src.customValueMap);
                    break;

                case 85:
                    dst.background = src.background;
                    break;

                case 86:
                    dst.customRecycleView = src.customRecycleView;
                    break;

                case 87:
                    dst.overflow = src.overflow;
                    break;

                case 88:
                    dst.animation = src.animation;
                    break;

                case 89:
                    dst.animationName = src.animationName;
                    break;

                case 90:
                    dst.animationDuration = src.animationDuration;
                    break;

                case 91:
                    dst.animationPlayState = src.animationPlayState;
                    break;

                case 92:
                    dst.animationIterationCount = src.animationIterationCount;
                    break;

                case 93:
                    dst.animationDelay = src.animationDelay;
                    break;

                case 94:
                    dst.animationDirection = src.animationDirection;
                    break;

                case 95:
                    dst.animationFillMode = src.animationFillMode;
                    break;

                case 96:
                    dst.animationTimingFunction = src.animationTimingFunction;
                    break;

                case 97:
                    dst.transformScale = src.transformScale;
                    break;

                case 98:
                    dst.transformRotate = src.transformRotate;
                    break;

                case 99:
                    dst.transformRotateX = src.transformRotateX;
                    break;

                case 100:
                    dst.transformRotateY = src.transformRotateY;
                    break;

                case 101:
                    dst.transformRotateZ = src.transformRotateZ;
                    break;

                case 102:
                    dst.transformTranslate = src.transformTranslate;
                    break;

                case 103:
                    dst.transformTranslateX = src.transformTranslateX;
                    break;

                case 104:
                    dst.transformTranslateY = src.transformTranslateY;
                    break;

                case 105:
                    // The combined transform and the separate scale, rotate and translate parts
                    // are different keys. Copying one leaves the others on dst as they were.
                    dst.transform = src.transform;
                    break;

                case 106:
                    dst.transformScaleX = src.transformScaleX;
                    break;

                case 107:
                    dst.transformScaleY = src.transformScaleY;
                    break;

                case 108:
                    dst.region = src.region;
                    break;

                case 109:
                    dst.stringStyle = src.stringStyle;
                    break;

                case 110:
                    dst.textIndent = src.textIndent;
                    break;

                case 111:
                    dst.visibility = src.visibility;
                    break;

                case 112:
                    dst.textShadowOffsetX = src.textShadowOffsetX;
                    break;

                case 113:
                    dst.textShadowOffsetY = src.textShadowOffsetY;
                    break;

                case 114:
                    dst.textAlignLast = src.textAlignLast;
                    break;

                case 115:
                    dst.ellipsis = src.ellipsis;
                    break;

                case 116:
                    dst.lineHeightNum = src.lineHeightNum;
                    break;

                case 117:
                    dst.textAlignNum = src.textAlignNum;
                    break;

                case 118:
                    dst.pointerEvents = src.pointerEvents;
                    break;

                case 119:
                    dst.textDecoration = src.textDecoration;
                    break;

                case 120:
                    dst.textLine = src.textLine;
                    break;

                case 121:
                    dst.writingMode = src.writingMode;
                    break;

                case 122:
                    dst.aspectRatio = src.aspectRatio;
                    break;

                case 123:
                    dst.quirky = src.quirky;
                    break;

                case 124:
                    dst.gridColumns = src.gridColumns;
                    break;

                case 125:
                    dst.gridRows = src.gridRows;
                    break;

                case 126:
                    dst.gridAlign = src.gridAlign;
                    break;

                case 127:
                    dst.gridJustify = src.gridJustify;
                    break;

                case 128:
                    dst.numberOfLines = src.numberOfLines;
                    break;

                case 129:
                    dst.rowGap = src.rowGap;
                    break;

                case 130:
                    dst.columnGap = src.columnGap;
                    break;

                case 131:
                    dst.columnStart = src.columnStart;
                    break;

                case 132:
                    dst.columnEnd = src.columnEnd;
                    break;

                case 133:
                    dst.rowStart = src.rowStart;
                    break;

                case 134:
                    dst.rowEnd = src.rowEnd;
                    break;

                case 135:
                    dst.drawTime = src.drawTime;
                    break;

                case 136:
                    dst.drawPredicate = src.drawPredicate;
                    break;

                case 137:
                    dst.rtlPlacement = src.rtlPlacement;
                    break;

                case 138:
                    dst.textSizeAdapt = src.textSizeAdapt;
                    break;

                case 139:
                    dst.rowItemHorizontalScroll = src.rowItemHorizontalScroll;
                    break;

                case 140:
                    dst.topRadius = src.topRadius;
                    break;

                case 141:
                    dst.bottomRadius = src.bottomRadius;
                    break;

                case 142:
                    dst.rowItemScrollPacing = src.rowItemScrollPacing;
                    break;

                case 143:
                    dst.offset = src.offset;
                    break;

                case 144:
                    dst.animatedAlphaImgClass = src.animatedAlphaImgClass;
                    break;

                case 145:
                    dst.bitmapPixelScale = src.bitmapPixelScale;
                    break;

                case 146:
                    dst.borderPattern = src.borderPattern;
                    break;

                case 147:
                    dst.drawImage = src.drawImage;
                    break;

                case 148:
                    dst.drawGradient = src.drawGradient;
                    break;

                case 149:
                    dst.drawBorder = src.drawBorder;
                    break;

                case 150:
                    dst.drawShadow = src.drawShadow;
                    break;

                case 151:
                    dst.drawText = src.drawText;
                    break;

                case 152:
                    dst.clipPath = src.clipPath;
                    break;

                case 153:
                    dst.imageProps = src.imageProps;
                    break;

                case 154:
                    dst.boxShadow = src.boxShadow;
                    break;

                case 155:
                    dst.textMustSingleLine = src.textMustSingleLine;
                    break;

                case 156:
                    dst.textReadClientDefStyle = src.textReadClientDefStyle;
                    break;

                case 157:
                    dst.textColorSpan = src.textColorSpan;
                    break;

                case 158:
                    dst.verticalTextPositionExtraOffset = src.verticalTextPositionExtraOffset;
                    break;

                case 159:
                    dst.textStrokeSpan = src.textStrokeSpan;
                    break;

                case 160:
                    dst.textUnderlineSpan = src.textUnderlineSpan;
                    break;

                case 161:
                    dst.textStrikethroughSpan = src.textStrikethroughSpan;
                    break;

                case 162:
                    dst.textBackgroundSpan = src.textBackgroundSpan;
                    break;

                case 163:
                    dst.truncatedDrawLastTextSpan = src.truncatedDrawLastTextSpan;
                    break;

                case 164:
                    dst.italicText = src.italicText;
                    break;

                case 165:
                    dst.boldText = src.boldText;
                    break;

                case 166:
                    dst.textBackgroundColor = src.textBackgroundColor;
                    break;

                case 167:
                    dst.textStrokeColor = src.textStrokeColor;
                    break;

                case 168:
                    dst.textStrokeWidth = src.textStrokeWidth;
                    break;

                case 169:
                    dst.textUnderline = src.textUnderline;
                    break;

                case 170:
                    dst.textStrikethrough = src.textStrikethrough;
                    break;

                case 171:
                    dst.textOverline = src.textOverline;
                    break;

                case 172:
                    dst.textJustify = src.textJustify;
                    break;

                case 173:
                    dst.showComponentContainer = src.showComponentContainer;
                    break;

                case 174:
                    dst.refreshingState = src.refreshingState;
                    break;

                case 175:
                    dst.currentScale = src.currentScale;
                    break;

                case 176:
                    dst.alias = src.alias;
                    break;

                case 177:
                    dst.minZoomScale = src.minZoomScale;
                    break;

                case 178:
                    dst.maxZoomScale = src.maxZoomScale;
                    break;

                case 179:
                    dst.contentSize = src.contentSize;
                    break;

                case 180:
                    dst.focusable = src.focusable;
                    break;

                case 181:
                    dst.animationPropFlash = src.animationPropFlash;
                    break;

                case 182:
                    dst.animationPropPledge = src.animationPropPledge;
                    break;

                case 183:
                    dst.animationPropWakeUp = src.animationPropWakeUp;
                    break;

                case 184:
                    dst.animationPropRotate = src.animationPropRotate;
                    break;

                case 185:
                    dst.animationPropScale = src.animationPropScale;
                    break;

                case 186:
                    dst.triggerAnimation = src.triggerAnimation;
                    break;

                case 187:
                    dst.runAnimation = src.runAnimation;
                    break;

                case 188:
                    dst.stopAnimation = src.stopAnimation;
                    break;

                case 189:
                    dst.pauseAnimation = src.pauseAnimation;
                    break;

                case 190:
                    dst.resumeAnimation = src.resumeAnimation;
                    break;

                case 191:
                    dst.hasAdaptContent = src.hasAdaptContent;
                    break;

                case 192:
                    dst.monitorLayoutChange = src.monitorLayoutChange;
                    break;

                case 193:
                    dst.zIndex = src.zIndex;
                    break;

                case 194:
                    dst.focusState = src.focusState;
                    break;

                case 195:
                    dst.textMeasuredParams = src.textMeasuredParams;
                    break;

                case 196:
                    dst.imageObjectFit = src.imageObjectFit;
                    break;

                case 197:
                    dst.decorCache = src.decorCache;
                    break;

                case 198:
                    dst.skeletonState = src.skeletonState;
                    break;

                case 199:
                    dst.skeletonEnable = src.skeletonEnable;
                    break;

                case 200:
                    dst.gridColumnSize = src.gridColumnSize;
                    break;

                case 201:
                    dst.gridColumnGap = src.gridColumnGap;
                    break;

                case 202:
                    dst.gridRowGap = src.gridRowGap;
                    break;

                case 203:
                    dst.gridAutoRows = src.gridAutoRows;
                    break;

                case 204:
                    dst.dragSensitivity = src.dragSensitivity;
                    break;

                case 205:
                    dst.containIntrinsicSize = src.containIntrinsicSize;
                    break;

                case 206:
                    dst.overflowX = src.overflowX;
                    break;

                case 207:
                    dst.overflowY = src.overflowY;
                    break;

                case 208:
                    dst.maxFreeSize = src.maxFreeSize;
                    break;

                case 209:
                    dst.minFreeSize = src.minFreeSize;
                    break;

                case 210:
                    dst.measureStyleInfo = src.measureStyleInfo;
                    break;

                case 211:
                    dst.mediaWidth = src.mediaWidth;
                    break;

                case 212:
                    dst.snapTypeX = src.snapTypeX;
                    break;

                case 213:
                    dst.subviewAlpha = src.subviewAlpha;
                    break;

                case 214:
                    dst.contentInsetTop = src.contentInsetTop;
                    break;

                case 215:
                    dst.contentInsetRight = src.contentInsetRight;
                    break;

                case 216:
                    dst.contentInsetLeft = src.contentInsetLeft;
                    break;

                case 217:
                    dst.contentInsetBottom = src.contentInsetBottom;
                    break;

                case 218:
                    dst.eventThrough = src.eventThrough;
                    break;

                case 219:
                    dst.imageRender = src.imageRender;
                    break;

                case 220:
                    dst.aspectFit = src.aspectFit;
                    break;

                case 221:
                    dst.reverseAxis = src.reverseAxis;
                    break;

                case 222:
                    dst.animationDurationNum = src.animationDurationNum;
                    break;

                case 223:
                    dst.animationDelayNum = src.animationDelayNum;
                    break;

                case 224:
                    dst.eventControl = src.eventControl;
                    break;

                case 225:
                    dst.filters = src.filters;
                    break;

                case 226:
                    dst.gridAutoColumn = src.gridAutoColumn;
                    break;

                case 227:
                    dst.gridAutoFlow = src.gridAutoFlow;
                    break;

                case 228:
                    dst.gridTemplateColumn = src.gridTemplateColumn;
                    break;

                case 229:
                    dst.gridTemplateRow = src.gridTemplateRow;
                    break;

                case 230:
                    dst.gridTemplateArea = src.gridTemplateArea;
                    break;

                case 231:
                    dst.nativeCacheBitmapOnLayer = src.nativeCacheBitmapOnLayer;
                    break;

                case 232:
                    dst.outlineStyle = src.outlineStyle;
                    break;

                case 233:
                    dst.outlineWidth = src.outlineWidth;
                    break;

                case 234:
                    dst.outlineColor = src.outlineColor;
                    break;

                case 235:
                    dst.blendMode = src.blendMode;
                    break;

                case 236:
                    dst.enableKerning = src.enableKerning;
                    break;

                case 237:
                    dst.removeDomAndWglOnDisappeared = src.removeDomAndWglOnDisappeared;
                    break;

                case 238:
                    dst.fontFeatureSettings = src.fontFeatureSettings;
                    break;

                case 239:
                    dst.isListView = src.isListView;
                    break;

                case 240:
                    dst.textIndentPerLine = src.textIndentPerLine;
                    break;

                case 241:
                    dst.textIndentStart = src.textIndentStart;
                    break;

                case 242:
                    dst.screenOrientation = src.screenOrientation;
                    break;

                case 243:
                    dst.useFellowAnchor = src.useFellowAnchor;
                    break;

                case 244:
                    dst.gridJustifyItem = src.gridJustifyItem;
                    break;

                case 245:
                    dst.gridAlignItem = src.gridAlignItem;
                    break;

                case 246:
                    dst.preloadPercentage = src.preloadPercentage;
                    break;

                case 247:
                    dst.scrollInertia = src.scrollInertia;
                    break;

                case 248:
                    dst.logicalAxis = src.logicalAxis;
                    break;

                case 249:
                    dst.logicalInnerBoxShadow = src.logicalInnerBoxShadow;
                    break;

                case 250:
                    dst.enterAnimExp = src.enterAnimExp;
                    break;

                case 251:
                    dst.enterAnim = src.enterAnim;
                    break;

                case 252:
                    dst.exitAnimExp = src.exitAnimExp;
                    break;

                case 253:
                    dst.exitAnim = src.exitAnim;
                    break;

                case 254:
                    dst.sdcFadeOnScale = src.sdcFadeOnScale;
                    break;

                case 255:
                    dst.sdcAppearedFactor = src.sdcAppearedFactor;
                    break;

                case 256:
                    dst.sdcScaleOnPress = src.sdcScaleOnPress;
                    break;

                case 257:
                    dst.sdcPressedScale = src.sdcPressedScale;
                    break;

                case 258:
                    dst.sdcElevation = src.sdcElevation;
                    break;

                case 259:
                    dst.sdcShadowColors = src.sdcShadowColors;
                    break;

                case 260:
                    dst.sdcRingWidth = src.sdcRingWidth;
                    break;

                case 261:
                    dst.sdcRingColor = src.sdcRingColor;
                    break;

                case 262:
                    dst.sdcBackgroundBrush = src.sdcBackgroundBrush;
                    break;

                case 263:
                    dst.sdcBorderColors = src.sdcBorderColors;
                    break;

                case 264:
                    dst.sdcBorderWidth = src.sdcBorderWidth;
                    break;

                case 265:
                    dst.sdcBorderShadowWidth = src.sdcBorderShadowWidth;
                    break;

                case 266:
                    dst.sdcBottomTickInterval = src.sdcBottomTickInterval;
                    break;

                case 267:
                    dst.sdcBottomTickAlternateInterval = src.sdcBottomTickAlternateInterval;
                    break;

                case 268:
                    dst.sdcBottomTickMin = src.sdcBottomTickMin;
                    break;

                case 269:
                    dst.sdcCapsuleBorderHighlightColor = src.sdcCapsuleBorderHighlightColor;
                    break;

                case 270:
                    dst.sdcCapsuleBorderHighlightWidth = src.sdcCapsuleBorderHighlightWidth;
                    break;

                case 271:
                    dst.sdcCapsuleBorderHighlightRadius = src.sdcCapsuleBorderHighlightRadius;
                    break;

                case 272:
                    dst.sdcCapsuleBgLightColor = src.sdcCapsuleBgLightColor;
                    break;

                case 273:
                    dst.sdcCapsuleBgDarkColor = src.sdcCapsuleBgDarkColor;
                    break;

                case 274:
                    dst.sdcCapsuleBgGradientEnable = src.sdcCapsuleBgGradientEnable;
                    break;

                case 275:
                    dst.sdcCapsuleBgShadowEnable = src.sdcCapsuleBgShadowEnable;
                    break;

                case 276:
                    dst.sdcCapsuleBgBitmapCacheEnable = src.sdcCapsuleBgBitmapCacheEnable;
                    break;

                case 277:
                    dst.sdcCapsuleBgPressOnLightEnable = src.sdcCapsuleBgPressOnLightEnable;
                    break;

                case 278:
                    dst.sdcCapsuleBgPressDownOnDarkenEnable = src.sdcCapsuleBgPressDownOnDarkenEnable;
                    break;

                case 280:
                    dst.sdcCapsuleDisableTranslucentOnEnableFalse = src.sdcCapsuleDisableTranslucentOnEnableFalse;
                    break;

                case 281:
                    dst.sdcCapsuleHasHorizontalPadding = src.sdcCapsuleHasHorizontalPadding;
                    break;

                case 282:
                    dst.sdcCapsuleFadeOnScale = src.sdcCapsuleFadeOnScale;
                    break;

                case 283:
                    dst.sdcNavbarTagsEnabled = src.sdcNavbarTagsEnabled;
                    break;

                case 284:
                    dst.sdcNavbarMainTagColor = src.sdcNavbarMainTagColor;
                    break;

                case 285:
                    dst.sdcNavbarHeight = src.sdcNavbarHeight;
                    break;

                case 286:
                    dst.sdcTopTickInterval = src.sdcTopTickInterval;
                    break;

                case 287:
                    dst.sdcTopTickAlternateInterval = src.sdcTopTickAlternateInterval;
                    break;

                case 288:
                    dst.sdcTopTickMin = src.sdcTopTickMin;
                    break;

                case 289:
                    dst.sdcTopTickAlternateSize = src.sdcTopTickAlternateSize;
                    break;

                case 290:
                    dst.sdcTopTickTopPadding = src.sdcTopTickTopPadding;
                    break;

                case 291:
                    dst.sdcTopTickBottomPadding = src.sdcTopTickBottomPadding;
                    break;

                case 292:
                    dst.sdcTopTickAlign = src.sdcTopTickAlign;
                    break;

                case 293:
                    dst.sdcTopTickInsets = src.sdcTopTickInsets;
                    break;

                case 294:
                    dst.sdcBottomTickSize = src.sdcBottomTickSize;
                    break;

                case 295:
                    dst.sdcBottomTickAlternateSize = src.sdcBottomTickAlternateSize;
                    break;

                case 296:
                    dst.sdcBottomTickAlign = src.sdcBottomTickAlign;
                    break;

                case 297:
                    dst.sdcBottomTickTopPadding = src.sdcBottomTickTopPadding;
                    break;

                case 298:
                    dst.sdcBottomTickInsets = src.sdcBottomTickInsets;
                    break;

                case 299:
                    dst.sdcBarHeight = src.sdcBarHeight;
                    break;

                case 300:
                    dst.sdcBarWidth = src.sdcBarWidth;
                    break;

                case 301:
                    dst.sdcBorderRadius = src.sdcBorderRadius;
                    break;

                case 302:
                    dst.sdcIsBottomTicksSimple = src.sdcIsBottomTicksSimple;
                    break;

                case 303:
                    dst.sdcThumbSize = src.sdcThumbSize;
                    break;

                case 304:
                    dst.sdcThumbCenterToTick = src.sdcThumbCenterToTick;
                    break;

                case 305:
                    dst.sdcEnabledProgress = src.sdcEnabledProgress;
                    break;

                case 306:
                    dst.sdcEnabledProgressColor = src.sdcEnabledProgressColor;
                    break;

                case 307:
                    dst.sdcDisabledProgress = src.sdcDisabledProgress;
                    break;

                case 308:
                    dst.sdcDisabledProgressColor = src.sdcDisabledProgressColor;
                    break;

                case 309:
                    dst.sdcBlendColor = src.sdcBlendColor;
                    break;

                case 310:
                    dst.sdcBlendAlpha = src.sdcBlendAlpha;
                    break;

                case 311:
                    dst.sdcMetaInfo = src.sdcMetaInfo;
                    break;

                case 312:
                    dst.sdcIsBottomTicksAtCenter = src.sdcIsBottomTicksAtCenter;
                    break;

                case 313:
                    dst.sdcRadius = src.sdcRadius;
                    break;

                case 314:
                    dst.sdcCircleRadius = src.sdcCircleRadius;
                    break;

                case 315:
                    dst.sdcColor = src.sdcColor;
                    break;

                case 316:
                    dst.sdcSliderStep = src.sdcSliderStep;
                    break;

                case 317:
                    dst.sdcRoundStep = src.sdcRoundStep;
                    break;

                case 318:
                    dst.onTick = src.onTick;
                    break;

                case 319:
                    dst.sdcIsThumbDragEnable = src.sdcIsThumbDragEnable;
                    break;

                case 320:
                    dst.sdcIsReverse = src.sdcIsReverse;
                    break;

                case 321:
                    dst.sdcFilled = src.sdcFilled;
                    break;

                case 322:
                    dst.sdcIsShowThumb = src.sdcIsShowThumb;
                    break;

                case 323:
                    dst.sdcIsShowInsideTicks = src.sdcIsShowInsideTicks;
                    break;

                case 324:
                    dst.sdcInsideTickSize = src.sdcInsideTickSize;
                    break;

                case 325:
                    dst.sdcInsideTickMin = src.sdcInsideTickMin;
                    break;

                case 326:
                    dst.sdcInsideTickInterval = src.sdcInsideTickInterval;
                    break;

                case 327:
                    dst.sdcIsRtl = src.sdcIsRtl;
                    break;

                case 328:
                    dst.sdcPrintable = src.sdcPrintable;
                    break;

                case 329:
                    dst.sdcThumbShadowRadius = src.sdcThumbShadowRadius;
                    break;

                case 330:
                    dst.sdcUseSolidColor = src.sdcUseSolidColor;
                    break;

                case 331:
                    dst.sdcBorderShadowColor = src.sdcBorderShadowColor;
                    break;

                case 332:
                    dst.sdcKeyStates = src.sdcKeyStates;
                    break;

                case 333:
                    dst.sdcValueStates = src.sdcValueStates;
                    break;

                case 334:
                    dst.sdcImageStates = src.sdcImageStates;
                    break;

                case 335:
                    dst.sdcBackgroundColorStates = src.sdcBackgroundColorStates;
                    break;

                case 336:
                    dst.sdcForegroundColorStates = src.sdcForegroundColorStates;
                    break;

                case 337:
                    dst.sdcDetailColorStates = src.sdcDetailColorStates;
                    break;

                case 338:
                    dst.sdcBubbleContentStates = src.sdcBubbleContentStates;
                    break;

                case 339:
                    dst.sdcBackgroundPaintStyleStates = src.sdcBackgroundPaintStyleStates;
                    break;

                case 340:
                    dst.sdcBackgroundBrushStates = src.sdcBackgroundBrushStates;
                    break;

                case 341:
                    dst.sdcBackgroundAlphaStates = src.sdcBackgroundAlphaStates;
                    break;

                case 342:
                    dst.sdcForegroundAlphaStates = src.sdcForegroundAlphaStates;
                    break;

                case 343:
                    dst.sdcAlphaStates = src.sdcAlphaStates;
                    break;

                case 344:
                    dst.sdcEnabledStates = src.sdcEnabledStates;
                    break;

                case 345:
                    dst.sdcBorderColorStates = src.sdcBorderColorStates;
                    break;

                case 346:
                    dst.sdcThumbVisible = src.sdcThumbVisible;
                    break;

            }
        }

        // The flags are merged after the fields, so dst reports the union of its own keys and
        // src's. Keys set only on dst stay flagged together with their unchanged values.
        dst.setProps.addAll(src.setProps);
        // The node map is merged only when both sides have one. A null map on dst is not replaced
        // with src's, and a null map on src leaves dst's map as it is.
        if (null != dst.nodeMap && null != src.nodeMap) {
            // For a key present in both maps, the entry from src replaces the one on dst.
            dst.nodeMap.putAll(src.nodeMap);
        }
    }
}
