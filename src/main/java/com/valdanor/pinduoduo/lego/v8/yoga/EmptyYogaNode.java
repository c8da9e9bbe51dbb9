/*
 * A YogaNode that keeps no state and does no layout. Every setter drops its argument, and every
 * getter returns a fixed default: zero sizes, zero-point YogaValues, AUTO alignment, ROW
 * direction, INHERIT direction and no children. Callers that hold it therefore see a childless,
 * zero-sized node whose layout results stay 0 whatever they set or calculate.
 */
package com.valdanor.pinduoduo.lego.v8.yoga;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaBaselineFunction;
import com.facebook.yoga.YogaDirection;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaUnit;
import com.facebook.yoga.YogaValue;
import com.facebook.yoga.YogaWrap;

public class EmptyYogaNode extends YogaNode {
    /**
     * Shared zero-point value returned by most YogaValue getters. getHeight and getMinWidth
     * instead build an equal new instance on each call.
     */
    static final YogaValue zeroValue = new YogaValue(0, YogaUnit.POINT);

    /**
     * The child is discarded, so getChildCount stays 0 after any number of adds.
     */
    @Override
    public void addChildAt(YogaNode child, int index) {
    }

    /**
     * Nothing is computed, so getLayoutWidth, getLayoutHeight, getLayoutX and getLayoutY still
     * return 0 afterwards.
     */
    @Override
    public void calculateLayout(float width, float height) {
    }

    /**
     * Both clone methods return null rather than a copy, so their result has to be null-checked
     * before use.
     */
    @Override
    public YogaNode cloneWithChildren() {
        return null;
    }

    @Override
    public YogaNode cloneWithoutChildren() {
        return null;
    }

    /**
     * srcNode is ignored; no style moves in either direction.
     */
    @Override
    public void copyStyle(YogaNode srcNode) {
    }

    /**
     * No flag is set, and isDirty keeps returning false.
     */
    @Override
    public void dirty() {
    }


    /**
     * Returns null for any index instead of throwing, in line with a child count of 0.
     */
    @Override
    public YogaNode getChildAt(int i) {
        return null;
    }

    @Override
    public int getChildCount() {
        return 0;
    }

    /**
     * Always null, because setData discards its argument.
     */
    @Override
    public Object getData() {
        return null;
    }

    /**
     * Flex, grow, shrink and basis all report zero, so this node neither grows nor shrinks in any
     * reading of its style.
     */
    @Override
    public float getFlex() {
        return 0;
    }

    @Override
    public YogaValue getFlexBasis() {
        return zeroValue;
    }

    @Override
    public float getFlexGrow() {
        return 0;
    }

    @Override
    public float getFlexShrink() {
        return 0;
    }


    /**
     * Borders, margins, paddings and positions read as zero for every edge, both in style and in
     * layout.
     */
    @Override
    public float getBorder(YogaEdge edge) {
        return 0;
    }


    @Override
    public YogaValue getHeight() {
        return new YogaValue(0, YogaUnit.POINT);
    }

    @Override
    public float getLayoutBorder(YogaEdge edge) {
        return 0;
    }

    /**
     * Reports INHERIT, the same as getStyleDirection, since no direction is ever resolved.
     */
    @Override
    public YogaDirection getLayoutDirection() {
        return YogaDirection.INHERIT;
    }

    @Override
    public float getLayoutHeight() {
        return 0;
    }

    @Override
    public float getLayoutMargin(YogaEdge edge) {
        return 0;
    }

    @Override
    public float getLayoutPadding(YogaEdge edge) {
        return 0;
    }

    @Override
    public float getLayoutWidth() {
        return 0;
    }

    @Override
    public float getLayoutX() {
        return 0;
    }

    @Override
    public float getLayoutY() {
        return 0;
    }

    @Override
    public YogaValue getMargin(YogaEdge edge) {
        return zeroValue;
    }


    /**
     * Max and min sizes report 0 points, not an undefined YogaValue.
     */
    @Override
    public YogaValue getMaxHeight() {
        return zeroValue;
    }

    @Override
    public YogaValue getMaxWidth() {
        return zeroValue;
    }

    @Override
    public YogaValue getMinHeight() {
        return zeroValue;
    }

    @Override
    public YogaValue getMinWidth() {
        return new YogaValue(0, YogaUnit.POINT);
    }


    /**
     * getOwner and getParent both return null; this node never records a parent.
     */
    @Override
    public YogaNode getOwner() {
        return null;
    }

    @Override
    public YogaValue getPadding(YogaEdge edge) {
        return zeroValue;
    }

    @Override
    public YogaNode getParent() {
        return null;
    }

    @Override
    public YogaValue getPosition(YogaEdge edge) {
        return zeroValue;
    }

    @Override
    public YogaPositionType getPositionType() {
        return YogaPositionType.RELATIVE;
    }

    @Override
    public YogaDirection getStyleDirection() {
        return YogaDirection.INHERIT;
    }

    @Override
    public YogaValue getWidth() {
        return zeroValue;
    }

    /**
     * Stays false, and markLayoutSeen changes nothing.
     */
    @Override
    public boolean hasNewLayout() {
        return false;
    }

