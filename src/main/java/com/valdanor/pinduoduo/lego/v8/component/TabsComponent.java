/*
 * Backs a paged tab view: it builds a LegoViewPager with a LegoPageAdapter and a page-change
 * listener, then maps numbered style codes onto those three objects. applyAttribute pushes each
 * changed value to the adapter, the listener or the pager, and clearAttribute puts the same
 * targets back to fixed defaults. createPager, reached through createView, is the only place the
 * adapter and listener fields are assigned, so both attribute methods depend on the view having
 * been created first. When a page is selected, the listener runs the script held in selectNode
 * with the page index, while onPageChanged lets page code move the pager itself.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.facebook.yoga.YogaOverflow;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.view.viewPager.LegoPageAdapter;
import com.valdanor.pinduoduo.lego.v8.view.viewPager.LegoPageCallback;
import com.valdanor.pinduoduo.lego.v8.view.viewPager.LegoViewPager;

public class TabsComponent extends BaseComponent implements LegoPageCallback {
    /**
     * Single descriptor shared by every instance and returned by getNodeDescription.
     */
    static NodeDescription DESCRIPTION = new NodeDescription("tabs", 82);
    /**
     * The listener is registered once in createPager, so applyAttribute swaps the selection script
     * by writing its selectNode rather than adding a new listener.
     */
    TabsComponent.PageChangeListener pageListener;
    LegoPageAdapter pagerAdapter;

    public TabsComponent(LegoContext legoContext, Node rawNode) {
        super(legoContext, rawNode);

    }

    @Override
    public void applyAttribute(StyleState styleState, IntSet changeIntSet) {
        super.applyAttribute(styleState, changeIntSet);
        // Only codes present in changeIntSet are touched, and the others keep what the pager
        // already shows. The mView casts hold because createView returns the pager built by
        // createPager.
        for (int t : changeIntSet.toArray()) {
            switch (t) {
                case 227:
                    pagerAdapter.setCount(styleState.tabCount);
                    break;
                case 228:
                    pagerAdapter.setPageNode(styleState.pageNode);
                    break;
                case 229:
                    pageListener.selectNode = styleState.onTabChangeNode;
                    break;
                case 230:
                    ((LegoViewPager) mView).setDisableScroll(styleState.disableScroll);
                    break;
                case 231:
                    ((LegoViewPager) mView).setCurrentItem(styleState.currentTab);
                    break;
                // Hidden overflow turns child clipping on, and any other overflow value turns it
                // off.
                case 48:
                    ((LegoViewPager) mView).setClipChildren(styleState.overflow == YogaOverflow.HIDDEN);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void clearAttribute(IntSet oldSet, IntSet newSet) {
        super.clearAttribute(oldSet, newSet);
        // Every code in oldSet is reset to a fixed default: zero pages, no page node, no selection
        // script, scrolling enabled and the first tab.
        int[] array = oldSet.toArray();
        for (int i = 0, len = array.length; i < len; i++) {
            int t = array[i];
            switch (t) {
                case 227:
                    pagerAdapter.setCount(0);
                    break;
                case 228:
                    pagerAdapter.setPageNode(null);
                    break;
                case 229:
                    pageListener.selectNode = null;
                    break;
                case 230:
                    ((LegoViewPager) mView).setDisableScroll(false);
                    break;
                case 231:
                    ((LegoViewPager) mView).setCurrentItem(0);
                    break;
                default:
                    break;
            }
        }

    }

    @Override
    protected View createView(LegoContext legoContext, Node rawNode) {
        return createPager(legoContext, rawNode);
    }

    /**
     * Moves the pager directly and passes useAnimation through, so the caller chooses between a
     * smooth scroll and a jump.
     */
    @Override
    public void onPageChanged(int position, boolean useAnimation) {
        ((LegoViewPager) mView).setCurrentItem(position, useAnimation);
    }

    /**
     * Besides returning the pager, this sets the adapter and listener fields; a second call would
     * point both fields at fresh objects tied to the new pager.
     */
    protected LegoViewPager createPager(LegoContext legoContext, Node node) {
        LegoViewPager pager = new LegoViewPager(legoContext.getContext());
        pagerAdapter = new LegoPageAdapter(legoContext);
        pager.addOnPageChangeListener(pageListener = new TabsComponent.PageChangeListener(legoContext));
        pager.setAdapter(this.pagerAdapter);
        return pager;
    }

    /**
     * Scroll-state changes from the page callback need no handling here.
     */
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }

    public static class Factory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node rawNode) {
            return createTabsComponent(legoContext, rawNode);
        }

        public TabsComponent createTabsComponent(LegoContext legoContext, Node rawNode) {
            return new TabsComponent(legoContext, rawNode);
        }
    }

    /**
     * Bridges pager selection to script: selecting page 2 evaluates selectNode with a Parser.Node
     * holding 2 as its argument.
     */
    static class PageChangeListener implements ViewPager.OnPageChangeListener {
        LegoContext legoContext;
        Parser.Node selectNode;

        public PageChangeListener(LegoContext legoContext) {
            this.legoContext = legoContext;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // With no selection script set, page changes do nothing here; script errors are
            // printed and swallowed, so they do not propagate out of the pager callback.
            if (selectNode != null) {
                try {
                    legoContext.getScriptEngine().evaluateNodeWithArg(selectNode, new Parser.Node(position));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
