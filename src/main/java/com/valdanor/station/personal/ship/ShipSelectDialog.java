/*
 * Dialog that lists ships with a search box and passes the tapped ship to a ShipSelectListener.
 * The caller sets the listener and the full list before the view is built, because initViews hands
 * both to a new ShipListAdapter only once. Each text change runs doSearch, which filters the full
 * list by name and gives the adapter the filtered list plus the typed text for highlighting. While
 * the search box has focus, the history section is hidden and the cancel text and clear icon are
 * shown.
 */
package com.valdanor.station.personal.ship;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ShipSelectDialog extends StationBaseDialog {

    private RecyclerView recyclerView;

    /**
     * Full, unfiltered list; every search filters from this list, and an empty query shows it
     * again.
     */
    private List<ShipListResponse.ShipInfo> shipList;
    private ShipListAdapter shipAdapter;

    private EditText searchEdit;
    private TextView cancelText;
    private LinearLayout historyLayout;
    private ImageView clearIcon;
    private View closeView;

    private ShipSelectListener listener;

    public interface ShipSelectListener {
        void onShipSelected(ShipListResponse.ShipInfo shipInfo);
    }

    public ShipSelectDialog() {
        shipList = new ArrayList<>();
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.dialog_ship_list, parent, false);
        initViews(view);
        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // ADJUST_PAN moves the window up instead of resizing it when the keyboard opens, so
            // the search box stays visible.
            dialogWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        return dialog;
    }

    private void initViews(View view) {
        recyclerView = view.findViewById(R.id.ship_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        shipAdapter = new ShipListAdapter();
        // The listener is passed to the adapter only here, so a setListener call made after the
        // view exists does not reach the adapter.
        if (listener != null) {
            shipAdapter.setListener(listener);
        }
        recyclerView.setAdapter(shipAdapter);
        ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // 屏幕较矮时限制列表高度
        if (ScreenUtil.dip2px(546.0f) > ScreenUtil.getScreenHeight() && AbTest.isTrue("ab_fix_height", true)) {
            // Runs only when 546dp is taller than the screen and AbTest.isTrue("ab_fix_height",
            // true) holds; e.g. a 1000px screen at 2x density gives 1092px > 1000px, so the list
            // becomes 1000 - 300 = 700px high.
            layoutParams.height = (int) (ScreenUtil.getScreenHeight() - ScreenUtil.dip2px(150.0f));
            recyclerView.setLayoutParams(layoutParams);
        }
        // Shows the whole list with no highlight until the user types.
        shipAdapter.setShipList(shipList);

        closeView = view.findViewById(R.id.close_img);
        closeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissAllowingStateLoss();
            }
        });
        cancelText = view.findViewById(R.id.cancel_text);
        // The cancel text starts hidden and appears only while the search box has focus.
        cancelText.setVisibility(View.GONE);
        searchEdit = view.findViewById(R.id.edit_search);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence chars, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence chars, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the clears done by the clear icon and the
                // cancel text, so clearing the box shows the full list again.
                doSearch();
            }
        });
        clearIcon = view.findViewById(R.id.clear_img);
        clearIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.getText().clear();
            }
        });
        cancelText = view.findViewById(R.id.cancel_text);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchEdit.getText().clear();
                // Dropping focus also fires the focus listener below, which hides cancel and clear
                // and shows the history section again.
                searchEdit.clearFocus();
            }
        });
        historyLayout = view.findViewById(R.id.search_history);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                cancelText.setVisibility(b ? View.VISIBLE : View.GONE);
                NullSafeOps.safeSetImageVisibility(clearIcon, b ? View.VISIBLE : View.GONE);
                historyLayout.setVisibility(b ? View.GONE : View.VISIBLE);
            }

        });


    }

    private void doSearch() {
        PLog.i("ShipSelectDialog", "doSearch: " + searchEdit.getText().toString());
        // An empty query shows the full list and resets the highlight keyword.
        if (TextUtils.isEmpty(searchEdit.getText().toString())) {
            shipAdapter.setShipList(shipList);
            return;
        }

        List<ShipListResponse.ShipInfo> searchList = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(shipList);
        while (iterator.hasNext()) {
            ShipListResponse.ShipInfo shipInfo = (ShipListResponse.ShipInfo) iterator.next();
            // Matching is a case-sensitive substring test on the name; e.g. the query "Ex" keeps
            // "Sea Express" but not "sea express". Ships with empty names are skipped.
            if (!TextUtils.isEmpty(shipInfo.shipName) && shipInfo.shipName.contains(searchEdit.getText())) {
                searchList.add(shipInfo);
            }
        }
        // Passing the typed text lets each row color its first match.
        shipAdapter.updateList(searchList, searchEdit.getText().toString());
    }


    public void setListener(ShipSelectListener listener) {
        this.listener = listener;
    }


    /**
     * Keeps the reference. If it is set after the view is built, later searches filter the new
     * list, but the rows already shown do not change until the next search.
     */
    public void setShipList(List<ShipListResponse.ShipInfo> shipList) {
        this.shipList = shipList;
    }

}