    /**
     * Returns 0 for any argument, including null.
     */
    @Override
    public int indexOf(YogaNode child) {
        return 0;
    }

    @Override
    public boolean isBaselineDefined() {
        return false;
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    /**
     * Stays false even after setMeasureFunction, which discards its function; isBaselineDefined
     * behaves the same for setBaselineFunction.
     */
    @Override
    public boolean isMeasureDefined() {
        return false;
    }

    @Override
    public boolean isReferenceBaseline() {
        return false;
    }

    @Override
    public void markLayoutSeen() {
    }

    @Override
    public void print() {
    }

    /**
     * Returns null for any index, since nothing is ever stored.
     */
    @Override
    public YogaNode removeChildAt(int i) {
        return null;
    }

    /**
     * There is nothing to clear; every getter already returns its fixed value.
     */
    @Override
    public void reset() {
    }

    /**
     * Each setter from here down drops its argument; the matching getters below return fixed
     * values regardless.
     */
    @Override
    public void setAlignContent(YogaAlign alignContent) {
    }

    @Override
    public void setAlignItems(YogaAlign alignItems) {
    }

    @Override
    public void setAlignSelf(YogaAlign alignSelf) {
    }

    @Override
    public void setAspectRatio(float aspectRatio) {
    }

    @Override
    public void setBaselineFunction(YogaBaselineFunction baselineFunction) {
    }

    @Override
    public void setBorder(YogaEdge edge, float border) {
    }

    @Override
    public void setData(Object data) {
    }

    @Override
    public void setDirection(YogaDirection direction) {
    }

    @Override
    public void setDisplay(YogaDisplay display) {
    }

    @Override
    public void setFlex(float flex) {
    }

    @Override
    public void setFlexBasis(float flexBasis) {
    }

    @Override
    public void setFlexBasisAuto() {
    }

    @Override
    public void setFlexBasisPercent(float percent) {
    }

    @Override
    public void setFlexDirection(YogaFlexDirection flexDirection) {
    }

    @Override
    public void setFlexGrow(float flexGrow) {
    }

    @Override
    public void setFlexShrink(float flexShrink) {
    }

    @Override
    public void setHeight(float height) {
    }

    @Override
    public void setHeightAuto() {

    }

    @Override
    public void setHeightPercent(float percent) {
    }

    @Override
    public void setIsReferenceBaseline(boolean isReferenceBaseline) {
    }

    @Override
    public void setJustifyContent(YogaJustify justifyContent) {
    }

    @Override
    public void setMargin(YogaEdge edge, float margin) {
    }

    @Override
    public void setMarginAuto(YogaEdge edge) {
    }

    @Override
    public void setMarginPercent(YogaEdge edge, float percent) {
    }

    @Override
    public void setMaxHeight(float maxHeight) {
    }

    @Override
    public void setMaxHeightPercent(float percent) {
    }

    @Override
    public void setMaxWidth(float maxWidth) {
    }

    @Override
    public void setMaxWidthPercent(float percent) {
    }

    @Override
    public void setMeasureFunction(YogaMeasureFunction measureFunction) {
    }

    @Override
    public void setMinHeight(float minHeight) {
    }

    @Override
    public void setMinHeightPercent(float percent) {
    }

    @Override
    public void setMinWidth(float minWidth) {
    }

    @Override
    public void setMinWidthPercent(float percent) {
    }

    @Override
    public void setOverflow(YogaOverflow overflow) {

    }

    @Override
    public void setPadding(YogaEdge edge, float padding) {
    }

    @Override
    public void setPaddingPercent(YogaEdge edge, float percent) {
    }

    @Override
    public void setPosition(YogaEdge edge, float position) {
    }

    @Override
    public void setPositionPercent(YogaEdge edge, float percent) {
    }

    @Override
    public void setPositionType(YogaPositionType positionType) {
    }

    @Override
    public void setWidth(float width) {
    }

    @Override
    public void setWidthAuto() {
    }

    @Override
    public void setWidthPercent(float percent) {
    }

    @Override
    public void setWrap(YogaWrap wrap) {

    }

    /**
     * Content, item and self alignment all report AUTO.
     */
    @Override
    public YogaAlign getAlignContent() {
        return YogaAlign.AUTO;
    }

    @Override
    public YogaAlign getAlignItems() {
        return YogaAlign.AUTO;
    }

    @Override
    public YogaAlign getAlignSelf() {
        return YogaAlign.AUTO;
    }

    @Override
    public float getAspectRatio() {
        return 0;
    }

    /**
     * Display FLEX, direction ROW, justify FLEX_START, overflow VISIBLE and wrap NO_WRAP are
     * returned whatever was set.
     */
    @Override
    public YogaDisplay getDisplay() {
        return YogaDisplay.FLEX;
    }

    @Override
    public YogaFlexDirection getFlexDirection() {
        return YogaFlexDirection.ROW;
    }

    @Override
    public YogaJustify getJustifyContent() {
        return YogaJustify.FLEX_START;
    }

    @Override
    public YogaOverflow getOverflow() {
        return YogaOverflow.VISIBLE;
    }

    @Override
    public YogaWrap getWrap() {
        return YogaWrap.NO_WRAP;
    }
}
