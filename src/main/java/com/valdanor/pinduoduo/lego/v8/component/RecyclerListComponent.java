/*
 * Provides the same list component backed by a LegoRecyclerListView, plus one property that sets
 * the view's disable-native-cache flag. It swaps the view type only through createListView and
 * supplies its own node description. Apart from handling that one property on apply and clear, it
 * leaves all other behaviour to ListComponent.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.view.View;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.list.LegoV8ListView;
import com.valdanor.pinduoduo.lego.v8.list.recycler.LegoRecyclerListView;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

public class RecyclerListComponent extends ListComponent {

    /**
     * Uses the same name as the parent's description with a different number; getNodeDescription
     * returns this one.
     */
    static NodeDescription recyclerNodeDescription = new NodeDescription("list", 86);

    public RecyclerListComponent(LegoContext legoContext, Node node) {
        super(legoContext, node);
    }

    /**
     * Returns before the superclass when attr is null, so in that case neither ListComponent nor
     * the base class runs. The cache flag is set before super, so the view already holds it when
     * the superclass pushes the children.
     */
    @Override
    public void applyAttribute(final StyleState attr, IntSet changedProps) {
        if (attr == null) return;

        if(changedProps.contains(299) && mView instanceof LegoRecyclerListView){
            ((LegoRecyclerListView)mView).setDisableNativeCache(attr.disableNativeCache);
        }
        super.applyAttribute(attr, changedProps);
    }

    /**
     * Runs after the parent's resets and sets the disable flag back to false; the instanceof check
     * leaves any other view type untouched.
     */
    @Override
    protected void clearAttribute(IntSet changedProps, IntSet oldProps) {
        super.clearAttribute(changedProps, oldProps);
        for (int key : changedProps.toArray()) {
            switch (key) {
                case 299: {
                    if(mView instanceof LegoRecyclerListView){
                        ((LegoRecyclerListView)mView).setDisableNativeCache(false);
                    }
                    break;
                }
            }
        }
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return recyclerNodeDescription;
    }

    /**
     * Same body as the parent's; the different view type comes from the createListView override.
     */
    @Override
    protected View createView(LegoContext legoContext, Node node) {
        return createListView(legoContext,node);
    }

    @Override
    protected LegoV8ListView createListView(LegoContext legoContext, Node node) {
        LegoV8ListView listView=new LegoRecyclerListView(legoContext.getContext());
        listView.bind(legoContext,node);
        return listView;
    }

    public static class Factory implements ComponentFactory {

        @Override
        public BaseComponent create(LegoContext legoContext, Node node) {
            return createComponent(legoContext, node);
        }

        public RecyclerListComponent createComponent(LegoContext legoContext, Node node) {
            return new RecyclerListComponent(legoContext, node);
        }
    }
}
