package com.alibaba.android.vlayout;

import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.util.SparseArray;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for vlayout's (not served) DelegateAdapter: one RecyclerView adapter made of section
 * adapters laid one after another. It maps each global position to its section adapter and the
 * position inside it, gives each section's view types their own global ids (or passes them through
 * when hasConsistItemType), forwards a section's change notifications with its start position, and
 * hands every section's LayoutHelper (with its range) to the VirtualLayoutManager.
 */
public class DelegateAdapter extends VirtualLayoutAdapter<RecyclerView.ViewHolder> {
    private final boolean mHasConsistItemType;
    private final List<Pair<AdapterDataObserver, Adapter>> mAdapters = new ArrayList<>();
    private int mTotal = 0;
    private int mIndexGen = 0;
    // global view type -> (section adapter, its own view type)
    private final SparseArray<Pair<Adapter, Integer>> mItemTypeAry = new SparseArray<>();

    public DelegateAdapter(VirtualLayoutManager layoutManager) {
        this(layoutManager, false);
    }

    public DelegateAdapter(VirtualLayoutManager layoutManager, boolean hasConsistItemType) {
        super(layoutManager);
        this.mHasConsistItemType = hasConsistItemType;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Pair<Adapter, Integer> typed = mItemTypeAry.get(viewType);
        if (typed != null) {
            return typed.first.onCreateViewHolder(parent, typed.second);
        }
        if (mHasConsistItemType) {
            for (Pair<AdapterDataObserver, Adapter> pair : mAdapters) {
                return pair.second.onCreateViewHolder(parent, viewType);
            }
        }
        throw new IllegalStateException("no adapter for view type " + viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Pair<AdapterDataObserver, Adapter> pair = findAdapterByPosition(position);
        if (pair == null) {
            return;
        }
        int local = position - pair.first.mStartPosition;
        pair.second.onBindViewHolder(holder, local);
        pair.second.onBindViewHolderWithOffset(holder, local, position);
    }

    @Override
    public int getItemCount() {
        return mTotal;
    }

    @Override
    public int getItemViewType(int position) {
        Pair<AdapterDataObserver, Adapter> pair = findAdapterByPosition(position);
        if (pair == null) {
            return RecyclerView.INVALID_TYPE;
        }
        int subType = pair.second.getItemViewType(position - pair.first.mStartPosition);
        if (mHasConsistItemType) {
            mItemTypeAry.put(subType, Pair.create(pair.second, subType));
            return subType;
        }
        // a section's own type in the low bits, its index in the high bits
        int type = (pair.first.mIndex << 16) | (subType & 0xFFFF);
        mItemTypeAry.put(type, Pair.create(pair.second, subType));
        return type;
    }

    @Override
    public long getItemId(int position) {
        Pair<AdapterDataObserver, Adapter> pair = findAdapterByPosition(position);
        if (pair == null) {
            return RecyclerView.NO_ID;
        }
        return pair.second.getItemId(position - pair.first.mStartPosition);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        // the holder's view type names the section adapter that made it
        Pair<Adapter, Integer> typed = mItemTypeAry.get(holder.getItemViewType());
        if (typed != null) {
            typed.first.onViewRecycled(holder);
        }
    }

    /** Replaces every section with the given adapters, in order. */
    public void setAdapters(List<Adapter> adapters) {
        clear();
        if (adapters == null) {
            adapters = Collections.emptyList();
        }
        for (Adapter adapter : adapters) {
            AdapterDataObserver observer = new AdapterDataObserver(0, mIndexGen++);
            adapter.registerAdapterDataObserver(observer);
            mAdapters.add(Pair.create(observer, adapter));
        }
        updateRanges();
    }

    public void addAdapters(int position, List<Adapter> adapters) {
        if (adapters == null || adapters.isEmpty()) {
            return;
        }
        if (position < 0) {
            position = 0;
        }
        if (position > mAdapters.size()) {
            position = mAdapters.size();
        }
        List<Adapter> all = new ArrayList<>();
        for (Pair<AdapterDataObserver, Adapter> pair : mAdapters) {
            all.add(pair.second);
        }
        all.addAll(position, adapters);
        setAdapters(all);
    }

    public void addAdapter(int position, Adapter adapter) {
        addAdapters(position, Collections.singletonList(adapter));
    }

    public void addAdapter(Adapter adapter) {
        addAdapter(mAdapters.size(), adapter);
    }

    public void removeAdapter(int adapterIndex) {
        if (adapterIndex < 0 || adapterIndex >= mAdapters.size()) {
            return;
        }
        List<Adapter> all = new ArrayList<>();
        for (Pair<AdapterDataObserver, Adapter> pair : mAdapters) {
            all.add(pair.second);
        }
        all.remove(adapterIndex);
        setAdapters(all);
    }

    public void clear() {
        for (Pair<AdapterDataObserver, Adapter> pair : mAdapters) {
            pair.second.unregisterAdapterDataObserver(pair.first);
        }
        mAdapters.clear();
        mItemTypeAry.clear();
        mTotal = 0;
        super.setLayoutHelpers(new ArrayList<LayoutHelper>());
    }

    public int getAdaptersCount() {
        return mAdapters.size();
    }

    /** The section adapter at the given section index, or null. */
    public Adapter findAdapterByIndex(int index) {
        if (index < 0 || index >= mAdapters.size()) {
            return null;
        }
        return mAdapters.get(index).second;
    }

    /** The section adapter holding the global position with its observer (start position), or null. */
    public Pair<AdapterDataObserver, Adapter> findAdapterByPosition(int position) {
        for (Pair<AdapterDataObserver, Adapter> pair : mAdapters) {
            int start = pair.first.mStartPosition;
            int count = pair.second.getItemCount();
            if (position >= start && position < start + count) {
                return pair;
            }
        }
        return null;
    }

    /** The position inside its section adapter of a global position, or -1. */
    public int findOffsetPosition(int absolutePosition) {
        Pair<AdapterDataObserver, Adapter> pair = findAdapterByPosition(absolutePosition);
        return pair == null ? -1 : absolutePosition - pair.first.mStartPosition;
    }

    private void updateRanges() {
        int start = 0;
        List<LayoutHelper> helpers = new ArrayList<>();
        for (int i = 0; i < mAdapters.size(); i++) {
            Pair<AdapterDataObserver, Adapter> pair = mAdapters.get(i);
            pair.first.mStartPosition = start;
            pair.first.mIndex = i;
            int count = pair.second.getItemCount();
            LayoutHelper helper = pair.second.onCreateLayoutHelper();
            if (helper != null) {
                helper.setItemCount(count);
                helper.setRange(start, start + count - 1);
                helpers.add(helper);
            }
            start += count;
        }
        mTotal = start;
        super.setLayoutHelpers(helpers);
    }

    /**
     * A section adapter: creates its views and names its LayoutHelper; binding also gets the global
     * position (offsetTotal).
     */
    public abstract static class Adapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        public abstract LayoutHelper onCreateLayoutHelper();

        protected void onBindViewHolderWithOffset(VH holder, int position, int offsetTotal) {
        }
    }

    /** Watches one section adapter; knows the section's index and global start position. */
    public class AdapterDataObserver extends RecyclerView.AdapterDataObserver {
        int mStartPosition;
        int mIndex;

        public AdapterDataObserver(int startPosition, int index) {
            this.mStartPosition = startPosition;
            this.mIndex = index;
        }

        public int getStartPosition() {
            return mStartPosition;
        }

        public int getIndex() {
            return mIndex;
        }

        @Override
        public void onChanged() {
            updateRanges();
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(mStartPosition + positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(mStartPosition + positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            int start = mStartPosition;
            updateRanges();
            notifyItemRangeInserted(start + positionStart, itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            int start = mStartPosition;
            updateRanges();
            notifyItemRangeRemoved(start + positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyItemMoved(mStartPosition + fromPosition, mStartPosition + toPosition);
        }
    }
}
