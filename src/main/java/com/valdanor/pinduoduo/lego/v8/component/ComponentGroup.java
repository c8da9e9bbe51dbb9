/*
 * Keeps three lists in step as children are added, inserted, replaced, detached or removed:
 * mChildren, the container view's children and, when asked, the origin node's element list. Every
 * add path sets the child's parent, adds it to mChildren, and adds its view with params from
 * getChildLayoutParams. The public add paths then call reorderByZIndex, which raises children to
 * the front in ascending zIndex when any child has a nonzero zIndex. Removal paths clear the
 * parent and call onComRemoved, which a group forwards down its whole subtree. Subclasses supply
 * the container view and createLayoutParams.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.view.LegoAbsoluteLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public abstract class ComponentGroup<T extends ViewGroup, L extends ViewGroup.LayoutParams> extends BaseComponent<T>
{
    public ComponentGroup(LegoContext context, Node node)
    {
        super(context, node);
    }

    @Override
    public void addChildComponent(BaseComponent component, boolean syncToState)
    {
        // The view is added before the node update. If that update throws, the child stays in the
        // view and in mChildren but not in the origin node.
        addChildView(component);
        if (syncToState)
        {
            try
            {
                // With syncToState false only the view side changes, as replaceChild uses through
                // insertChild.
                getOriginNode().addElement(component.getOriginNode());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The reorder runs after every single add, so appending N children scans the child list N
        // times.
        reorderByZIndex();
    }

    @Override
    public void addChildComponentBatch(BaseComponent<?>[] children)
    {
        // Unlike addChildComponent, the batch leaves the origin node untouched and reorders only
        // once, after all children are added.
        for (int i = 0; i < children.length; i++)
        {
            BaseComponent component = children[i];
            component.setParent(this);
            mChildren.add(component);
            // Appending keeps the batch in array order after views already present.
            getContainerView().addView(component.getView(), getChildLayoutParams(component));
        }
        reorderByZIndex();
    }

    @Override
    public void append(List<BaseComponent> components)
    {
        // Each component is appended at the end and mirrored into the origin node, in list order.
        Iterator iterator = NullSafeOps.safeListIterator(components);
        while (iterator.hasNext())
        {
            addChildComponent((BaseComponent) iterator.next(), true);
        }
    }

    @Override
    public void applyAttribute(StyleState style, IntSet dirtyAttribute)
    {
        super.applyAttribute(style, dirtyAttribute);
    }

    @Override
    public void attachComToParent(BaseComponent com, int position)
    {
        com.setParent(this);
        // The view is reattached only when the container is a YogaLayoutV8 or a
        // LegoAbsoluteLayout. For any other container only mChildren changes.
        NullSafeOps.safeListAdd(mChildren, position, com);

        if (getContainerView() instanceof YogaLayoutV8)
        {
            ((YogaLayoutV8) getContainerView()).attachViewToParent(com.getView(), position, getChildLayoutParams(com));
        }
        else if (getContainerView() instanceof LegoAbsoluteLayout)
        {
            ((LegoAbsoluteLayout) getContainerView()).attachViewToParent(com.getView(), position, getChildLayoutParams(com));
        }
    }

    @Override
    public void detachAllComFromParent()
    {
        // Parents are cleared before the list is emptied. onComRemoved is not called here;
        // removeDetachedCom does that for each detached child it finishes.
        Iterator iterator = NullSafeOps.safeListIterator(mChildren);
        while (iterator.hasNext())
        {
            ((BaseComponent) iterator.next()).setParent(null);
        }

        mChildren.clear();

        if (getContainerView() instanceof YogaLayoutV8)
        {
            ((YogaLayoutV8) getContainerView()).detachAllViewsFromParent();
        }
        else if (getContainerView() instanceof LegoAbsoluteLayout)
        {
            ((LegoAbsoluteLayout)getContainerView()).detachAllViewsFromParent();
        }
    }

    abstract L createLayoutParams();

    /**
     * By default each child gets fresh params from createLayoutParams; AbsoluteComponent overrides
     * this to reuse a child's cached params.
     */
    L getChildLayoutParams(BaseComponent component)
    {
        return createLayoutParams();
    }

    public void addChildView(BaseComponent child)
    {
        child.setParent(this);
        mChildren.add(child);
        getContainerView().addView(child.getView(), getChildLayoutParams(child));
    }

    public void insertChild(BaseComponent child, int index, boolean syncToState)
    {
        // An index equal to the size appends. Any index outside 0..size returns without changing
        // anything.
        if (index < 0 || index > NullSafeOps.safeListSize(mChildren))
        {
            return;
        }
        child.setParent(this);
        NullSafeOps.safeListAdd(mChildren, index, child);

        getContainerView().addView(child.getView(), index, getChildLayoutParams(child));

        if (syncToState)
        {
            try
            {
                // Uses the same index as mChildren, so the node elements match the child order
                // only if the two lists already matched.
                getOriginNode().getElements().add(index, child.getOriginNode());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        reorderByZIndex();
    }

    @Override
    public BaseComponent insertBefore(BaseComponent component, BaseComponent anchor)
    {
        if (anchor != null)
        {
            // Matches the anchor by identity. If the anchor is not a child, the component is not
            // added but is still returned.
            int index = -1;
            for (int i = 0; i < NullSafeOps.safeListSize(mChildren); i++)
            {
                if (NullSafeOps.safeListGet(mChildren, i) == anchor)
                {
                    index = i;
                    break;
                }
            }
            if (index != -1)
            {
                insertChild(component, index, true);
            }
        }
        else
        {
            addChildComponent(component, true);
        }
        return component;
    }

    /**
     * 对根据zIndex进行重排序
     */
    public void reorderByZIndex()
    {
        // 没有子元素直接返回
        if (mChildren == null)
        {
            return;
        }
        // Skips the sort when every child has zIndex 0, which leaves insertion order as drawing
        // order.
        boolean hasZIndexAttr = false;
        Iterator iterator = NullSafeOps.safeListIterator(mChildren);

        while (iterator.hasNext())
        {
            if (((BaseComponent) iterator.next()).getZIndex() != 0)
            {
                hasZIndexAttr = true;
                break;
            }
        }

        if (!hasZIndexAttr)
        {
            return;
        }
        // 组装数据
        ArrayList<BaseComponent> list = new ArrayList<>(mChildren);
        // 排序
        Collections.sort(list, new Comparator()
        {

            // Sorts in ascending order. Collections.sort is stable, so children with equal zIndex
            // keep their mChildren order.
            public int compareZIndex(BaseComponent o1, BaseComponent o2)
            {
                return o1.getZIndex() - o2.getZIndex();
            }

            public int compare(Object o1, Object o2)
            {
                return compareZIndex((BaseComponent) o1, (BaseComponent) o2);
            }
        });
        // View重新排序
        iterator = NullSafeOps.safeListIterator(list);

        while (iterator.hasNext())
        {
            BaseComponent component = (BaseComponent) iterator.next();
            // Raising each view in ascending order leaves the highest zIndex last in the
            // container, drawn on top; mChildren keeps its own order. Example: A(2), B(0), C(1)
            // are raised as B, C, A, giving view order B, C, A.
            component.mView.bringToFront();
        }
        getContainerView().invalidate();
    }

    public void removeChildView(BaseComponent com)
    {
        // Changes only the list and the view; removeChild calls this and also updates the origin
        // node.
        mChildren.remove(com);
        getContainerView().removeView(com.getView());
        com.setParent(null);
        com.onComRemoved();
    }

    public void replaceChild(BaseComponent originComponent, BaseComponent newComponent)
    {
        // The old child is fully removed and the new one takes its index. Because insertChild gets
        // syncToState false, the origin node is not changed. An unknown originComponent is only
        // logged.
        if (mChildren.contains(originComponent))
        {
            int index = mChildren.indexOf(originComponent);
            originComponent.setParent(null);
            mChildren.remove(originComponent);
            getContainerView().removeView(originComponent.getView());
            originComponent.onComRemoved();
            insertChild(newComponent, index, false);
        }
        else
        {
            LegoLog.info("BaseComponentGroup", "replaceComponent originComponent not found");
        }
    }

    ViewGroup getContainerView()
    {
        return (ViewGroup) mView;
    }

    @Override
    protected void onComRemoved()
    {
        // Forwards the removal to every child; each child that is a group forwards it again, so
        // the whole subtree is notified. Errors are printed.
        super.onComRemoved();
        try
        {
            Iterator iterator = mChildren.iterator();
            while (iterator.hasNext())
            {
                ((BaseComponent) iterator.next()).onComRemoved();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void prepend(List<BaseComponent> components)
    {
        // Walks backward inserting at index 0, so the given order stays in front of existing
        // children. For example, prepending [A, B] to [C] inserts B, then A, giving A, B, C.
        int i = NullSafeOps.safeListSize(components) - 1;
        while (i >= 0)
        {
            insertChild(NullSafeOps.safeListGet(components, i), 0, true);
            i--;
        }
    }

    @Override
    public void removeAllComponent()
    {
        // Views go first, then each child is unparented and notified, then the list is emptied;
        // the origin node is not touched.
        getContainerView().removeAllViews();
        Iterator iterator = NullSafeOps.safeListIterator(mChildren);
        while (iterator.hasNext())
        {
            BaseComponent component = (BaseComponent) iterator.next();
            component.setParent(null);
            component.onComRemoved();
        }
        mChildren.clear();
    }

    @Override
    public BaseComponent removeChild(BaseComponent component)
    {
        if (component == null)
        {
            return null;
        }
        // Only this group's own children are removed; a null or foreign component returns null and
        // changes nothing.
        if (mChildren.contains(component))
        {
            removeChildView(component);
            try
            {
                getOriginNode().getElements().remove(component.getOriginNode());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            return component;
        }
        return null;
    }

    @Override
    public void removeDetachedCom(BaseComponent child)
    {
        // Finishes removing a view detached by detachAllComFromParent. The view is removed only
        // for these two container types, but onComRemoved runs in every case.
        if (getContainerView() instanceof YogaLayoutV8)
        {
            ((YogaLayoutV8) getContainerView()).removeDetachedView(child.mView, false);
        }
        else if (getContainerView() instanceof LegoAbsoluteLayout)
        {
            ((LegoAbsoluteLayout)getContainerView()).removeDetachedView(child.mView, false);
        }
        child.onComRemoved();
    }
}
