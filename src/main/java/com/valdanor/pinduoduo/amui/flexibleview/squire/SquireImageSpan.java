/*
 * Replacement span that reserves room in a line of text for an image described by a SquireEntity,
 * copying its size, margins, address and tap listener when built. Width and height are kept in dp
 * and turned into pixels with ScreenUtil.dip2px when measured. getSize sets the horizontal gap and
 * the line metrics, and SquireTextView later reads the getters to place an ImageView over that
 * gap.
 */
package com.valdanor.pinduoduo.amui.flexibleview.squire;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

public class SquireImageSpan extends ReplacementSpan {

    private String url;

    /**
     * Height and width are in dp, while the margins are used as pixel values without conversion.
     */
    private int height;
    private int width;
    private int marginLeft;
    private int marginRight;

    private SquireListener listener;

    public SquireImageSpan(SquireEntity entity) {
        this.height = entity.getHeight();
        this.width = entity.getWidth();
        this.marginLeft = entity.getMarginLeft();
        this.marginRight = entity.getMarginRight();
        this.url = entity.getUrl();
        this.listener = entity.getListener();
    }

    public String getUrl() {
        return url;
    }

    public int getHeight() {
        return height;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getWidth() {
        return width;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        PLog.i("SquireSpan", "draw text is %s, start is %s, end is %s, x is %s. top is %s, y is %s, bottom is %s",text,start,end,x,top,y,bottom);
        canvas.save();

        // Centres the image's pixel height in the line box: top 0, bottom 60 and a 20 dp height at
        // density 2 give (60 - 40) / 2 + 0 = 10.
        int transY = ((bottom - top) - ScreenUtil.dip2px(height)) / 2 + top;

        canvas.translate(x, transY);
        canvas.restore();
    }

    public SquireListener getListener() {
        return listener;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        PLog.i("SquireSpan", "getSize is %s", ScreenUtil.dip2px(width));
        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = ScreenUtil.dip2px(height);

            // Splits the image height around the baseline, shifted by a quarter of the font
            // height: a 60 px image and 40 px font give top 20 and bottom 40, so ascent -40 and
            // descent 20 span exactly 60 px.
            int top = drHeight / 2 - fontHeight / 4;
            int bottom = drHeight / 2 + fontHeight / 4;

            fm.ascent = -bottom;
            fm.top = fm.ascent;
            fm.bottom = top;
            fm.descent = top;
        }
        // Reserved width is the pixel width plus both margins, for example 16 dp at density 3 with
        // margins 4 and 4 gives 56.
        return ScreenUtil.dip2px(width) + marginLeft + marginRight;
    }
}
