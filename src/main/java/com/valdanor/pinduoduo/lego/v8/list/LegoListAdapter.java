/*
 * Extends the delegate adapter that joins several section adapters into one list, and adds lookups
 * from a global position to the cell and the section behind it. findAdapterByPosition returns a
 * pair of the section's observer, which knows its start position, and its adapter. Only
 * BaseCellAdapter sections yield cells; any other section, such as a footer, gives null.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.util.Pair;

import com.alibaba.android.vlayout.DelegateAdapter;
import com.alibaba.android.vlayout.VirtualLayoutManager;

import java.util.ArrayList;
import java.util.List;

public class LegoListAdapter extends DelegateAdapter {

    /**
     * 使用一个 LayoutManager 进行初始化
     *
     * @param layoutManager 用于 RecyclerView 的布局管理器
     */
    public LegoListAdapter(VirtualLayoutManager layoutManager, boolean showSticky) {
        super(layoutManager, showSticky);
    }

    public CellData getCellAt(int position) {

        Pair<AdapterDataObserver, Adapter> rangeWithAdapterAtPosition =
            findAdapterByPosition(position);


        if (rangeWithAdapterAtPosition == null) {
            return null;
        }

        Adapter adapter = rangeWithAdapterAtPosition.second;

        if (adapter instanceof BaseCellAdapter) {
            // Subtracting the section's start turns the global position into an index inside that
            // section; for example, global 7 in a section starting at 5 is cell 2.
            int position1 = position - rangeWithAdapterAtPosition.first.getStartPosition();
            return ((BaseCellAdapter) adapter).getCell(position1);
        }
        return null;
    }

    public List<String> getCellIds() {
        List<String> cellIds = new ArrayList<>();
        for (int i = 0; i < getAdaptersCount(); i++) {
            Adapter adapter = findAdapterByIndex(i);
            // Sections that are not cell adapters add nothing; each cell adds its template name,
            // so the list repeats a name once for every cell of that section.
            if (adapter instanceof BaseCellAdapter) {
                for (int j = 0; j < adapter.getItemCount(); j++) {
                    CellData cellData = ((BaseCellAdapter) adapter).getCell(j);
                    cellIds.add(cellData.getTemplateName());
                }
            }
        }

        return cellIds;
    }

    /**
     * 返回全局位置所在 section 的下标，找不到时返回 -1
     *
     * @param position 节点的全局位置
     */
    public int getSectionIndex(int position) {
        Pair<AdapterDataObserver, Adapter> rangeWithAdapterAtPosition =
            findAdapterByPosition(position);


        if (rangeWithAdapterAtPosition == null) {
            return -1;
        }

        Adapter adapter = rangeWithAdapterAtPosition.second;

        // Matches by reference while scanning in order, so the result is the adapter's slot in the
        // delegate list.
        for(int i = 0; i< getAdaptersCount(); i++) {
            if (findAdapterByIndex(i) == adapter) {
                return i;
            }
        }

        return -1;
    }
}
