package com.valdanor.pinduoduo.command_center.internal.command;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A command the backend sends to this device (e.g. "upload your logs"); its reply (BaseResp)
 * carries back the id, user and template so the two can be matched.
 */
public class BaseCommand implements Serializable {

    @SerializedName("command_id")
    public long id;

    @SerializedName("user_unique_id")
    public long userUniqueId;

    @SerializedName("template_id")
    public String templateId;

    /** The command's own parameters, as JSON text. */
    @SerializedName("payload")
    public String payload;
}
