/*
 * Gson model of a response carrying printer commands: result holds a list of typed commands along
 * with a random command, a device identifier and a flag for whether a verification code is needed.
 */
package com.valdanor.station.biztools.utils.print.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class CommandResponse extends StationBaseHttpEntity {

    @SerializedName("result")
    public Result result;

    public static class Result {
        @SerializedName("random_command")
        public String randomCommand;
        @SerializedName("commands")
        public List<Command> commands;
        @SerializedName("device_identifier")
        public String deviceIdentifier;
        @SerializedName("need_verification_code")
        public boolean needVerificationCode;
    }

    public static class Command {
        @SerializedName("type")
        public String type;
        @SerializedName("command")
        public String command;
        /**
         * Stays 1 when the key is absent, because Gson creates Command through its no-argument
         * constructor, which runs this initializer.
         */
        @SerializedName("joint_count")
        public int jointCount = 1;
    }
}
