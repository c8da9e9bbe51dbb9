/*
 * Holds every style property of one node as a public field, while setProps records which numeric
 * property ids were explicitly written. Values arrive by three routes: applyNode hands a parse
 * tree to PropertyApplier, applyScriptValue hands a script value to OpDecoder, and applyVMValue
 * and applyVMArray hand a VM array to PropertyApplier2. getValue and setFloatProp resolve ids to
 * fields through DataFieldReader and StyleValueWriter. scale and toString build on those two calls
 * and visit only ids present in setProps. INHERITED_KEYS and SCALABLE_KEYS are fixed id groups
 * filled when the class loads.
 */
package com.valdanor.pinduoduo.lego.v8.style;

import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaWrap;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.utils.StyleTextEntityV8;
import com.valdanor.pinduoduo.lego.v8.view.ShadowItem;
import com.valdanor.pinduoduo.m2.value.JsValue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import xmg.mobilebase.lego.c_m2.VMArray;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class StyleState {
    /**
     * isInheritedKey tests ids against this set, which the static block fills.
     */
    static final Set<Integer> INHERITED_KEYS = new HashSet();
    /**
     * scale multiplies only ids that are both recorded in setProps and listed here. Each such id
     * must read back through getValue as a Number, because scale casts the value.
     */
    static final Set<Integer> SCALABLE_KEYS;
    /**
     * No id is noted for the fields from here to skew. getValue and setFloatProp map ids to fields
     * inside DataFieldReader and StyleValueWriter.
     */
    public float aspectRatio;
    public float minWidth;
    public float flexBasis;
    public YogaPositionType positionType;
    public float sideScale;
    public float strokeWidth;
    public float pivotY;
    public float flexGrow;
    public float[] borderWidths;
    public YogaAlign alignContent;
    public YogaFlexDirection flexDirection;
    public YogaAlign alignItems;
    public YogaJustify justifyContent;
    public Parser.Node shadowExpr;
    public Parser.Node disabledExpr;
    public Parser.Node transformOriginExpr;
    public String text;
    public float sideMargin;
    public int baselineOffset;
    public int flexLines;
    public String backgroundImage;
    public String fontFamily;
    public ImageView.ScaleType scaleType;
    public String sourceName;
    public Parser.Node colorExpr;
    public Parser.Node borderExpr;
    public List<Node> childNodes;
    public float paddingBottom;
    public float paddingRight;
    public float pivotX;
    public float weight;
    public float paddingLeft;
    public float paddingTop;
    public float marginRight;
    public float marginBottom;
    public float marginLeft;
    public float marginTop;
    public float hueRotate;
    public int flexLinesMax;
    public float grayscale;
    public int lineSpacingExtra;
    public WordBreak wordBreak;
    public int indent;
    public boolean snapToPixel;
    public int ellipsisLines;
    public Parser.Node textStyleExpr;
    public Parser.Node spanExpr;
    public Parser.Node scrollPositionExpr;
    public Parser.Node scrollExpr;
    public Orientation orientation;
    public boolean jsEnabled;
    public int strokeDashOffset;
    public YogaOverflow overflow;
    public FontStyle fontStyle;
    public YogaWrap flexWrap;
    public YogaAlign alignSelf;
    public TextUtils.TruncateAt ellipsize;
    public int strokeDash;
    public int wrapHeight;
    public int wrapWidth;
    public int order;
    public int gutter;
    public int sheetAlt;
    public int selectedIndex;
    public int sheetFrameIndex;
    public Parser.Node dropExpr;
    public boolean preload;
    public String hint;
    public List<Node> children;
    public String timingFunction;
    public String backgroundSize;
    public int zOrder;
    public int itemSpacing;
    public int ellipsisSpacing;
    public String scrollKey;
    public float height;
    public float width;
    public float maxWidth;
    public List<StyleTextEntityV8> textEntities;
    public int spanIndex;
    public String animationName;
    public String transitionName;
    public String boxShadow;
    public int tabIndex;
    public float scaleX;
    public float scaleY;
    public int sizeMode;
    public int rotationDeg;
    public Parser.Node transformExpr;
    public int spacing;
    public float translateX;
    public int sideOffset;
    public float translateY;
    public int iterationCount;
    public int transition;
    public boolean visible;
    public Parser.Node extraExpr;
    public String fontName;
    public int cacheIndex;
    public int inputType;
    public Parser.Node scrollPositionalExpr;
    public float minHeight;
    public float skewY;
    public Parser.Node sheetExpr;
    public float skewX;
    public float right;
    public boolean nestedScroll;
    public Double decimalValue;
    public String textShadow;
    public String blendMode;
    public Parser.Node safeAreaExpr;
    public boolean hidden;
    public int tint;
    public int pressedAlpha;
    public int lineCount;
    public int dragThreshold;
    public float opacity;
    public String alignName;
    public boolean preserveAspectRatio;
    public boolean singleLine;
    public int filterMode;
    public float maxHeight;
    public Parser.Node blurExpr;
    public String overflowName;
    public boolean checked;
    public Parser.Node textExpr;
    public int prefix;
    public String keyName;
    public Parser.Node rotationExpr;
    public boolean stickyHeader;
    public int spanCount;
    public int frameRate;
    public int lineSpacing;
    public int pivotYInt;
    public String placeholder;
    public float bottom;
    public float top;
    public float left;
    public float spacingX;
    public float sepia;
    public float spacingY;
    public float gapY;
    public float invert;
    public int stepSize;
    public int layout;
    public int dropZone;
    public Easing easing;
    public int transitionTiming;
    public Object cacheKey;
    public Parser.Node lineHeightExpr;
    public Object extraValue;
    public ImageView.ScaleType scaleTypeOverride;
    public boolean mirror;
    public float flexLinesOffset;
    public boolean clipped;
    public boolean italic;
    public int strokePattern;
    public String src;
    public String placeholderImage;
    public Parser.Node tilePaddingExpr;
    public boolean multiline;
    public int cacheHits;
    public int precision;
    public boolean wrap;
    public int delay;
    public int duration;
    public int fillColor;
    public int cacheSize;
    public int maxItems;
    public int dropHighlight;
    public int rotation;
    public boolean extended;
    public String[] options;
    public Parser.Node transitionExpr;
    public int scroll;
    public boolean nested;
    public int durationFrames;
    public int max;
    public int textAlign;
    public VerticalAlignment verticalAlignment;
    public int anchorAlt;
    public int spinnerTick;
    /**
     * getJsonObject fills this lazily from jsonSource. Because the field is public it can also be
     * set directly, and any non-null value is returned as is.
     */
    public JSONObject jsonCache;
    public boolean pageMode;
    public int safeArea;
    public int columns;
    public boolean autoWrap;
    public String errorImage;
    public int min;
    public Parser.Node gradientExpr;
    public Parser.Node colorFilterExpr;
    public Parser.Node positionTypeExpr;
    public float scaleYf;
    public int durationMs;
    public int minItems;
    public int fontKerning;
    public ImageView.ScaleType fitMode;
    public boolean dragEnabled;
    public Parser.Node alignContentExpr;
    public Parser.Node sheetArrayExpr;
    public Parser.Node keyExpr;
    public Parser.Node flexWrapExpr;
    public String fontStyleName;
    public int fontVariant;
    public float scaleXf;
    public float grayscaleAmount;
    public float weightSum;
    public Parser.Node sheetIndexExpr;
    public int spinnerPhase;
    public int borderRadiusInt;
    public int stepCount;
    public String textDecorationName;
    public boolean looping;
    public boolean pageVisible;
    public int fontStretch;
    public int transformNodeIndex;
    public int strokeJoin;
    public Parser.Node clipPathExpr;
    public int textDirection;
    public String accessibilityLabel;
    /**
     * scale walks this array when id 215 is recorded, so it must then be non-null.
     */
    public ShadowItem[] shadows;
    public int priority;
    public int touchSlop;
    public int rows;
    public int rotateInt;
    public float blurRadius;
    public int[] ranges;
    public float[] weights;
    public int gradientAngle;
    public String contentDescription;
    public float gapX;
    public boolean enabled;
    public int gradientColorFrom;
    public Parser.Node rotateExpr;
    public Parser.Node orientationExpr;
    /**
     * getJsonObject parses this text into jsonCache on first use. Once the cache is set, later
     * changes here do not affect what getJsonObject returns.
     */
    public String jsonSource;
    public int gradientColorTo;
    public float hoverScale;
    public boolean focusable;
    public int mirrorFlag;
    public boolean clickable;
    public Parser.Node alignSelfExpr;
    public int precisionCount;
    public boolean editable;
    public String url;
    public Parser.Node lazyExpr;
    public boolean selectable;
    public int sheetOffset;
    public Parser.Node pressedExpr;
    public JSONObject extraJson;
    public float[] cornerRadii;
    public Parser.Node translateExpr;
    public boolean scrollEnabled;
    public boolean bounces;
    public boolean pagingEnabled;
    public Object[] extraValues;
    public int backgroundColor;
    public boolean showsIndicator;
    public boolean autoPlay;
    public int borderColor;
    public int textColor;
    public String tag;
    public float sepiaAmount;
    public float brightness;
    public float invertAmount;
    public float dragScale;
    public String identifier;
    public boolean muted;
    public Parser.Node dropTargetExpr;
    public Parser.Node fontWeightExpr;
    public Parser.Node justifyContentExpr;
    public Parser.Node hiddenExpr;
    public float saturation;
    public int fontSize;
    public Parser.Node flexDirectionExpr;
    public int fontWeight;
    public Parser.Node hueRotateExpr;
    public String transformOrigin;
    public boolean password;
    public Parser.Node dragExpr;
    public Parser.Node logicExpr;
    public int maxLines;
    public boolean bold;
    public Parser.Node touchExpr;
    public float contrast;
    public int gravity;
    public float borderTopLeftRadius;
    public float borderBottomRightRadius;
    public int placeholderColor;
    public boolean underline;
    public Parser.Node perspectiveExpr;
    public float borderBottomLeftRadius;
    public float borderTopRightRadius;
    public Parser.Node backgroundExpr;
    public int highlightColor;
    public int shadowColor;
    public int selectionColor;
    public int strokeCap;
    public JSONObject sheetJson;
    public Parser.Node highlightExpr;
    public int cursorColor;
    public boolean strikethrough;
    public boolean autoFocus;
    public boolean lazyLoad;
    public Parser.Node focusedExpr;
    public int tintColor;
    public float borderRadius;
    public Parser.Node gradientEndExpr;
    public int visibility;
    public boolean clipChildren;
    public JSONArray sheetArray;
    public Parser.Node shadowsExpr;
    public float flexHeight;
    public float blurAmount;
    public boolean antiAlias;
    public int keyboardType;
    public Parser.Node clipPath;
    public Parser.Node loopExpr;
    public int imeOptions;
    public Parser.Node cacheKeyNodeExpr;
    public boolean reversed;
    public Parser.Node filterListExpr;
    public int maxLength;
    public float outlineWidth;
    public float zIndexValue;
    public Parser.Node visibleExpr;
    public String gradient;
    public float perspective;
    public float sheetVersion;
    public float alignContentMode;
    public float rightOffset;
    public float sheetLevel;
    public float stickyOffset;
    public float hoverAlpha;
    public float anchor;
    public float outlineOffset;
    public float scrollPosition;
    public int zIndex;
    public float translateXf;
    public int outlineColor;
    public float translateYf;
    public int strokeColor;
    public float scaleFactor;
    public float glowSpread;
    public float blur;
    public float transformScale;
    public float skew;
    // Fields the components, lists and views read, by property id (the id's case in their
    // applyAttribute, or setProps.contains(id) on the same line).
    /** 1 */
    public int trackClickType;
    /** 3, 5, 7, 9, 11, 13: width/height and their bounds as percentages. */
    public float widthPercent;
    /**
     * Starts at Float.MAX_VALUE, the largest finite float, until a writer stores a percentage.
     */
    public float maxWidthPercent = Float.MAX_VALUE;
    /**
     * Float.MIN_VALUE is the smallest positive float, about 1.4e-45, not a negative number, so
     * this default lies just above zero.
     */
    public float minWidthPercent = Float.MIN_VALUE;
    public float heightPercent;
    /**
     * Uses the same defaults as the width bounds above: MAX_VALUE for the maximum, MIN_VALUE for
     * the minimum.
     */
    public float maxHeightPercent = Float.MAX_VALUE;
    public float minHeightPercent = Float.MIN_VALUE;
    /** 26 to 29: absolute offsets in pixels; -2^31 means unset. */
    public float positionLeft = -2.1474836E9F;
    public float positionTop = -2.1474836E9F;
    public float positionRight = -2.1474836E9F;
    public float positionBottom = -2.1474836E9F;
    /** 30: grow, shrink, basis. */
    public float[] flex;
    /** 35 */
    public Parser.Node onClick;
    /** 36 */
    public Parser.Node loadingNode;
    /** 37 */
    public Parser.Node scrollNode;
    /** 39 */
    public float textSize;
    /** 53 */
    public int lines;
    /** 56 */
    public int borderWidth;
    /** 61 */
    public Parser.Node loadMoreNode;
    /** 71 to 82: margins, paddings and offsets as percentages; margins and paddings NaN when unset. */
    public float marginLeftPercent = Float.NaN;
    public float marginTopPercent = Float.NaN;
    public float marginRightPercent = Float.NaN;
    public float marginBottomPercent = Float.NaN;
    public float paddingLeftPercent = Float.NaN;
    public float paddingTopPercent = Float.NaN;
    public float paddingRightPercent = Float.NaN;
    public float paddingBottomPercent = Float.NaN;
    /**
     * The percentage offsets default to Float.MIN_VALUE rather than NaN; unlike NaN, that tiny
     * positive value compares equal to itself.
     */
    public float positionLeftPercent = Float.MIN_VALUE;
    public float positionTopPercent = Float.MIN_VALUE;
    public float positionRightPercent = Float.MIN_VALUE;
    public float positionBottomPercent = Float.MIN_VALUE;
    /** 85 */
    public float flexBasisPercent = Float.MIN_VALUE;
    /** 87 */
    public float lineHeight;
    /** 88 */
    public int textDecoration;
    /** 91 */
    public boolean loop;
    /** 93 to 96: touch handlers. */
    public Parser.Node onTouchStart;
    public Parser.Node onTouchMove;
    public Parser.Node onTouchCancel;
    public Parser.Node onTouchEnd;
    /** 101 */
    public float lineSpacingMultiplier;
    /** 102 */
    public boolean isHtml;
    /** 103: lottie progress in percent. */
    public Double progress;
    /** 104 to 107: timer text. */
    public String deadline;
    public String timeFormat;
    public Parser.Node timerFinishNode;
    public boolean padTimeUnits;
    /** 115 */
    public boolean scrollBarEnabled;
    /** 116 */
    public int loadMoreOffset;
    /** 118 */
    public Parser.Node scrollStateNode;
    /** 120 */
    public boolean showTopButton;
    /** 122 */
    public int topViewOffset;
    /** 123 */
    public String footTips;
    /** 171 */
    public boolean loadMoreEnabled;
    /** 183 to 190, 256 to 259: transforms. */
    public float translateZ;
    public float rotateX;
    public float rotateY;
    public float rotate;
    public float transformOriginX;
    public float transformOriginY;
    /**
     * Starts null. scale descends into it with the same ratio, so its own recorded scalable ids
     * are multiplied once per scale call on this style.
     */
    public StyleState transform;
    /** 196 */
    public Object fontModeValue;
    /** 202 */
    public boolean repeatInfinite;
    /** 204 */
    public int lineLimitMode;
    /** 205 */
    public int ellipsizeMode;
    /** 210, 212, 213: input. */
    public int hintTextColor;
    public Parser.Node textChangeCallback;
    public int imeOption;
    /** 215 to 219: box shadow. */
    public int boxShadowOffsetX;
    public int boxShadowOffsetY;
    public int boxShadowBlurRadius;
    public int boxShadowColor;
    /** 224, 225, 227 to 231, 234, 238: lottie and tabs. */
    public String animationSource;
    public float speed;
    public int tabCount;
    public Parser.Node pageNode;
    public Parser.Node onTabChangeNode;
    public boolean disableScroll;
    public int currentTab;
    public int minTextSize;
    public String imageAssetsFolder;
    public Parser.Node callbackData;
    /** 239, 240 */
    public float cameraDistance;
    public int domEventCode;
    /** 246, 247 */
    public Parser.Node focusScript;
    public Parser.Node blurScript;
    /** 248 */
    public Parser.Node maskView;
    /** 271, 273 */
    public Parser.Node actionScript;
    /** 275 */
    public int loopCount;
    /** 277 */
    public Parser.Node canScrollNode;
    /** 295, 297, 305 to 307: image. */
    public Parser.Node onAnimationEnd;
    public float[] overrideSize;
    public boolean ignoreComponentPackage;
    public int cdnQuality;
    public int cdnWidth;
    /** 301, 302 */
    public boolean pageEnable;
    public Object[] filter;
    /** 308 */
    public String domEvent;
    /** 323, 327, 328 */
    public int useNewTrackFlag;
    public Parser.Node positionChangeNode;
    public boolean canScrollVertically;
    /** 330: 1 dashed; with dash width and gap. */
    public int borderStyle;
    public float borderDashWidth;
    public float borderDashGap;
    /** 333 */
    public Parser.Node canScrollCallback;
    /** 335 */
    public boolean overscroll;
    /** 336 */
    public Parser.Node scrollPositionNode;
    /** 344 */
    public JSONObject extraProps;
    /** 346 */
    public int loadMoreColor;

    // Further fields the components read; the writers fill those that have a property id.
    public boolean skipClickNotify;
    public String clickUrl;
    public String clickAction;
    public boolean bubbleEvent;
    public Parser.Node onFirstDraw;
    public boolean touchPassThrough;
    public float linearGradient;
    public int[] linearGradientColors;
    public float[] linearGradientPositions;
    public int gradientStartColor;
    public int gradientEndColor;
    public String ref;
    public int imprBlocked;
    public int imprType;
    public String backgroundUrl;
    public int repeat;
    public JSONObject customProperties;
    public float shadowRadius;
    public float shadowDx;
    public float shadowDy;
    public Parser.Node inputFilterScript;
    public Parser.Node dragConfig;
    public int offset;
    public Parser.Node appearNode;
    public Parser.Node disappearNode;
    public Parser.Node setImage;
    public boolean loadOnMainThread;
    public String scene;
    public String watermark;
    public int cacheConfig;
    public int diskCacheStrategy;
    public int cdnScreenSize;
    public float gaussRadius;
    public float gaussSigma;
    public Parser.Node onLoad;
    public Parser.Node onError;
    public float textIndent;
    public float boxWidth;
    public float boxHeight;
    public Parser.Node refreshNode;
    public Parser.Node sectionNode;
    public int repeatMode;
    public int renderMode;
    public boolean disableNativeCache;
    public Parser.Node renderItem;
    public int itemCount;
    public int listType;
    public Parser.Node visibilityCallback;
    public String templateName;
    public Parser.Node sectionTemplate;
    public Parser.Node sectionData;
    public String cellId;
    public Parser.Node propsNode;
    public Parser.Node eventsNode;
    public int spanSize;
    public String scriptName;
    public String key;
    public boolean flat;
    /**
     * Both gaps start at Integer.MAX_VALUE rather than 0, so a stored gap of 0 stays distinct from
     * no gap being written.
     */
    public int rowGap = Integer.MAX_VALUE;
    public int columnGap = Integer.MAX_VALUE;
    public float itemSize;

    // Slots of the property ids that no component reads by name yet, named by their id; their
    // type is what PropertyApplier stores.
    public int prop16;
    public Parser.Node prop46;
    public Parser.Node prop47;
    public boolean prop62;
    public Object prop63;
    public StyleState[] prop64;
    public String prop66;
    public int prop92;
    public boolean prop98;
    public int prop99;
    public int prop100;
    public int prop108;
    public int prop109;
    public int prop110;
    public int prop111;
    public int prop112;
    public boolean prop114;
    public float prop117;
    public String prop119;
    public Parser.Node prop121;
    public Parser.Node prop124;
    public boolean prop125;
    public int prop126;
    public String prop127;
    public String prop128;
    public String prop129;
    public int prop130;
    public int prop131;
    public int prop132;
    public int prop134;
    public Parser.Node prop135;
    public int prop136;
    public int prop137;
    public int prop138;
    public int prop139;
    public int prop140;
    public int prop141;
    public boolean prop142;
    public Parser.Node prop143;
    public int prop144;
    public String prop145;
    public int prop146;
    public int prop147;
    public Parser.Node prop148;
    public float prop149;
    public int prop150;
    public Parser.Node prop151;
    public int prop152;
    public String prop153;
    public String prop154;
    public Parser.Node prop155;
    public int prop157;
    public int prop158;
    public boolean prop159;
    public int prop160;
    public int prop161;
    public int prop162;
    public int prop163;
    public int prop164;
    public int prop165;
    public int prop166;
    public boolean prop167;
    public String[] prop168;
    public Parser.Node prop169;
    public int prop170;
    public int prop172;
    public int prop173;
    public int prop174;
    public int prop175;
    public int prop176;
    public int prop177;
    public int prop178;
    public int prop179;
    public int prop180;
    public int prop181;
    public String prop182;
    public int prop191;
    public int prop192;
    public int prop193;
    public int prop194;
    public int prop195;
    public Parser.Node prop197;
    public Object prop198;
    public boolean prop200;
    public float prop201;
    public boolean prop203;
    public boolean prop207;
    public boolean prop208;
    public boolean prop226;
    public boolean prop233;
    public Parser.Node prop236;
    public Parser.Node prop237;
    public boolean prop244;
    public String prop249;
    public int prop255;
    public boolean prop261;
    public Parser.Node prop262;
    public Parser.Node prop263;
    public Parser.Node prop264;
    public Parser.Node prop265;
    public float prop266;
    public Parser.Node prop268;
    public Parser.Node prop274;
    public boolean prop276;
    public float prop278;
    public int prop283;
    public float prop284;
    public boolean prop285;
    public boolean prop287;
    public Parser.Node prop288;
    public int prop289;
    public boolean prop290;
    public String prop291;
    public Parser.Node prop292;
    public boolean prop293;
    public int prop294;
    public JSONObject prop296;
    public boolean prop299;
    public boolean prop300;
    public boolean prop304;
    public boolean prop309;
    public boolean prop310;
    public boolean prop311;
    public int prop313;
    public Parser.Node prop315;
    public int prop316;
    public boolean prop317;
    public JSONArray prop318;
    public Parser.Node prop319;
    public float prop320;
    public float prop321;
    public boolean prop322;
    public String prop324;
    public Parser.Node prop325;
    public Parser.Node prop329;
    public String prop334;
    public float prop337;
    public float prop338;
    public Parser.Node prop339;
    public int prop340;
    public int prop341;
    public int prop342;
    public int prop343;
    public Parser.Node prop345;
    /**
     * Only the two-argument constructor sets this; when it is true, nodeMap stays null.
     */
    boolean fromParent = false;
    /**
     * Insertion-ordered record of explicitly written ids. The capacity of 347 accepts ids 0 to
     * 346, and IntSet.add silently drops anything outside that range, so such an id never shows up
     * in hasProp, scale or toString.
     */
    public IntSet setProps = new IntSet(347);
    /**
     * Whatever the style belongs to; copyFrom takes it from the source style.
     */
    public Object owner;
    /**
     * In safe mode PropertyApplier expands a leading key 63 only when its value holds a list.
     */
    public boolean safeMode;
    /**
     * Captured from context.isAlive() at construction. When it is false, scale returns at once and
     * leaves every value unchanged.
     */
    final boolean scalable;
    /**
     * The one-argument constructor always creates this map; the two-argument one creates it only
     * when fromParent is false, and otherwise it is null.
     */
    public Map<Integer, Parser.Node> nodeMap;

    static {
        // Seventeen ids are added here, and isInheritedKey answers true for each of them.
        INHERITED_KEYS.add(16);
        INHERITED_KEYS.add(40);
        INHERITED_KEYS.add(55);
        INHERITED_KEYS.add(67);
        INHERITED_KEYS.add(68);
        INHERITED_KEYS.add(146);
        INHERITED_KEYS.add(161);
        INHERITED_KEYS.add(162);
        INHERITED_KEYS.add(172);
        INHERITED_KEYS.add(173);
        INHERITED_KEYS.add(174);
        INHERITED_KEYS.add(210);
        INHERITED_KEYS.add(219);
        INHERITED_KEYS.add(235);
        INHERITED_KEYS.add(250);
        INHERITED_KEYS.add(303);
        INHERITED_KEYS.add(346);
        SCALABLE_KEYS = new HashSet();
        // The even ids 2 to 12 are scaled, but the odd percentage ids 3 to 13 are not, so a width
        // given as a percentage keeps its value; likewise 26 to 29 scale while the percentage
        // offsets 71 to 82 do not.
        SCALABLE_KEYS.add(2);
        SCALABLE_KEYS.add(4);
        SCALABLE_KEYS.add(6);
        SCALABLE_KEYS.add(8);
        SCALABLE_KEYS.add(10);
        SCALABLE_KEYS.add(12);
        SCALABLE_KEYS.add(17);
        SCALABLE_KEYS.add(18);
        SCALABLE_KEYS.add(19);
        SCALABLE_KEYS.add(20);
        SCALABLE_KEYS.add(21);
        SCALABLE_KEYS.add(22);
        SCALABLE_KEYS.add(23);
        SCALABLE_KEYS.add(24);
        SCALABLE_KEYS.add(26);
        SCALABLE_KEYS.add(27);
        SCALABLE_KEYS.add(28);
        SCALABLE_KEYS.add(29);
        // 39 and 87 are listed, so per their field notes textSize and lineHeight scale, while 101,
        // lineSpacingMultiplier, does not.
        SCALABLE_KEYS.add(39);
        SCALABLE_KEYS.add(56);
        SCALABLE_KEYS.add(57);
        SCALABLE_KEYS.add(58);
        SCALABLE_KEYS.add(59);
        SCALABLE_KEYS.add(60);
        SCALABLE_KEYS.add(86);
        SCALABLE_KEYS.add(87);
        SCALABLE_KEYS.add(92);
        SCALABLE_KEYS.add(108);
        SCALABLE_KEYS.add(109);
        SCALABLE_KEYS.add(110);
        SCALABLE_KEYS.add(122);
        SCALABLE_KEYS.add(131);
        SCALABLE_KEYS.add(132);
        SCALABLE_KEYS.add(133);
        SCALABLE_KEYS.add(134);
        SCALABLE_KEYS.add(136);
        SCALABLE_KEYS.add(137);
        SCALABLE_KEYS.add(139);
        SCALABLE_KEYS.add(141);
        SCALABLE_KEYS.add(147);
        SCALABLE_KEYS.add(160);
        SCALABLE_KEYS.add(164);
        SCALABLE_KEYS.add(165);
        SCALABLE_KEYS.add(166);
        SCALABLE_KEYS.add(176);
        SCALABLE_KEYS.add(177);
        SCALABLE_KEYS.add(178);
        SCALABLE_KEYS.add(179);
        SCALABLE_KEYS.add(180);
        SCALABLE_KEYS.add(181);
        SCALABLE_KEYS.add(183);
        SCALABLE_KEYS.add(184);
        SCALABLE_KEYS.add(185);
        // 216 to 218 scale as plain values and 219 does not; 215 is left to the shadow loop in
        // scale.
        SCALABLE_KEYS.add(216);
        SCALABLE_KEYS.add(217);
        SCALABLE_KEYS.add(218);
        SCALABLE_KEYS.add(232);
        SCALABLE_KEYS.add(239);
        SCALABLE_KEYS.add(251);
        SCALABLE_KEYS.add(252);
        SCALABLE_KEYS.add(253);
        SCALABLE_KEYS.add(256);
        SCALABLE_KEYS.add(257);
        SCALABLE_KEYS.add(278);
        SCALABLE_KEYS.add(314);
        SCALABLE_KEYS.add(320);
        SCALABLE_KEYS.add(331);
        SCALABLE_KEYS.add(332);
        SCALABLE_KEYS.add(337);
        SCALABLE_KEYS.add(338);
    }

    /**
     * Boxes key to an Integer and looks it up in INHERITED_KEYS: 40 returns true and 41 returns
     * false.
     */
    public static boolean isInheritedKey(int key) {
        return INHERITED_KEYS.contains(Integer.valueOf(key));
    }

    /**
     * context must be non-null because isAlive is called on it, and every style built here gets a
     * fresh nodeMap.
     */
    public StyleState(LegoContext context) {
        this.scalable = context.isAlive();
        this.nodeMap = new HashMap();
    }

    /**
     * With fromParent true, nodeMap stays null, so any code reading nodeMap on such a style has to
     * allow for null.
     */
    public StyleState(LegoContext context, boolean fromParent) {
        this.scalable = context.isAlive();
        this.fromParent = fromParent;
        if (!fromParent) {
            this.nodeMap = new HashMap();
        }
    }

    /**
     * Parse-tree route: PropertyApplier.applyProperties does all the writing, given this style and
     * the context.
     */
    public void applyNode(Parser.Node node, LegoContext context) {
        PropertyApplier.applyProperties(this, node, context);
    }

    /**
     * Script-value route: OpDecoder.applyOps writes into this style with the same context.
     */
    public void applyScriptValue(JsValue value, LegoContext context) {
        OpDecoder.applyOps(this, value, context);
    }

    public void applyVMValue(VMState state, VMTValue value, LegoContext context) {
        // Wraps the state's native pointer and the value's handle as a VMArray, so this route ends
        // in the same PropertyApplier2 call as applyVMArray.
        VMArray array = new VMArray(state.getNativePtr(), value.getHandle());
        PropertyApplier2.applyOperations(state, this, array, context);
    }

    public void applyVMArray(VMState state, VMArray array, LegoContext context) {
        PropertyApplier2.applyOperations(state, this, array, context);
    }

    /**
     * scale and toString both read each recorded id through here, so DataFieldReader has to handle
     * every id that setProps can hold.
     */
    public Object getValue(int key) {
        return DataFieldReader.getField(this, key);
    }

    /**
     * The answer depends only on setProps: a field holding a non-default value whose id was never
     * recorded still reports false.
     */
    public boolean hasProp(int id) {
        return this.setProps.contains(id);
    }

    public void copyFrom(StyleState other) {
        // StyleCopier.copyStyle does all the copying, with this style as the first argument and
        // other as the second.
        StyleCopier.copyStyle(this, other);
    }

    public IntSet resolveDependencies(Parser.Node node, LegoContext context) {
        return DependencyResolver.applyNode(this, node, context);
    }

    public void setFloatProp(int key, float value) {
        // scale writes every rescaled value back through here as a float, including ids whose
        // fields are int, such as 56 for borderWidth; a width of 3 with ratio 1.5 is passed on as
        // 4.5.
        StyleValueWriter.setProperty(this, key, value);
    }

    /**
     * Multiplies every explicitly set scalable property by ratio, then recurses into the nested transform style (id 84)
     * and shadows. Calling it twice scales values twice.
     */
    public void scale(float ratio) {
        // A style built while its context was not alive is never scaled.
        if (!this.scalable) {
            return;
        }
        int nextShadow = 0;
        // toArray gives a snapshot separate from IntSet's internal list, so ids that setFloatProp
        // might record during the loop do not disturb the iteration.
        int[] items = this.setProps.toArray();
        int len$ = items.length;
        for (int index = 0; index < len$; index++) {
            int i = NullSafeOps.safeIntArrayGet(items, index);
            if (SCALABLE_KEYS.contains(Integer.valueOf(i))) {
                // A value of 14 recorded under id 39 with ratio 1.5 is written back as 21.0. A
                // non-Number value throws ClassCastException, and a null value throws
                // NullPointerException.
                setFloatProp(i, ((Number) getValue(i)).floatValue() * ratio);
            }
        }
        // Recorded id 84 means transform is expected to be non-null.
        if (this.setProps.contains(84)) {
            this.transform.scale(ratio);
        }
        // Only id 215 opens the shadow loop, and shadows must be non-null when it does. Each
        // item's offsets, spread and blur are multiplied, while inset and color stay as they are.
        if (this.setProps.contains(215)) {
            while (true) {
                int shadowIndex = nextShadow;
                if (shadowIndex < this.shadows.length) {
                    this.shadows[shadowIndex].offsetX *= ratio;
                    this.shadows[shadowIndex].offsetY *= ratio;
                    this.shadows[shadowIndex].spread *= ratio;
                    this.shadows[shadowIndex].blur *= ratio;
                    nextShadow++;
                } else {
                    // This return ends scale, so code placed after the shadow block would run only
                    // when id 215 is not recorded.
                    return;
                }
            }
        }
    }

    /**
     * Parses jsonSource on first use and keeps the result in jsonCache. A parse exception is
     * swallowed and leaves the cache null, so later calls retry the parse; a null jsonSource gives
     * null.
     */
    public JSONObject getJsonObject() {
        JSONObject json = this.jsonCache;
        if (json != null) {
            return json;
        }
        if (this.jsonSource != null) {
            try {
                this.jsonCache = new JSONObject(this.jsonSource);
            } catch (Exception e) {
            }
        }
        return this.jsonCache;
    }

    @Override
    public String toString() {
        // Keys are id strings and values come from getValue. HashMap keeps no order, so the output
        // order need not follow setProps order.
        Map<String, Object> p = new HashMap<>();
        int[] items = this.setProps.toArray();
        int len$ = items.length;
        for (int index = 0; index < len$; index++) {
            int i = NullSafeOps.safeIntArrayGet(items, index);
            NullSafeOps.safeMapPut(p, String.valueOf(i), getValue(i));
        }
        return p.toString();
    }
}
