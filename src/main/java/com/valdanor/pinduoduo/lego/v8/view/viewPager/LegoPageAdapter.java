/*
 * Supplies the pages of a ViewPager by running a script node for each position and rendering the
 * resulting Node into a LegoRootViewV8. Built Nodes are kept per position with no size limit,
 * while rendered views sit in a small least-recently-used cache, so a revisited page reuses its
 * view or at least skips the script call. setPageNode swaps the script and drops both caches.
 * Because getItemPosition always answers POSITION_NONE, every notifyDataSetChanged makes the pager
 * rebuild its pages through instantiateItem.
 */
package com.valdanor.pinduoduo.lego.v8.view.viewPager;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.view.LegoRootViewV8;

import java.util.LinkedHashMap;
import java.util.Map;

public class LegoPageAdapter extends PagerAdapter {
    private LegoContext legoContext;
    private int count;
    private Parser.Node pageNode;

    /**
     * The map is access-ordered (third constructor argument true), so each get moves its entry to
     * the end. With the size check below, caching positions 0 to 4 and then 5 evicts whichever of
     * them was read least recently.
     */
    private Map<Integer, View> viewCache = new LinkedHashMap<Integer, View>(16, 0.75f, true) {
        // 这个方法默认是返回false 将它重写 在每次put的时候进行大小判定 决定要不要删除最老的
        @Override
        protected boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 5;
        }
    };

    /**
     * Not size-limited; only setPageNode clears it.
     */
    private SparseArray<Node> nodeCache = new SparseArray<>();

    View currentView;

    public LegoPageAdapter(LegoContext legoContext) {
        this.legoContext = legoContext;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A hit skips both the script call and rendering.
        View v = NullSafeOps.safeMapGet(viewCache, position);
        if (v != null) {
            container.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return v;
        }
        LegoRootViewV8 rootViewV8 = new LegoRootViewV8(container.getContext());
        rootViewV8.setLegoContext(legoContext);
        Node node = nodeCache.get(position);
        //当前缓存容量大小为5,view未命中时尝试复用缓存的node
        if (node == null) {
            try {
                // The position is passed to the script as its argument. A result whose userData is
                // not a Node is logged and not cached. A thrown exception, including one from a
                // null result, is only printed.
                Parser.Node retV = legoContext.getScriptEngine().evaluateNodeWithArg(pageNode, new Parser.Node(position));
                if (retV.userData instanceof Node) {
                    node = (Node) retV.userData;
                    nodeCache.put(position, node);
                } else {
                    legoContext.getLogger().e("LegoV8.Tabs", "LegoPageAdapter render failed");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // node may still be null here when the script failed or threw; the view is cached only
        // when a node was built.
        rootViewV8.render(node);
        if (node != null) {
            NullSafeOps.safeMapPut(viewCache, position, rootViewV8);
        }
        container.addView(rootViewV8, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return rootViewV8;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        if (object instanceof View) {
            // Keeps the page the pager currently treats as primary.
            currentView = (View) object;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Makes the pager destroy and re-create every page on notifyDataSetChanged; the caches
        // make that cheap.
        return POSITION_NONE;
    }

    public void setPageNode(Parser.Node pageNode) {
        this.pageNode = pageNode;
        // Both caches hold output of the old script, so they are emptied before the pager is told
        // to rebuild.
        viewCache.clear();
        nodeCache.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        // The caches are kept, so positions that still exist reuse their views and Nodes.
        this.count = count;
        notifyDataSetChanged();
    }
}
