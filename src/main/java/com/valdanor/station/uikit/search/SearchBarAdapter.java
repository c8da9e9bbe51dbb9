/*
 * Binder for a search bar row: it inflates the top search layout and, on each bind, hands the
 * StationSearchView the hint, the search listener and the event tracking map. The bound item is
 * cast to String but not used. The hint comes from the constructor and falls back to a fixed
 * prompt when it is empty.
 */
package com.valdanor.station.uikit.search;

import me.drakeet.multitype.ItemViewBinder;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.station.R;
import com.valdanor.station.uikit.widgets.StationSearchView;

import java.util.Map;

public class SearchBarAdapter extends ItemViewBinder {

    private StationSearchView.SearchListener searchListener;
    String hint;

    public SearchBarAdapter(StationSearchView.SearchListener searchListener, String hint) {
        this.searchListener = searchListener;
        this.hint = hint;
    }

    /**
     * Read at bind time, so a map set after rows are bound reaches them only when they are bound
     * again; it stays null until set.
     */
    private Map<String, String> eventTrackMap;

    public void setEventTrackMap(Map<String, String> eventTrackMap) {
        this.eventTrackMap = eventTrackMap;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }

    protected SearchBarHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        return SearchBarHolder.create(inflater, parent, searchListener);
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        bindSearchBar((SearchBarHolder) holder, (String) item);
    }

    protected void bindSearchBar(SearchBarHolder holder, String item) {
        // TextUtils.isEmpty covers both a null and an empty hint.
        holder.bind(TextUtils.isEmpty(hint)?"输入取件码/运单号/手机后四位查询":hint, eventTrackMap);
    }

    static class SearchBarHolder extends RecyclerView.ViewHolder {
        private StationSearchView searchView;
        private StationSearchView.SearchListener searchListener;

        private SearchBarHolder(View itemView, StationSearchView.SearchListener searchListener) {
            super(itemView);
            searchView = (StationSearchView) itemView.findViewById(R.id.tv_search);
            this.searchListener = searchListener;
        }


        public static SearchBarHolder create(LayoutInflater inflater, ViewGroup parent, StationSearchView.SearchListener searchListener) {
            return new SearchBarHolder(inflater.inflate(R.layout.station_base_holder_top_serach, parent, false), searchListener);
        }

        /**
         * All three values are set on every bind, so a reused holder picks up a map that was
         * replaced through setEventTrackMap.
         */
        public void bind(String hint, Map<String, String> eventTrackMap) {
            searchView.setHint(hint);
            searchView.setSearchListener(searchListener);
            searchView.setEventTrackMap(eventTrackMap);
        }
    }


}
