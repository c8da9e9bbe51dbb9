/*
 * Record button that draws itself in one of three states and animates between them. A click in the
 * start state switches to recording and runs a 300 ms expand animation, which moves the inner
 * square size, corner radius, outer radius and stroke width from their start values to their end
 * values. When that animation ends with the state still recording, startProgress switches to the
 * progress state and sweeps an arc from 0 to maxProgress over maxRecordTime seconds. A click in
 * the progress state reports stop and pauses the sweep, keeping the play time so the next
 * startProgress resumes from that point. Clicks do nothing until a RecordHandleListener is set.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public class VideoCircleProgressBar extends View implements View.OnClickListener {
   private static final int STATE_START = 0;
   private static final int STATE_RECORDING = 1;
   private static final int STATE_PROGRESS = 2;

   /**
    * One of the three STATE_ constants; onDraw draws nothing for any other value.
    */
   private int state = 0;
   private int strokeColor;
   private int fillColor;
   private float startInnerSize;
   /**
    * The current* fields are written only by the expand animator and read only by
    * drawRecordingState.
    */
   private float currentInnerSize;
   private float startCornerRadius;
   private float currentCornerRadius;
   private float startOuterRadius;
   private float endOuterRadius;
   private float currentOuterRadius;
   private float startStrokeWidth;
   private float currentStrokeWidth;
   private float endStrokeWidth;
   private float endInnerSize;
   private float endCornerRadius;
   private Paint paint;
   private int arcColor;
   private int backgroundColor;
   /**
    * Progress value at which the arc forms a full circle. Values above it are clamped by
    * setProgress.
    */
   private int maxProgress;
   private float progress;
   /**
    * Sweep duration in seconds. It is applied only when progressAnimator is first built, so a
    * later change does not affect an existing animator.
    */
   private int maxRecordTime = 15;
   /**
    * Play time saved by pauseProgress and used by the next startProgress to seek back to that
    * point.
    */
   private long pausedPlayTime;

   /**
    * Time of the last accepted click, in milliseconds, used by isFastClick.
    */
   private long lastClickTime;

   public VideoCircleProgressBar(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
   }

   public VideoCircleProgressBar(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      // Attributes are read by styleable index. A missing value falls back to a dp default
      // converted by ScreenUtil.dip2px, and the array is recycled once every value has been read.
      TypedArray array = context.getTheme()
            .obtainStyledAttributes(attrs, R.styleable.VideoCircleProgressBar, defStyle, 0);
      strokeColor = array.getColor(6, Color.WHITE);
      fillColor = array.getColor(4, ContextCompat.getColor(this.getContext(), R.color.pdd_main_color));
      startInnerSize = array.getDimension(1, ScreenUtil.dip2px(27.0f));
      startCornerRadius = array.getDimension(0, ScreenUtil.dip2px(27.0f));
      startOuterRadius = array.getDimension(2, ScreenUtil.dip2px(34.0f));
      startStrokeWidth = array.getDimension(3, ScreenUtil.dip2px(4.0f));

      endInnerSize = array.getDimension(8, ScreenUtil.dip2px(15.0f));
      endCornerRadius = array.getDimension(7, ScreenUtil.dip2px(4.0f));
      endOuterRadius = array.getDimension(9, ScreenUtil.dip2px(44.5f));
      endStrokeWidth = array.getDimension(11, ScreenUtil.dip2px(5.0f));
      arcColor = array.getColor(10, ContextCompat.getColor(this.getContext(), R.color.pdd_main_color));
      maxProgress = array.getInt(5, 15);
      backgroundColor = ContextCompat.getColor(this.getContext(),R.color.app_base_ui_camera_record_bg);
      array.recycle();

      paint = new Paint();
      paint.setAntiAlias(true);
      // The view handles its own clicks, so an outside setOnClickListener call would replace this
      // handler and stop the state changes.
      setOnClickListener(this);
   }

   // Ignores a click that comes within 500 ms of the last accepted one.
   private boolean isFastClick() {
      long time = System.currentTimeMillis();
      long timeD = time - lastClickTime;
      // Example: clicks at t=1000 and t=1300 give a gap of 300, so the second is dropped and
      // lastClickTime stays 1000. A click at 1600 gives 600 and is accepted. A gap of zero or less
      // is also accepted.
      if (0 < timeD && timeD < 500) {
         return true;
      }
      lastClickTime = time;
      return false;
   }

   /**
    * Created on the first startProgress call and reused after that, which is what lets a paused
    * sweep resume.
    */
   private ValueAnimator progressAnimator;
   /**
    * Created on the first click from the start state and reused after that; its listeners are
    * attached only once.
    */
   private ValueAnimator expandAnimator;

   private void drawStartState(Canvas canvas) {
      // Half the width serves as both centre coordinates, so the drawing is centred only when the
      // height equals the width.
      int centerWidth = getWidth() / 2;

      // Draw order matters: the background disc first, then the rounded square, then the ring
      // stroke on top.
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(backgroundColor);
      canvas.drawCircle(centerWidth, centerWidth, startOuterRadius, paint);


      paint.setStyle(Paint.Style.FILL);
      paint.setColor(fillColor);
      // startInnerSize is a half-extent, so the square spans twice that value on each axis; the 27
      // dp default gives a 54 dp square.
      canvas.drawRoundRect(centerWidth - startInnerSize, centerWidth - startInnerSize, centerWidth + startInnerSize, centerWidth + startInnerSize, startCornerRadius, startCornerRadius, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(strokeColor);
      paint.setStrokeWidth(startStrokeWidth);
      canvas.drawCircle(centerWidth, centerWidth, startOuterRadius, paint);

   }

   private void drawRecordingState(Canvas canvas) {
      int centerWidth = getWidth() / 2;

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(backgroundColor);
      canvas.drawCircle(centerWidth, centerWidth, currentOuterRadius, paint);


      paint.setStyle(Paint.Style.FILL);
      paint.setColor(fillColor);
      canvas.drawRoundRect(centerWidth - currentInnerSize, centerWidth - currentInnerSize, centerWidth + currentInnerSize, centerWidth + currentInnerSize, currentCornerRadius, currentCornerRadius, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(strokeColor);
      paint.setStrokeWidth(currentStrokeWidth);
      canvas.drawCircle(centerWidth, centerWidth, currentOuterRadius, paint);
   }

   private RectF squareBounds;
   private RectF arcBounds;

   private void drawProgressState(Canvas canvas) {
      int centerWidth = getWidth() / 2;

      paint.setStyle(Paint.Style.FILL);
      paint.setColor(backgroundColor);
      canvas.drawCircle(centerWidth, centerWidth, endOuterRadius, paint);


      paint.setStyle(Paint.Style.FILL);
      paint.setColor(fillColor);
      // Both rectangles are cached on the first draw from the width at that moment, so a later
      // size change keeps the old bounds.
      if (squareBounds == null) {
         squareBounds = new RectF(centerWidth - endInnerSize, centerWidth - endInnerSize, centerWidth + endInnerSize, centerWidth + endInnerSize);
      }
      canvas.drawRoundRect(squareBounds, endCornerRadius, endCornerRadius, paint);

      paint.setStyle(Paint.Style.STROKE);
      paint.setColor(strokeColor);
      paint.setStrokeWidth(endStrokeWidth);
      canvas.drawCircle(centerWidth, centerWidth, endOuterRadius, paint);

      paint.setColor(arcColor);
      if (arcBounds == null) {
         arcBounds = new RectF(centerWidth - endOuterRadius, centerWidth - endOuterRadius, centerWidth + endOuterRadius, centerWidth + endOuterRadius);
      }
      // The sweep starts at 270 degrees, the top, and grows clockwise; with maxProgress 15, a
      // progress of 7.5 gives 180 degrees.
      canvas.drawArc(arcBounds, 270, progress / maxProgress * 360, false, paint);
   }

   private void setProgress(float currentProgress) {
      // Negative input throws IllegalArgumentException, and nothing is clamped or redrawn in that
      // case.
      if (currentProgress < 0) {
         throw new IllegalArgumentException("progress should not be less than 0");
      }
      // Values above maxProgress are capped; for example, 16 with a maximum of 15 stores 15.
      this.progress = currentProgress > maxProgress ? maxProgress : currentProgress;
      // postInvalidate lets the redraw be requested from the animator callback without calling
      // invalidate directly.
      postInvalidate();
   }

   public void startProgress() {
      state = STATE_PROGRESS;
      if (progressAnimator == null) {
         // Without a target object, this animator only emits float values from 0 up to maxProgress
         // into the update listener.
         progressAnimator = ObjectAnimator.ofFloat(0, maxProgress);
         progressAnimator.setInterpolator(new LinearInterpolator());
         progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
               setProgress(UnboxGuard.unboxFloat((Float) animation.getAnimatedValue()));
            }
         });
         // With the default of 15 seconds this is 15000 ms; when maxProgress is 15, progress then
         // rises by 1 each second under the linear interpolator.
         progressAnimator.setDuration(maxRecordTime * 1000);
         progressAnimator.start();
      } else {
         // start() begins from zero, so setCurrentPlayTime has to follow it to jump back to the
         // paused point.
         progressAnimator.start();
         progressAnimator.setCurrentPlayTime(pausedPlayTime);

      }


      // The progress callback fires on each startProgress call, both the first start and every
      // resume.
      handleListener.onRecordProgress();
   }

   public void pauseProgress() {
      if (progressAnimator != null) {
         // The play time has to be read before cancel, which stops the animator.
         pausedPlayTime = progressAnimator.getCurrentPlayTime();
         progressAnimator.cancel();
      }
   }

   @Override
   public void onClick(View v) {
      if (isFastClick()) {
         return;
      }

      // Without a listener, clicks do nothing and the state never leaves start.
      if (handleListener != null) {
         if (state == STATE_START) {
            state = STATE_RECORDING;
            if (expandAnimator == null) {
               expandAnimator = ObjectAnimator.ofFloat(0, 1);
               expandAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                  @Override
                  public void onAnimationUpdate(ValueAnimator animation) {
                     float ratio = UnboxGuard.unboxFloat((Float) animation.getAnimatedValue());
                     // Each value is start + (end - start) * ratio. With the defaults, an inner
                     // size going from 27 dp to 15 dp is 21 dp at ratio 0.5.
                     currentInnerSize = startInnerSize + (endInnerSize - startInnerSize) * ratio;
                     currentOuterRadius = startOuterRadius + (endOuterRadius - startOuterRadius) * ratio;
                     currentStrokeWidth = startStrokeWidth + (endStrokeWidth - startStrokeWidth) * ratio;
                     currentCornerRadius = startCornerRadius + (endCornerRadius - startCornerRadius) * ratio;
                     postInvalidate();
                  }
               });
               expandAnimator.addListener(new AnimatorListenerAdapter() {
                  @Override
                  public void onAnimationEnd(Animator animation) {
                     super.onAnimationEnd(animation);
                     // The sweep starts only if nothing has moved the state away from recording
                     // during the expansion.
                     if (state == STATE_RECORDING) {
                        startProgress();
                     }
                  }
               });
               expandAnimator.setDuration(300);
            }
            // onRecordStart fires right away, about 300 ms before the progress sweep and
            // onRecordProgress begin.
            expandAnimator.start();
            handleListener.onRecordStart();
         } else if (state == STATE_PROGRESS) {
            handleListener.onRecordStop();
            pauseProgress();
         }

      }
   }

   @Override
   protected void onDraw(Canvas canvas) {
      super.onDraw(canvas);
      switch (state) {
         case STATE_START: {
            drawStartState(canvas);
            break;
         }

         case STATE_RECORDING: {
            drawRecordingState(canvas);
            break;
         }

         case STATE_PROGRESS: {
            drawProgressState(canvas);
            break;
         }
      }

   }

   @Override
   protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
      int modeWidth = MeasureSpec.getMode(widthMeasureSpec);

      int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
      int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

      int width, height;
      // Any mode other than EXACTLY, including AT_MOST, uses the end-state diameter plus one
      // stroke width; the 44.5 dp radius and 5 dp stroke give 94 dp.
      if (modeWidth == MeasureSpec.EXACTLY) {
         width = sizeWidth;
      } else {
         width = (int) (endOuterRadius * 2 + endStrokeWidth);
      }

      if (modeHeight == MeasureSpec.EXACTLY) {
         height = sizeHeight;
      } else {
         height = (int) (endOuterRadius * 2 + endStrokeWidth);
      }

      setMeasuredDimension(width, height);
   }

   /**
    * Only affects the sweep if it is called before the first startProgress.
    */
   public void setMaxRecordTime(int second) {
      this.maxRecordTime = second;
   }

   /**
    * Callbacks that onClick and startProgress fire for start, progress start and stop.
    */
   public interface RecordHandleListener {
      void onRecordStart();

      void onRecordProgress();

      void onRecordStop();
   }

   /**
    * Must be set before clicks can change the state, since onClick checks it first.
    */
   private RecordHandleListener handleListener;

   public void setOnHandleListener(RecordHandleListener listener) {
      this.handleListener = listener;
   }
}
