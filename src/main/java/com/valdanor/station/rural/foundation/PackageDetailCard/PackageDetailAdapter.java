/*
 * Binds DeliveryOrder items into a multitype RecyclerView list. onCreateViewHolder inflates the
 * package row and builds a PackageDetailCardHolder from the activity, callback, width, card type
 * and action listener given to the constructor. onBindViewHolder casts each item and hands it to
 * the holder's bindPackage. Each holder keeps the trackInfo map it received when it was created.
 */
package com.valdanor.station.rural.foundation.PackageDetailCard;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import me.drakeet.multitype.ItemViewBinder;

import com.valdanor.station.R;
import com.valdanor.station.rural.foundation.PackageDetailCard.Entity.DeliveryOrder;

import java.util.Map;

public class PackageDetailAdapter extends ItemViewBinder {

    private final FragmentActivity activity;
    private final PackageDetailCallback callback;
    private final int maxWidth;
    private int cardType;
    private final PackageDetailCardHolder.CardActionListener actionListener;
    private Map<String, String> trackInfo;

    public PackageDetailAdapter(FragmentActivity activity, PackageDetailCallback callback, int maxWidth, int cardType, PackageDetailCardHolder.CardActionListener actionListener) {
        this.activity = activity;
        this.callback = callback;
        this.maxWidth = maxWidth;
        this.cardType = cardType;
        this.actionListener = actionListener;
    }

    protected PackageDetailCardHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
        // Inflates with the parent's context and does not attach the row, because RecyclerView
        // attaches rows itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rural_package_search_item, parent, false);
        // Only holders created after setTrackInfo receive the map, so call setTrackInfo before the
        // list first lays out.
        return new PackageDetailCardHolder(itemView, activity, trackInfo, maxWidth, callback, cardType, actionListener);
    }

    protected void bindItem(PackageDetailCardHolder holder, DeliveryOrder item) {
        holder.bindPackage(item);
    }

    public void setTrackInfo(Map<String, String> trackInfo) {
        this.trackInfo = trackInfo;
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, Object item) {
        // Items registered for this binder must be DeliveryOrder, or the cast throws
        // ClassCastException.
        bindItem((PackageDetailCardHolder) holder, (DeliveryOrder) item);
    }

    @Override
    protected RecyclerView.ViewHolder onCreateViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return createHolder(inflater, parent);
    }
}
