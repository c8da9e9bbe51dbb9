package com.valdanor.pinduoduo.push.retrieve;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

/**
 * The "command" of a recall message: which command and its arguments, as sent. Filled by Gson.
 */
public class CommandEntity {

    @SerializedName("name")
    private String name;

    @SerializedName("args")
    private JsonElement args;

    public String getName() {
        return name;
    }

    public JsonElement getArgs() {
        return args;
    }
}
