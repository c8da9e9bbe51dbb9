/*
 * Drives the quick-input strip that sits above the keyboard. init must run first: it finds the
 * child views, creates the chip adapter and listens to the done button. bindEditText then hands
 * the target field to that adapter, and show makes the strip visible and attaches the adapter. A
 * tap on done sets a flag shared across the process and switches the bound field to the system
 * keyboard.
 */
package com.valdanor.station.uikit.keyboard;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;

/**
 * 键盘快捷输入面板
 */

public class KeyboardPanel implements View.OnClickListener {

    private View panelView;
    private FastSelectAdapter adapter;
    private View hintView;
    private RecyclerView listView;
    private View doneButton;
    private View closeView;
    private EditText targetEdit;
    private Context mContext;

    /**
     * Static, so one done tap is seen by every panel and by SoftInputUtil.bindSearchKeyboard,
     * which stops rebinding once it is set.
     */
    public static boolean doneClicked;

    /**
     * Must precede bindEditText; otherwise adapter is still null and the later init creates an
     * adapter with no target field.
     */
    public void init(View view) {
        mContext = view.getContext();
        listView = (RecyclerView) view.findViewById(R.id.station_keyboard_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        listView.setLayoutManager(layoutManager);
        adapter = new FastSelectAdapter();
        hintView = view.findViewById(R.id.station_keyboard_hint);
        doneButton = view.findViewById(R.id.station_keyboard_done_bt);
        doneButton.setOnClickListener(this);
        panelView = view.findViewById(R.id.view_keyboard_panel);
        closeView = view.findViewById(R.id.station_keyboard_close);
    }

    public void bindEditText(EditText editText) {
        targetEdit = editText;
        if (adapter != null) adapter.setTargetEdit(targetEdit);
    }

    /**
     * The adapter is attached here rather than in init, so chips are bound only once the panel is
     * shown.
     */
    public void show(int mobileState, int phoneType) {
        NullSafeOps.safeSetVisibility(panelView, View.VISIBLE);
        listView.setAdapter(adapter);
        NullSafeOps.safeSetVisibility(closeView, View.VISIBLE);
        NullSafeOps.safeSetVisibility(hintView, View.VISIBLE);
        NullSafeOps.safeSetVisibility(doneButton, View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.station_keyboard_done_bt) {
            doneClicked = true;
            // Passing true hides the custom keyboard and brings up the system soft input for the
            // field.
            if (targetEdit instanceof StationKeyboardEditText)
                ((StationKeyboardEditText) targetEdit).toggleKeyboard(true);
        }
    }
}
