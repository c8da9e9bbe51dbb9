/*
 * Public form of InternalLegoView; both constructors and getLegoContext forward to the superclass,
 * so all behavior is inherited.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.content.Context;
import android.util.AttributeSet;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

public class LegoView extends InternalLegoView {

    public LegoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LegoView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public LegoContext getLegoContext() {
        return super.getLegoContext();
    }

}
