package com.valdanor.pinduoduo.lego.bundle;

import com.alibaba.android.vlayout.layout.GridLayoutHelper;

/**
 * A grid section whose span sizes come from a SpanSizeProvider (the list asks its cells).
 */
public class LegoGridLayoutHelper extends GridLayoutHelper {

    public interface SpanSizeProvider {
        int getSpanSize(int position);
    }

    public LegoGridLayoutHelper(int spanCount) {
        super(spanCount);
    }

    public void setSpanSizeProvider(final SpanSizeProvider provider) {
        if (provider == null) {
            setSpanSizeLookup(null);
            return;
        }
        setSpanSizeLookup(new SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return provider.getSpanSize(position);
            }
        });
    }
}
