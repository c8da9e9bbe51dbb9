/*
 * Wraps a horizontal RecyclerView of text tags inside a ConstraintLayout that is inflated from
 * XML. Both constructors share one setup, which attaches a TextTagAdapter, a left-to-right linear
 * layout and the 6dp spacing decoration. setData forwards the list and the stored context to the
 * adapter, which trims the list to what fits before showing it.
 */
package com.valdanor.station.biztools.commodity.ui.text;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.GoodsListResponse;

import java.util.List;

public class TextTagContainer extends ConstraintLayout {
    private Context context;

    private TextTagAdapter adapter;
    private RecyclerView recyclerView;

    public TextTagContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    public TextTagContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
    }

    private void initialize(Context context) {
        this.context = context;
        // Inflating with attach set to true adds rv_texts as a child, so the findViewById that
        // follows can find it.
        LayoutInflater.from(context).inflate(R.layout.text_tag_container,this, true);

        recyclerView = findViewById(R.id.rv_texts);
        adapter = new TextTagAdapter();
        recyclerView.setAdapter(adapter);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new TextTagItemDecoration());

    }

    public void setData(List<GoodsListResponse.TextTag> textTags) {
        // The context stored during initialize is passed along, and a null list is ignored by the
        // adapter.
        adapter.setData(context, textTags);
    }

}
