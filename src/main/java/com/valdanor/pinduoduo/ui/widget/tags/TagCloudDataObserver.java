/*
 * Forwards adapter change notifications to a refreshable target; TagCloudLayout registers one on
 * its adapter, so each onChanged calls refresh.
 */
package com.valdanor.pinduoduo.ui.widget.tags;

import android.database.DataSetObserver;

public class TagCloudDataObserver extends DataSetObserver{
    private TagCloudRefreshable refreshable;

    public TagCloudDataObserver(TagCloudRefreshable refreshable) {
        this.refreshable = refreshable;
    }

    @Override
    public void onChanged() {
        refreshable.refresh();
    }
}
