/*
 * Draws a half-transparent dark overlay with a rounded clear window, a hint line above it, white
 * corner brackets, a looping sweep band inside the window and, for identity cards, a reference
 * image. initWindow computes all geometry from a view size, then builds the corner paths and sweep
 * bitmap and starts the image load; onDraw only paints what those steps produced. An
 * ObjectAnimator moves the sweep by calling setSweepViewPos, and attach, detach and size changes
 * start or stop it through the sweepStopped flag. getDetectArea hands callers the rectangle that
 * bounds the window.
 */
package com.valdanor.station.scan_component.identifyOcr;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Xfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.ImageCallback;
import com.valdanor.station.R;

public class CameraMaskView extends View {
    /**
     * One paint serves every step of onDraw; each step sets the color, style or xfermode it needs,
     * so the order of steps there matters.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int cornerStrokeWidth;
    /**
     * Rounding radius of the clear window, reused as the arc radius of every corner bracket.
     */
    private final int windowRadius;
    /**
     * Bracket strokes are inset by half their width so the whole stroke stays inside windowRect.
     */
    private final float halfStrokeWidth;
    private final int titleTextSize;
    private final int textMargin;
    private final Xfermode srcOverMode;
    /**
     * SRC_OVER paints normally; DST_OUT erases the destination wherever the source is opaque,
     * which onDraw uses to cut the window out of the dim fill.
     */
    private final Xfermode dstOutMode;
    private final Context context;
    private final int sweepHeight;
    private final int sweepLineHeight;
    private final int sweepStartColor;
    private final int sweepEndColor;
    private final int sweepLineStartColor;
    private final int sweepLineEndColor;
    /**
     * Top of the sweep bitmap in view coordinates, moved by the animator through setSweepViewPos.
     */
    private int sweepY;
    /**
     * Length of each bracket leg, set by initCornerRect before any path is built.
     */
    private int cornerSize;

    /**
     * Only IDENTITY_CARD_TYPE makes loadBigImage fetch the reference image.
     */
    private final IdentifyType identifyType;

    /**
     * Last size initWindow built for; a second call with the same size returns early.
     */
    private final Point displaySize = new Point();
    // 卡框矩形，控制圆角
    private final RectF windowRect = new RectF();
    // 识别区域矩形
    private final Rect detectRect = new Rect();
    // 角线矩形
    private final RectF cornerRect = new RectF();

    /**
     * Hint drawn above the window; empty until setText is called.
     */
    private String text = "";

    private  Path topLeftPath = null;
    private  Path bottomLeftPath = null;
    private  Path topRightPath = null;
    private  Path bottomRightPath = null;
    private Bitmap sweepBitmap;
    private Path windowPath = null;
    /**
     * Assigned only from the image callback, so it stays null until loading succeeds and onDraw
     * skips it meanwhile.
     */
    private Bitmap bigImageBitmap;
    private Rect bigImageRect;
    private String bigImageUrl;
    private ObjectAnimator sweepAnimator;

    /**
     * Set on detach to block restarts from onSizeChanged, cleared again on attach.
     */
    private boolean sweepStopped = false;
    /**
     * Horizontal center for the hint text, half the width given to initWindow.
     */
    private int centerX;

    public CameraMaskView(Context context, IdentifyType identifyType) {
        this(context, null, identifyType);
    }

    public CameraMaskView(Context context, AttributeSet attrs, IdentifyType identifyType) {
        super(context, attrs);
        this.identifyType = identifyType;
        this.context = context;
        cornerStrokeWidth = getResources().getDimensionPixelSize(R.dimen.wallet_common_camera_corner_stroke_width);
        windowRadius = getResources().getDimensionPixelSize(R.dimen.wallet_common_camera_window_radius);
        // Must run before the initWindow call below, because buildCornerPaths reads the cornerSize
        // it sets.
        initCornerRect();
        // Float so odd widths halve exactly, e.g. a 3 px stroke gives a 1.5 px inset.
        halfStrokeWidth = cornerStrokeWidth / 2F;
        titleTextSize = getResources().getDimensionPixelSize(R.dimen.wallet_common_title2);
        textMargin = getResources().getDimensionPixelSize(R.dimen.wallet_common_camera_new_ui_text_margin);

        srcOverMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER);
        dstOutMode = new PorterDuffXfermode(PorterDuff.Mode.DST_OUT);
        sweepHeight = getResources().getDimensionPixelSize(R.dimen.wallet_common_camera_sweep_height);
        sweepLineHeight = getResources().getDimensionPixelSize(R.dimen.wallet_common_camera_sweep_line_height);

        sweepStartColor = getResources().getColor(R.color.wallet_common_sweep_start);
        sweepEndColor = getResources().getColor(R.color.wallet_common_sweep_end);
        sweepLineStartColor = getResources().getColor(R.color.wallet_common_sweep_line_start);
        sweepLineEndColor = getResources().getColor(R.color.wallet_common_sweep_line_end);

