/*
 * Wraps a horizontal RecyclerView of icon tags inside a ConstraintLayout that is inflated from
 * XML. Both constructors run the same setup, which wires an IconTagAdapter, a left-to-right linear
 * layout and the 3dp spacing decoration. setData passes the list straight to the adapter.
 */
package com.valdanor.station.biztools.commodity.ui.icon;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.GoodsListResponse;

import java.util.List;

public class IconTagContainer extends ConstraintLayout {
    private Context context;

    private IconTagAdapter adapter;
    private RecyclerView recyclerView;

    public IconTagContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public IconTagContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        // Attaching to this view makes the inflated RecyclerView a child, which the findViewById
        // on the next line depends on.
        LayoutInflater.from(context).inflate(R.layout.icon_tag_container,this, true);

        recyclerView = findViewById(R.id.rv_icons);
        adapter = new IconTagAdapter();
        recyclerView.setAdapter(adapter);

        // Horizontal and not reversed, so the tags run left to right in list order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new IconTagItemDecoration());
    }

    public void setData(List<GoodsListResponse.IconTag> iconTags) {
        adapter.setData(iconTags);
    }

}
