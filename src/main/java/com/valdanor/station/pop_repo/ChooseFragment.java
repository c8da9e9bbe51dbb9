/*
 * Shows a list of PopReasonOption descriptions passed in the arguments, together with a title and
 * a selected value. The row whose option value equals "select" shows a check icon. Tapping a row
 * passes that option to the hosting activity, which must implement ValueConsumer<PopReasonOption>,
 * and then leaves the fragment. Rows are built in code. createContentView attaches the adapter
 * first, and onActivityCreated fills items, the title and selectedIndex afterwards.
 */
package com.valdanor.station.pop_repo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.R;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.pop_repo.component.UnderLineLinearlayout;
import com.valdanor.station.pop_repo.entity.PopReasonOption;

import java.util.ArrayList;
import java.util.List;

public class ChooseFragment extends PDDStationFragment implements View.OnClickListener {

    /**
     * Never replaced, only appended to, because the adapter reads this same list object.
     */
    private List<PopReasonOption> items = new ArrayList<>();
    private TextView titleView;
    private View closeButton;
    /**
     * Compared with each option's getValue(), not its position. Example: with select=3, the row
     * whose value is 3 is checked, wherever that row sits.
     */
    private int selectedIndex;
    private RecyclerView listView;

    private static class ChooseViewHolder extends RecyclerView.ViewHolder {

        private final View checkIcon;
        private final TextView titleText;

        public ChooseViewHolder(View itemView) {
            super(itemView);
            ViewGroup container = (ViewGroup) itemView;
            // Relies on createItemHolder adding the title first and the check view second.
            titleText = (TextView) container.getChildAt(0);
            checkIcon = container.getChildAt(1);
        }

        public void bind(String text, boolean isSelected) {
            NullSafeOps.safeSetText(titleText, text);
            // 0 and 8 are View.VISIBLE and View.GONE.
            NullSafeOps.safeSetViewVisibility(checkIcon, isSelected ? 0 : 8);
        }
    }

    private RecyclerView.Adapter<ChooseViewHolder> adapter = new RecyclerView.Adapter() {
        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(items);
        }


        public ChooseViewHolder createItemHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            UnderLineLinearlayout container = new UnderLineLinearlayout(context, null);
            // -1 is MATCH_PARENT, so rows span the full width at a fixed height of 54dp.
            container.setLayoutParams(new ViewGroup.LayoutParams(-1,
                    ScreenUtil.dip2px(54.0F)));
            container.setPadding(ScreenUtil.dip2px(16.0F), 0, 0, 0);
            // 16 is Gravity.CENTER_VERTICAL, which centres the text and icon vertically.
            container.setGravity(16);

            TextView titleText = new TextView(context);
            // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the size is 16dp.
            titleText.setTextSize(1, 16.0F);
            titleText.setTextColor(-15395562);
            // Zero width with weight 1 lets the title fill the leftover space, which pushes the
            // icon to the right edge.
            LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2);
            titleParams.weight = 1.0F;
            container.addView(titleText, titleParams);

            View checkIcon = new View(context);
            Drawable d = context.getResources().getDrawable(R.drawable.station_picture_select_ok);
            d.setTint(-1754301);
            checkIcon.setBackground(d);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(ScreenUtil.dip2px(22.0F),
                    ScreenUtil.dip2px(22.0F));
            iconParams.rightMargin = ScreenUtil.dip2px(16.0F);
            container.addView(checkIcon, iconParams);

            return new ChooseViewHolder(container);
        }

        public void bindItemHolder(ChooseViewHolder holder, int position) {
            PopReasonOption item = NullSafeOps.safeListGet(items, position);
            // safeListGet gives null for a missing item, and the row is then left unbound.
            if (item == null) return;

            boolean isSelected = item.getValue() == selectedIndex;
            holder.bind(item.getDesc(), isSelected);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemChosen(item);
                }
            });
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemHolder((ChooseViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemHolder(parent, viewType);
        }
    };

    private void initViews(View rootView) {
        titleView = rootView.findViewById(R.id.tv_title);
        closeButton = rootView.findViewById(R.id.station_to_cancel_act_scan_induction);
        if (closeButton != null) {
            closeButton.setOnClickListener(this);
        }

        listView = rootView.findViewById(R.id.rv_choose_list);
        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        listView.setAdapter(adapter);
    }

    private void onItemChosen(PopReasonOption item) {
        // This cast throws ClassCastException if the host activity does not implement
        // ValueConsumer.
        ValueConsumer<PopReasonOption> listener = (ValueConsumer<PopReasonOption>) getActivity();
        listener.accept(item);
        // The fragment leaves only after the activity has received the choice.
        goBack();
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.choose_fragment, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args == null) return;

        // This cast throws if "data" holds something that is not a List. A missing key leaves
        // items empty.
        List<PopReasonOption> chooseItems = (List<PopReasonOption>) args.getSerializable("data");
        if (chooseItems != null) {
            items.addAll(chooseItems);
        }

        String title = args.getString("title");
        if (!TextUtils.isEmpty(title)) {
            NullSafeOps.safeSetText(titleView, title);
        }

        // getInt returns 0 when "select" is absent, so the option whose value is 0 is marked.
        selectedIndex = args.getInt("select");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.station_to_cancel_act_scan_induction) {
            goBack();
        }
    }
}