        // initialize the window with the display size before onSizeChanged.
        if (AbTest.instance().isFlowControl("ab_wallet_ocr_camera_view_init_default_5970", false)) {
            // With the AB flag on, geometry is built from the display size at once, so paths and
            // the sweep bitmap exist before the first onSizeChanged; a later onSizeChanged with
            // that same size then returns early in initWindow.
            initWindow(ScreenUtil.getDisplayWidth(getContext()), ScreenUtil.getDisplayHeight(getContext()));
        }

    }

    /**
     * Renders the sweep band once: a vertical gradient from sweepStartColor to sweepEndColor over
     * the upper part, then a thin line at the bottom whose halves fade from the center out to each
     * edge. The bitmap is as wide as detectRect, so initWindow rebuilds it whenever the window
     * changes.
     */
    private void buildSweepBitmap() {
        int width = detectRect.width();
        int halfWidth = width / 2;

        int height = sweepHeight;
        // Splits the bitmap height, e.g. sweepHeight 100 and sweepLineHeight 4 give a glow over
        // rows 0 to 96 and the line over rows 96 to 100.
        int lineY = height - sweepLineHeight;
        sweepBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(sweepBitmap);

        LinearGradient gradient = new LinearGradient(halfWidth, 0, halfWidth, lineY, sweepStartColor, sweepEndColor, Shader.TileMode.CLAMP);
        Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sweepPaint.setShader(gradient);
        sweepPaint.setStyle(Paint.Style.FILL);

        canvas.drawRect(0, 0, width, lineY, sweepPaint);
        // Runs from the center toward x 0, so the left half of the line has the start color in the
        // middle and the end color at the left edge.
        gradient = new LinearGradient(halfWidth, sweepHeight, 0, sweepHeight,
                sweepLineStartColor, sweepLineEndColor, Shader.TileMode.CLAMP);

        sweepPaint.setShader(gradient);
        canvas.drawRect(0, lineY, halfWidth, sweepHeight, sweepPaint);

        // Mirror of the left half, from the center out to the right edge.
        gradient = new LinearGradient(halfWidth, sweepHeight, width, sweepHeight,
                sweepLineStartColor, sweepLineEndColor, Shader.TileMode.CLAMP);

        sweepPaint.setShader(gradient);
        canvas.drawRect(halfWidth, lineY, width, sweepHeight, sweepPaint);

        // Starting position until the animator supplies its first value.
        sweepY = detectRect.top - sweepLineHeight;
    }

    /**
     * Places and loads a reference image for identity cards only; other types return before
     * touching bigImageRect. Offsets are fractions of a 328 by 204 window, e.g. a 944 by 587
     * detectRect gives a 316 by 301 image starting 555 px from its left edge and 109 px from its
     * top.
     */
    private void loadBigImage() {
        if (identifyType != IdentifyType.IDENTITY_CARD_TYPE) {
            return;
        }
        bigImageUrl = "https://images.example/app/wallet/adbe96ab-d1c7-4651-9980-baf9dbae2c07.png";
        if (bigImageRect == null) {
            bigImageRect = new Rect();
        }
        int imageWidth = detectRect.width() * 110 / 328;
        // Height keeps a 110 to 105 ratio to width, so width 316 gives 301.
        int imageHeight = imageWidth * 105 / 110;
        bigImageRect.top = detectRect.top + detectRect.height() * 38 / 204;
        bigImageRect.left = detectRect.left + detectRect.width() * 193 / 328;
        bigImageRect.right = bigImageRect.left + imageWidth;
        bigImageRect.bottom = bigImageRect.top + imageHeight;

        // Glide decodes at the target size and caches the resized result; the bitmap reaches
        // onDraw only through setBigBitmap.
        GlideUtils.with(context)
                .load(bigImageUrl)
                .asBitmap()
                .decodeDesiredSize(imageWidth, imageHeight)
                .fitXY()
                .diskCacheStrategy(DiskCacheStrategy.RESULT)
                .into(new ImageCallback() {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Logger.e("CameraMaskView", "onLoadFailed");
                    }

                    @Override
                    public void onResourceReady(Object resource) {
                        setBigBitmap((Bitmap) resource);
                    }

                    // Ignores a null or recycled bitmap so onDraw never draws one; no redraw is
                    // requested here, so the image shows with the next sweep frame.
                    public void setBigBitmap(Bitmap resource) {
                        if (resource!= null && !resource.isRecycled()) {
                            bigImageBitmap = resource;
                        } else {
                            Logger.e("CameraMaskView", "getBigImage resource isRecycled");

                        }
                    }
                });
    }

    /**
     * Animates sweepViewPos from detectRect.top - sweepHeight to detectRect.bottom - sweepHeight,
     * so the line at the bitmap's bottom travels from the window's top edge to its bottom edge in
     * 4 seconds, then jumps back and repeats. An existing animator just gets new values, and
     * nothing starts while sweepStopped is set.
     */
    private void startSweepAnimation() {
        if (sweepStopped) {
            return;
        }
        // The range is taken from detectRect each time the sweep starts.
        if (sweepAnimator == null) {
            // ObjectAnimator finds setSweepViewPos by reflection from the property name, so the
            // name and the setter must stay in step.
            sweepAnimator = ObjectAnimator.ofInt(this, "sweepViewPos", detectRect.top - sweepHeight,
                    detectRect.bottom - sweepHeight);
        } else {
            sweepAnimator.setIntValues(detectRect.top - sweepHeight, detectRect.bottom - sweepHeight);
        }
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.setRepeatMode(ValueAnimator.RESTART);
        sweepAnimator.setDuration(4000);
        sweepAnimator.start();
    }

    /**
     * Ends the animator and drops it so the next start builds a fresh one; the flag keeps
     * onSizeChanged from restarting it while detached.
     */
    private void stopSweepAnimation() {
        sweepStopped = true;
        if (sweepAnimator != null) {
            sweepAnimator.end();
            sweepAnimator = null;
        }
    }

    /**
     * Reads the bracket length and sets cornerRect to a square of that size at the origin; it must
     * run before buildCornerPaths.
     */
    protected void initCornerRect() {
        cornerSize = getResources().getDimensionPixelSize(R.dimen.wallet_common_camera_corner_size);
        cornerRect.left = 0;
        cornerRect.top = 0;
        cornerRect.bottom = cornerSize;
        cornerRect.right = cornerSize;
    }

    /**
     * init window when shown cameraMaskView.
     * calc window position according to width/height.
     */
    protected void initWindow(int newWidth, int newHeight) {
        // An unchanged size skips rebuilding paths and the sweep bitmap and reloading the image.
        if (displaySize.x == newWidth && displaySize.y == newHeight) {
            return;
        }
        Logger.i("CameraMaskView", "init with dimen %sx%s", newWidth, newHeight);
        displaySize.x = newWidth;
        displaySize.y = newHeight;
        centerX = displaySize.x / 2;
        // The window takes about 87.5% of the width, e.g. a 1080 by 1920 view gives width 944,
        // height 944 * 204 / 328 = 587, left 68 and top (1920 - 587) / 2 = 666.
        int width = (int)(displaySize.x * 0.8746667F);
        // 取景框宽高比 328:204
        int height = width * 204 / 328;
        // At least 50 px each way, so even a tiny view gets a window and the sweep bitmap is never
        // zero wide.
        int scanWidth = Math.max(width, 50);
        int scanHeight = Math.max(height, 50);

        int left = (displaySize.x - scanWidth) / 2;

        int top = (displaySize.y - scanHeight) / 2;
        windowRect.set(left, top, left + scanWidth, top + scanHeight);
        // Both rectangles hold the same bounds; windowRect drives drawing, while detectRect is
        // what getDetectArea hands out.
        detectRect.set(left, top, left + scanWidth, top + scanHeight);

        windowPath = new Path();
        windowPath.addRoundRect(windowRect, windowRadius, windowRadius, Path.Direction.CW);

        // All three steps read the rectangles set just above, so they must follow them.
        buildCornerPaths();
        buildSweepBitmap();
        loadBigImage();

    }

    /**
     * Builds four open bracket paths, one per window corner: each runs a straight leg, a quarter
     * arc of radius windowRadius matching the window's rounding, then the other leg, with each leg
     * reaching cornerSize from the corner.
     */
    protected void buildCornerPaths() {
        float left;
        float top;
        float right;
        float bottom;

        left = windowRect.left + halfStrokeWidth;
        top = windowRect.top + halfStrokeWidth;
        Path cornerPath = new Path();
        cornerPath.moveTo(left, top + cornerSize);
        cornerPath.lineTo(left, top + windowRadius);
        // The arc starts at 180 degrees (left side) and sweeps 90 to the top, joined by a line
        // from the current point.
        cornerPath.arcTo(new RectF(left, top, left + windowRadius * 2, top + windowRadius * 2), 180, 90);
        cornerPath.lineTo(left + cornerSize, top);
        topLeftPath = cornerPath;

        left = windowRect.left + halfStrokeWidth;
        bottom = windowRect.bottom - halfStrokeWidth;
        Path bottomLeftPath = new Path();
        bottomLeftPath.moveTo(left + cornerSize, bottom);

        bottomLeftPath.lineTo(left + windowRadius, bottom);
        bottomLeftPath.arcTo(new RectF(left, bottom - windowRadius * 2, left + windowRadius * 2, bottom), 90, 90);

        bottomLeftPath.lineTo(left, bottom - cornerSize);
        this.bottomLeftPath = bottomLeftPath;

        right = windowRect.right - halfStrokeWidth;
        top = windowRect.top + halfStrokeWidth;
        Path topRightPath = new Path();
        topRightPath.moveTo(right - cornerSize, top);

        topRightPath.lineTo(right - windowRadius, top);
        topRightPath.arcTo(new RectF(right - windowRadius * 2, top, right, top + windowRadius * 2), -90, 90);

        topRightPath.lineTo(right, top + cornerSize);
        this.topRightPath = topRightPath;

        right = windowRect.right - halfStrokeWidth;
        bottom = windowRect.bottom - halfStrokeWidth;
        Path bottomRightPath = new Path();
        bottomRightPath.moveTo(right - cornerSize, bottom);

        bottomRightPath.lineTo(right - windowRadius, bottom);
        // Sweeps back from 90 degrees (bottom) to 0 (right), so this path runs from the bottom
        // edge to the right edge.
        bottomRightPath.arcTo(new RectF(right - windowRadius * 2, bottom - windowRadius * 2, right, bottom), 90, -90);

        bottomRightPath.lineTo(right, bottom - cornerSize);
        this.bottomRightPath = bottomRightPath;

    }

    /**
     * Fills rect with the part of this view that is visible, in global coordinates, and returns
     * false when none of it is.
     */
    public boolean checkGlobalVisible(Rect rect) {
        return getGlobalVisibleRect(rect);
    }

    /**
     * 获取识别区域
     *
     * @return 识别区域
     */
    public Rect getDetectArea() {
        // Returns the field itself, so a later initWindow changes the Rect callers hold; it stays
        // empty until initWindow runs.
        return detectRect;
    }

    /**
     * Called by sweepAnimator through reflection on the name sweepViewPos; each new value triggers
     * a redraw.
     */
    @SuppressWarnings("unused")
    public void setSweepViewPos(int pos) {
        sweepY = pos;
        invalidate();
    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the stop and starts the sweep again when the window is already known.
        sweepStopped = false;
        // Skips the start while no window has been built; onSizeChanged starts the sweep once a
        // size arrives.
        if (!detectRect.isEmpty()) {
            startSweepAnimation();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endlessly repeating animator so it stops requesting redraws for a detached
        // view.
        stopSweepAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Half-transparent black dims the whole view before the window is cut out.
        canvas.drawColor(0x80000000);

        //draw text above
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(titleTextSize);
        paint.setXfermode(srcOverMode);
        // The baseline sits textMargin above the window, centered on centerX.
        canvas.drawText(text, centerX, windowRect.top - textMargin, paint);

        // clip window with round corner
        paint.setStyle(Paint.Style.FILL);
        // DST_OUT with the opaque white paint erases the dim fill inside the rounded window.
        paint.setXfermode(dstOutMode);
        canvas.drawRoundRect(windowRect, windowRadius, windowRadius, paint);

        // sweep window
        paint.setXfermode(srcOverMode);
        // Clipping to windowPath hides the part of the sweep bitmap above the window at the start
        // of each pass and keeps its corners round.
        canvas.save();
        canvas.clipPath(windowPath);
        canvas.drawBitmap(sweepBitmap, windowRect.left, sweepY, paint);
        canvas.restore();

        // big image.
        if (bigImageBitmap != null && bigImageRect != null) {
            canvas.drawBitmap(bigImageBitmap, bigImageRect.left, bigImageRect.top, paint);
        }

        // draw corner.
        paint.setColor(0xFFFFFFFF);
        // Stroke style for the brackets; the xfermode is still SRC_OVER from the sweep step.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(cornerStrokeWidth);
        canvas.drawPath(topLeftPath, paint);
        canvas.drawPath(bottomLeftPath, paint);
        canvas.drawPath(topRightPath, paint);
        canvas.drawPath(bottomRightPath, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 当view尺寸改变的时候，更新绘图相关的尺寸
        if (w != 0 && h != 0) {
            // A zero width or height is skipped, so the window is never sized from an unmeasured
            // view.
            initWindow(w, h);
        }
        // Called whatever the size; sweepStopped still blocks it while detached.
        startSweepAnimation();
    }

    /**
     * set hint text for user.
     *
     * @param resId hint id
     */
    public void setText(int resId) {
        // Resolves the string at once; no redraw is requested, so it shows on the next onDraw,
        // which the running sweep triggers each frame.
        text = context.getResources().getString(resId);
    }

    /**
     * set hint text for user.
     *
     * @param text hint text
     */
    public void setText(String text) {
        this.text = text;
    }
}
