/*
 * Lists evaluation options as single-choice rows. A tap clears every option's selected flag, sets
 * the tapped one, reports its code to the listener and rebinds all rows. Binding shows the check
 * image for the selected row, and a detail box only when that row's code is 2. Text typed in the
 * box goes to the listener as it changes, with a character counter beside it. The listener is
 * captured when each row holder is created, so setListener must be called first.
 */
package com.valdanor.station.biztools.personal;

import android.content.Context;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EvaluationOptionAdapter extends RecyclerView.Adapter {
    /**
     * The adapter's own list of options; setItems replaces its contents rather than the list
     * itself, so the caller's list object is not held.
     */
    private List<EvaluationResponse.EvaluationOption> items = new ArrayList<>();
    private EvaluationListener listener;
    private Context context;

    public EvaluationOptionAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<EvaluationResponse.EvaluationOption> items) {
        // A null list is ignored and the current items stay.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // When the patch proxy reports the call handled, its result is returned instead of the
        // real count; the same pattern guards binding and holder creation.
        PatchResult patchResult = EfixPatchProxy.invoke1(this, 310);
        if (patchResult.handled) {
            return (Integer) patchResult.result;
        }
        return NullSafeOps.safeListSize(this.items);
    }

    public void setListener(EvaluationListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (EfixPatchProxy.invoke3(viewHolder, position, this, 309).handled) {
            return;
        }
        // Positions outside the items leave the row as it was last bound.
        if (position < 0 || position >= NullSafeOps.safeListSize(this.items)) {
            return;
        }

        EvaluationResponse.EvaluationOption item = NullSafeOps.safeListGet(this.items, position);

        if (viewHolder instanceof OptionViewHolder) {
            ((OptionViewHolder) viewHolder).bindItem(item);
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        PatchResult patchResult = EfixPatchProxy.invoke3(viewGroup, viewType, this, 307);
        if (patchResult.handled) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View itemView = inflater.inflate(R.layout.contact_bd_select_item, viewGroup, false);
        return new OptionViewHolder(itemView, this.listener);
    }

    class OptionViewHolder extends RecyclerView.ViewHolder {

        private EvaluationListener clickListener;
        private TextWatcher textWatcher;

        public OptionViewHolder(View itemView, EvaluationListener listener) {
            super(itemView);
            this.clickListener = listener;
        }


        /**
         * Selection state lives on the option objects rather than the holders, so it survives row
         * recycling.
         */
        private void onItemClicked(EvaluationResponse.EvaluationOption option, View view) {
            if (ClickThrottle.isThrottled()) {
                return;
            }
            if (clickListener != null) {
                clickListener.onCodeSelected(option.code);
            }

            Iterator iterator = NullSafeOps.safeListIterator(items);
            while (iterator.hasNext()) {
                EvaluationResponse.EvaluationOption evaluationOption = (EvaluationResponse.EvaluationOption) iterator.next();
                if (evaluationOption != null) {
                    evaluationOption.selected = false;
                }
            }
            // For example, with options coded 1, 2 and 3, tapping 2 leaves only code 2 selected,
            // and the rebind opens its detail box.
            option.selected = true;
            EvaluationOptionAdapter.this.notifyDataSetChanged();
            PLog.i("ContactBDResultAdapter", "click" + option.content);
        }

        public void bindItem(EvaluationResponse.EvaluationOption option) {
            if (option == null) {
                return;
            }

            ImageView imageView = itemView.findViewById(R.id.b_bill_select_image);
            TextView textView = itemView.findViewById(R.id.b_bill_text);
            ConstraintLayout constraintLayout = itemView.findViewById(R.id.bd_et_layout);
            // Every bind first hides the image and the detail box, because a recycled holder may
            // still show another option's state.
            NullSafeOps.safeSetImageVisibility(imageView, View.GONE);
            constraintLayout.setVisibility(View.GONE);
            if (option.selected) {
                if (option.code == 2) {
                    constraintLayout.setVisibility(View.VISIBLE);
                }
                NullSafeOps.safeSetImageVisibility(imageView, View.VISIBLE);
            }

            EditText description = itemView.findViewById(R.id.bd_description_text);
            TextView descriptionLimit = itemView.findViewById(R.id.bd_text_num);
            NullSafeOps.safeSetText(textView, option.content);
            // The click lambda captures this bind's option, so each rebind points the row at its
            // current item.
            itemView.setOnClickListener((view) -> onItemClicked(option, view));

            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    String detail = s.toString();
                    if (detail != null) {
                        int n = NullSafeOps.safeStringLength(detail);
                        // Shows the typed length over 200 and colours only the length digits: 12
                        // characters give "12/200" with its first two characters coloured. The 200
                        // appears only as text here.
                        SpannableString str = new SpannableString(n + "/200");
                        ForegroundColorSpan color = new ForegroundColorSpan(SafeCalls.parseColorSafely("#151516"));
                        int length = NullSafeOps.safeStringLength("" + n);
                        str.setSpan(color, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        NullSafeOps.safeSetText(descriptionLimit, str);
                        if (clickListener != null) {
                            clickListener.onDetailChanged(detail);
                        }
                    }
                }
            };
            // Removes the previous watcher before adding the new one, so the box keeps a single
            // watcher across rebinds and each change is reported once rather than once per past
            // bind.
            description.removeTextChangedListener(textWatcher);
            textWatcher = watcher;
            description.addTextChangedListener(watcher);
        }
    }
}
