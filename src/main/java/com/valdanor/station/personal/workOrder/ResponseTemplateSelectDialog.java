/*
 * Dialog that lists response templates, marks the one whose type equals the selected id, and
 * passes a tapped template to a callback. Rows read the values from setTemplates and setSelectedId
 * when they bind, so both should be set before the dialog's view is created. onViewCreated wires
 * the close button and an anonymous adapter over the templates field.
 */
package com.valdanor.station.personal.workOrder;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.station.R;
import com.valdanor.station.personal.PersonalInfoEntity;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

import java.util.List;
import java.util.Objects;

public class ResponseTemplateSelectDialog extends StationBaseDialog {

    private List<PersonalInfoEntity.TemplateItem> templates;
    /**
     * Receives the tapped template; it has to be set through setTemplates before any row is
     * tapped, since onItemClick calls it directly.
     */
    private ValueConsumer<PersonalInfoEntity.TemplateItem> callback;
    private View closeView;
    private RecyclerView templateRecyclerView;
    /**
     * Compared against each template's type to decide which row is shown as selected.
     */
    private String selectedId;


    public void setTemplates( List<PersonalInfoEntity.TemplateItem> templates, ValueConsumer<PersonalInfoEntity.TemplateItem> callbackValue) {
        this.templates = templates;
        this.callback = callbackValue;
    }

    public void setSelectedId(String id) {
        this.selectedId = id;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup v) {
        return inflater.inflate(R.layout.response_tmplate_select_dialog_layout, v, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        templateRecyclerView = view.findViewById(R.id.recycler_templates);
        templateRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        closeView = view.findViewById(R.id.response_tmplate_select_dialog_close);
        // Closing only dismisses the dialog; the callback is not called.
        closeView.setOnClickListener(v -> dismissDialog(v));

        templateRecyclerView.setAdapter(new RecyclerView.Adapter() {
            @Override
            public int getItemCount() {
                // Reads the templates field on each call, so the row count follows the list given
                // to setTemplates.
                return NullSafeOps.safeListSize(templates);
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new TemplateViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.response_template_item, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TemplateViewHolder) holder).bind(NullSafeOps.safeListGet(templates, position));
            }
        });
        templateRecyclerView.getAdapter().notifyDataSetChanged();
    }

    private void dismissDialog(View view) {
        dismiss();
    }

    class TemplateViewHolder extends RecyclerView.ViewHolder {

        protected TextView titleView;
        protected ImageView checkIcon;
        public TemplateViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.response_template_title);
            checkIcon = itemView.findViewById(R.id.iv_response_template);
        }

        public void bind(PersonalInfoEntity.TemplateItem templateItem) {
            // Objects.equals treats two nulls as equal, so a null selectedId marks any row whose
            // type is also null.
            if (Objects.equals(templateItem.getType(), selectedId)) {
                // The selected row gets the main color and a visible check; other rows get the
                // default text color and a hidden check, which also resets recycled rows.
                titleView.setTextColor(getResources().getColor(R.color.pdd_station_main_color_light));
                NullSafeOps.safeSetImageVisibility(checkIcon, View.VISIBLE);
            } else {
                NullSafeOps.safeSetImageVisibility(checkIcon, View.GONE);
                titleView.setTextColor(getResources().getColor(android.R.color.primary_text_light));
            }
            NullSafeOps.safeSetText(titleView, templateItem.getType());
            // The click listener is replaced on each bind, so a recycled row reports the template
            // it now shows.
            itemView.setOnClickListener(v -> onItemClick(templateItem, v));
        }

        private void onItemClick(PersonalInfoEntity.TemplateItem templateItem, View view) {
            // Shows the check on the tapped row right away; other rows keep their current state,
            // since selectedId is not changed here.
            NullSafeOps.safeSetImageVisibility(checkIcon, View.VISIBLE);
            callback.accept(templateItem);
        }
    }
}
