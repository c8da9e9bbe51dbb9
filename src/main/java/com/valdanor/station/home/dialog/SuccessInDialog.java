/*
 * Shows a blocking agreement popup that the user can only pass by ticking the checkbox and tapping
 * the button, which calls the listener's onAgree. setProtocolData parses JSON into text pieces
 * with optional links, and bindViews joins them into one clickable text when the view is created,
 * so the data must be set before showing. showWithTracking reports an exposure event and then
 * shows; show removes any existing instance first. The dialog never dismisses itself here, so
 * closing is left to the caller.
 */
package com.valdanor.station.home.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.home.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SuccessInDialog extends DialogFragment {
    private View button;
    private AgreeListener listener;
    private Context context;
    private ProtocolInfo protocolInfo;
    private CheckBox checkbox;

    public void setListener(AgreeListener l) {
        this.listener = l;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog != null) {
            // Outside taps are blocked here and the back key by the key listener, so the user
            // cannot cancel the dialog.
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {              //监听返回键
                        // Returning true consumes the back key for both its down and up events.
                        return true;
                    }
                    return false;
                }
            });
            Window window = dialog.getWindow();
            if (window != null) {
                window.requestFeature(Window.FEATURE_NO_TITLE);
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
        View view = inflater.inflate(R.layout.success_in_dialog, container);
        bindViews(view);
        return view;
    }


    private void setupWindow() {
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.dimAmount = 0;
            params.gravity = Gravity.CENTER;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(params);
        }
    }

    /**
     * 上报曝光埋点后显示弹窗
     * @param manager FragmentManager
     * @param tag String
     */
    public void showWithTracking(FragmentManager manager, String tag, Map<String, String> trackParams, String busPopUpKey) {
        Map<String, String> map = new HashMap<>();
        // The popup key is fixed; only the business key comes from the caller.
        map.put("popup_key", "sign_popup");
        map.put("bus_popup_key", busPopUpKey);
        EventTracker.track("6830969", trackParams, map, false);
        show(manager, tag);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            // The removal is queued ahead of the add that super.show commits, which takes out an
            // instance already added; exceptions are printed and logged with the tag.
            transaction.remove(this).commit();
            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
            PLog.e("SuccessInDialog", tag + " " + e.getMessage());
        }
    }

    private void bindViews(View view) {
        context = getContext();
        button = view.findViewById(R.id.button);
        checkbox = view.findViewById(R.id.checkbox);
        TextView optionPrefix = view.findViewById(R.id.option_prefix);
        // Each item's text is appended and its start and end offsets recorded. For example, items
        // 'I agree to ' and 'Terms' give ranges [0,11) and [11,16) over 'I agree to Terms'. A null
        // text is appended as the word null.
        String allText = "";
        List<SpanRange> ranges = new ArrayList<>();
        if (protocolInfo != null && protocolInfo.items != null) {
            for (ProtocolItem item : protocolInfo.items) {
                SpanRange rangeItem = new SpanRange();
                rangeItem.start = allText.length();
                allText += item.text;
                rangeItem.end = allText.length();
                rangeItem.url = item.link;
                ranges.add(rangeItem);
            }
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(allText);
        for (SpanRange range : ranges) {
            // Pieces without a link are painted opaque white; linked pieces become LinkSpans that
            // navigate to their URL.
            if (TextUtils.isEmpty(range.url)) {
                builder.setSpan(new ForegroundColorSpan(Color.parseColor("#FFFFFFFF")), range.start, range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            } else {
                builder.setSpan(new LinkSpan(range.url, context), range.start, range.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        // Without LinkMovementMethod the ClickableSpans would not receive taps; a highlight color
        // with zero alpha hides the press highlight.
        optionPrefix.setMovementMethod(LinkMovementMethod.getInstance());
        optionPrefix.setText(builder);
        optionPrefix.setHighlightColor(0x00FFFFFF);

        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only changes are handled, so the button's initial background comes from the
                // layout until the first toggle.
                if (isChecked) {
                    button.setBackgroundResource(R.drawable.success_in_dialog_agree_begin);
                } else {
                    button.setBackgroundResource(R.drawable.success_in_dialog_disagree_begin);
                }
            }
        });

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps while unchecked are ignored.
                if (checkbox.isChecked()) {
                    if (listener != null) {
                        listener.onAgree();
                    }
                }
            }
        });

        setupWindow();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void setProtocolData(JsonElement jsonObject) {
        // Replaces any earlier protocol; it only takes effect if called before the view is
        // created, since bindViews reads it then.
        protocolInfo = JSONFormatUtils.fromJson(jsonObject, ProtocolInfo.class);
    }

    public interface AgreeListener {
        void onAgree();
    }

    /**
     * Static, so it holds no reference to the dialog; it keeps only the URL and the context it was
     * built with.
     */
    static class LinkSpan extends ClickableSpan {
        private String url;
        private Context context;

        public LinkSpan(String url, Context context) {
            this.url = url;
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            RouteNavigator.getInstance().navigateByUrl(context,url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Removes the default link underline and applies a fixed color after the base styling.
            ds.setUnderlineText(false);
            ds.setColor(0xFFFFFDD1);
        }
    }

    /**
     * Half-open character range [start, end) of one item within the joined text, with its link,
     * which may be empty.
     */
    private class SpanRange {
        public int start;
        public int end;
        public String url;
    }

    private class ProtocolInfo {
        /**
         * Maps the JSON array under the protocol key; a missing key leaves items null and the text
         * empty.
         */
        @SerializedName("protocol")
        public List<ProtocolItem> items;
    }

    private class ProtocolItem {
        @SerializedName("text")
        public String text;
        @SerializedName("link")
        public String link;
    }
}
