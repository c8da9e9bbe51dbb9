package com.valdanor.station.rural.pkgs.abnormal;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-page adapter whose pages are views created by AbnormalViewComponent. Each view also serves
 * as the page's key object.
 */
public class AbnormalPagerAdapter extends PagerAdapter {
    /**
     * Components are stored at their page position as the pager instantiates them. onPageSelected
     * looks them up by page position in this list.
     */
    private List<AbnormalViewComponent> items = new ArrayList<>();

    public AbnormalPagerAdapter(Context context) {
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the created view itself, so identity comparison is enough.
        return view == o;
    }

    public void onPageSelected(int i) {
        // NullSafeOps.safeListGet guards the list access, but the result is dereferenced directly.
        // A position with no component yet in the list can still fail here.
        NullSafeOps.safeListGet(items, i).setPushStatusTab(i);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PatchResult patchResult = EfixPatchProxy.invoke3(container, position, this, 1659);
        if (patchResult.handled) {
            return patchResult.result;
        }
        // A new component is created and stored at its page position on every instantiation.
        // Nothing is removed from items here.
        AbnormalViewComponent component = new AbnormalViewComponent(container.getContext());
        while (items.size() <= position) {
            items.add(null);
        }
        items.set(position, component);
        return component.createView(container, position);
    }
}
