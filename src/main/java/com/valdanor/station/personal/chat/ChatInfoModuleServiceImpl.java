/*
 * Builds a JSON snapshot of the current chat configuration and hands it out through the supplier's
 * get. Each call reads the shared static ChatConfig.instance, so the result reflects whatever
 * configuration was set most recently. With no configuration set, the caller gets an empty object.
 */
package com.valdanor.station.personal.chat;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.router.ModuleService;
import com.valdanor.station.personal.chat.Message.bean.ChatConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatInfoModuleServiceImpl implements Supplier<Object>, ModuleService {

    public ChatInfoModuleServiceImpl() {
    }

    @Override
    public Object get() {
        // Read once into a local, so the null check and every field read below use the same
        // instance even if the static is replaced in the meantime.
        ChatConfig chatConfig = ChatConfig.instance;
        JSONObject jsonObject = new JSONObject();
        if (chatConfig == null) {
            return jsonObject;
        }
        try {
            // putOpt skips a key whose value is null, so missing config fields are left out rather
            // than written as JSON null.
            jsonObject.putOpt("host_id", chatConfig.hostId);
            jsonObject.putOpt("chat_type", 26);
            jsonObject.putOpt("visitor_user_type", chatConfig.visitorUserType);
            jsonObject.putOpt("cs_user_type", chatConfig.csUserType);
            jsonObject.putOpt("bucket_pic_tag", chatConfig.bucketPicTag);
            jsonObject.putOpt("bucket_div_tag", chatConfig.bucketDivTag);
            jsonObject.putOpt("robot_avatar", chatConfig.robotAvatar);
            jsonObject.putOpt("avatar", chatConfig.avatar);
            jsonObject.putOpt("manual_button_show_switch", chatConfig.manualButtonShowSwitch);
        } catch (JSONException e) {
            // On a JSON error, the keys already added stay and the partly filled object is still
            // returned.
            Logger.e("ChatInfoModuleServiceImpl", e);
        }
        return jsonObject;
    }

}
