/*
 * Multitype item binder that inflates send_home_card_holder cards and binds each AggregationItem
 * to a CardViewHolder. The constructor arguments and the current filters map go into every holder
 * it creates. Binding casts both holder and item, so it works only for AggregationItem data and
 * holders from createHolder.
 */
package com.valdanor.station.send_home;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.station.R;

import java.util.Map;

import me.drakeet.multitype.ItemViewBinder;

public class SendHomeAdapter extends ItemViewBinder<Object, RecyclerView.ViewHolder> {

    FragmentActivity activity;

    int position;

    private int mode;

    private final CardViewHolder.CardListener cardListener;

    private final CardViewHolder.ItemListener itemListener;

    /**
     * Read only when a holder is created. Holders made before a setFilters call were given the
     * earlier value.
     */
    Map<String, String> filters;

    public SendHomeAdapter(FragmentActivity activity, int position, int mode, CardViewHolder.CardListener cardListener, CardViewHolder.ItemListener itemListener) {
        super();
        this.activity = activity;
        this.position = position;
        this.mode = mode;
        this.cardListener = cardListener;
        this.itemListener = itemListener;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder u, Object o) {
        // A holder or item of another type throws ClassCastException here.
        bindHolder((CardViewHolder) u, (SendHomeData.AggregationItem) o);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        return createHolder(inflater, viewGroup);
    }

    protected CardViewHolder createHolder(LayoutInflater inflater, ViewGroup viewGroup) {
        // attachToRoot is false because RecyclerView adds item views itself.
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.send_home_card_holder, viewGroup, false);
        return new CardViewHolder(itemView, activity, filters, mode, position, cardListener, itemListener);
    }

    protected void bindHolder(CardViewHolder holder, SendHomeData.AggregationItem item) {
        holder.bind(item);
    }

    public void setFilters(Map<String, String> filters) {
        this.filters = filters;
    }
}
