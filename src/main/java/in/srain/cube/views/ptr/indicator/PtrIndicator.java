/*
 * Tracks the header's vertical position and the finger's press and move points for a
 * pull-to-refresh view, and answers position questions from them. onPress records the start. Each
 * onMove turns the finger's step into a damped offset that callers read through getOffsetY. The
 * caller then applies a new position with setCurrentPos, which keeps the previous value in
 * lastPos. The "hasJust" checks compare lastPos with currentPos, so each is true only on the one
 * update that crosses its boundary.
 */
package in.srain.cube.views.ptr.indicator;

import android.graphics.PointF;

public class PtrIndicator {

    /**
     * Pixel position that triggers refresh, derived from headerHeight and ratioToRefresh; for
     * example, a header of 100 with ratio 1.2 gives 120.
     */
    protected int offsetToRefresh = 0;
    private float offsetX;
    private float offsetY;
    private PointF lastPoint = new PointF();
    private int currentPos = 0;
    private int lastPos = 0;
    private int headerHeight;
    private int pressedPos = 0;
    private float pressX = 0;
    private float pressY = 0;
    private float currentX = 0;
    private float currentY = 0;
    private float ratioToRefresh = 1.2f;
    private float resistance = 1.7f;
    private boolean touching = false;
    /**
     * A negative value means no custom lock position, so getKeepHeaderPos falls back to
     * headerHeight.
     */
    private int keepHeaderPos = -1;

    public boolean hasJustReturnedToStart() {
        return lastPos != 0 && isAtStart();
    }

    public boolean isOverOffsetToRefresh() {
        return currentPos >= getOffsetToRefresh();
    }

    //当前坐标和 按下时坐标 不相同时
    public boolean isMovedSincePress() {
        return currentPos != pressedPos;
    }

    //是否在起点
    public boolean isAtStart() {
        return currentPos == 0;
    }

    //当前位置已经超过刷新位置且上次位置没超过刷新位置
    public boolean hasJustMovedOverRefresh() {
        return lastPos < getOffsetToRefresh() && currentPos >= getOffsetToRefresh();
    }

    //上次位置没有达到 头部已全部出现的位置，并且当前位置超过需要锁定位置（头部完整出现时的值）
    public boolean hasJustMovedOverHeader() {
        return lastPos < headerHeight && currentPos >= headerHeight;
    }

    //当前Y轴位置大于 保持刷新时 位置 大于当前头部完全显示时位置时
    public boolean isOverKeepHeaderPos() {
        return currentPos > getKeepHeaderPos();
    }

    //自定义 刷新时 头部锁定位置
    public void setKeepHeaderPos(int pos) {
        keepHeaderPos = pos;
    }

    //获取 刷新时 头部锁定位置
    public int getKeepHeaderPos() {
        return keepHeaderPos < 0 ? headerHeight : keepHeaderPos;
    }

    //当前位置是给定位置
    public boolean isAtPos(int pos) {
        return currentPos == pos;
    }

    //给定位置是否为负数
    public boolean isUnderStart(int pos) {
        return pos < 0;
    }

    //手势滑动距离 --相对于按下时
    public float getMoveDistanceX() {
        return currentX - pressX;
    }

    public float getMoveDistanceY() {
        return currentY - pressY;
    }

    public boolean isTouching() {
        return touching;
    }

    public float getResistance() {
        return resistance;
    }

    public void setResistance(float resistance) {
        this.resistance = resistance;
    }

    public void clearPressState() {
        touching = false;
        pressX = 0;
        pressY = 0;
        currentX = 0;
        currentY = 0;
    }

    private int markedPos = 0;

    public void markCurrentPos() {
        markedPos = currentPos;
    }

    public boolean isAboveMarkPos() {
        return currentPos >= markedPos;
    }

    protected void updateMoveOffset(float currentX, float currentY, float offsetX, float offsetY) {
        // Only the vertical step is damped: a 34 px finger move with resistance 1.7 becomes 20,
        // while the horizontal step passes through unchanged.
        float ox = offsetX;
        //计算y轴方向
        float oy = offsetY / resistance;
        setOffset(ox, oy);
    }

    //设置本次滑动 距离
    protected void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    //手指离开屏幕时刷新触发点 和 头部高宽比
    public void setRatioToRefresh(float ratio) {
        this.ratioToRefresh = ratio;
        // The cast truncates toward zero, so a header of 101 with ratio 1.2 gives 121.2, stored as
        // 121.
        this.offsetToRefresh = (int) (headerHeight * ratio);
    }

    public float getRatioToRefresh() {
        return ratioToRefresh;
    }

    public int getOffsetToRefresh() {
        return offsetToRefresh;
    }

    public void setOffsetToRefresh(int offset) {
        // Only offsetToRefresh feeds the checks here; the stored ratio matters again when
        // setHeaderHeight recomputes the offset from it.
        this.ratioToRefresh = headerHeight * 1.0f / offset;
        this.offsetToRefresh = offset;
    }

    public void onPress(float x, float y) {
        touching = true;
        pressedPos = currentPos;
        pressX = x;
        pressY = y;
        // Seeding lastPoint makes the first onMove step measure from the press point rather than
        // from an older touch.
        lastPoint.set(x, y);
    }

    public final void onMove(float x, float y) {
        // This is the step since the previous event, not since the press; getMoveDistanceX and
        // getMoveDistanceY give the total from the press.
        float offsetX = x - lastPoint.x;
        float offsetY = y - lastPoint.y;
        updateMoveOffset(x, y, offsetX, offsetY);
        lastPoint.set(x, y);
        currentX = x;
        currentY = y;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public int getLastPos() {
        return lastPos;
    }

    public int getCurrentPos() {
        return currentPos;
    }

    protected void onPosChange(int current, int last) {
    }

    //实现当前位置更新
    public final void setCurrentPos(int current) {
        // The old value must move to lastPos before currentPos changes; otherwise every "hasJust"
        // check would compare a value with itself.
        lastPos = currentPos;
        currentPos = current;
        onPosChange(current, lastPos);
    }

    //头部高度更新
    public void setHeaderHeight(int height) {
        headerHeight = height;
        // Keeps the pixel threshold in step with the new height, using the stored ratio.
        updateOffsetToRefresh();
    }

    protected void updateOffsetToRefresh() {
        this.offsetToRefresh = (int) (ratioToRefresh * headerHeight);
    }

    public void convertFrom(PtrIndicator ptrSlider) {
        // Copies only the positions and header height; ratio, threshold, resistance and touch
        // state stay this object's own.
        currentPos = ptrSlider.currentPos;
        lastPos = ptrSlider.lastPos;
        headerHeight = ptrSlider.headerHeight;
    }

    //是否越过最顶部
    public boolean isAboveStart() {
        return currentPos > 0;
    }

    //是否在最顶部之下
    public boolean isBelowStart() {
        return currentPos < 0;
    }

    //刚离开起点
    public boolean hasJustLeftStart() {
        return lastPos == 0 && isAboveStart();
    }
}
