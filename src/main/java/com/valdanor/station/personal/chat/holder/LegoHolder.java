/*
 * Renders a card from a server template. The template name comes from response.template.main, and
 * the payload is wrapped in a JSONObject together with a width, the message id and the template
 * key before LegoViewWrapper builds a view. The built view arrives through a callback and replaces
 * whatever the content container held, so a recycled row shows only the latest card.
 */
package com.valdanor.station.personal.chat.holder;

import android.view.View;
import android.view.ViewGroup;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.JsonHelper;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.datasdk.model.Message;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.biztools.utils.LegoViewWrapper;
import com.valdanor.station.personal.chat.Message.bean.ChatAction;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;
import com.valdanor.station.personal.chat.Message.bean.LegoResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoHolder extends SummaryViewHolder {
    private static final String TAG = "ChatLegoHolder";

    private ViewGroup container;

    public LegoHolder(View itemView) {
        super(itemView);
        container = (ViewGroup) itemView.findViewById(R.id.content);
    }

    public void bind(ChatConfig config, LegoResponse response, Message message, ResultCallback<ChatAction> callback) {
        if (response == null || response.data == null || response.template == null) {
            return;
        }
        String source = JsonHelper.readString(response.data, "source");
        // A source of "1" picks the robot avatar from config; any other value, including a missing
        // one, uses config.avatar.
        boolean isService = NullSafeOps.safeStringEquals("1", source);
        String avatarUrl = isService ? config.robotAvatar : config.avatar;
        GlideUtils.with(itemView.getContext()).load(avatarUrl).centerCrop().into(image);
        JSONObject data = new JSONObject();
        try {
            // Width left for the card, in dp: the display width minus 112dp. On a 1080px screen at
            // density 3, 112dp is 336px, which leaves 744px, about 248dp.
            data.putOpt("max_width", ScreenUtil.px2dip(ScreenUtil.getDisplayWidth() - ScreenUtil.dip2px(112)));
            JSONObject content = new JSONObject(JSONFormatUtils.toJson(response.data));
            data.putOpt("data", content);
            data.putOpt("msgId", NumberUtils2.parseLong(message.getMsgId(), 0L));
            data.putOpt("template_name", JsonHelper.readInfoString(message.getInfo(), "key"));
        } catch (JSONException e) {
            // The failure is only logged, and rendering still goes ahead with whatever keys were
            // put before the exception.
            Logger.e(TAG, e);
        }
        LegoViewWrapper.renderLegoView(itemView.getContext(), response.template.main, data, new ResultCallback() {
            @Override
            public void accept(Object o) {
                showView((View) o);
            }

            public void showView(View view) {
                container.removeAllViews();
                container.addView(view);
            }
        });
    }
}
