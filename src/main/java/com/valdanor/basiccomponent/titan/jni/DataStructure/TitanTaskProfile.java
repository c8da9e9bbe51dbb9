/*
 * Plain data holder for one network task's profile, read from and written to JSON by Gson, with
 * each key set by @SerializedName. The task's own record carries its ids, start and end times,
 * per-stage costs, retry and reuse counts, and error type and code. historyNetLinkers holds one
 * nested record per connection entry, each with host, address, port, timings, error codes and byte
 * counts. No methods are defined, so every field is public and set directly. Numeric fields left
 * unset stay zero and references stay null.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TitanTaskProfile {

    @SerializedName("taskId")
    public int taskId;
    @SerializedName("cgi")
    public String cgi;
    @SerializedName("cmdId")
    public int cmdId;
    @SerializedName("channelSelect")
    public int channelSelect;
    @SerializedName("endTaskTime")
    public long endTaskTime;

    //链接情况
    @SerializedName("historyNetLinkers")
    public ArrayList<TitanTransferProfile> historyNetLinkers;

    @SerializedName("titanTaskqueueCost")
    public long titanTaskqueueCost;
    @SerializedName("titanNetqueueCost")
    public long titanNetqueueCost;
    @SerializedName("titanNetsendCost")
    public long titanNetsendCost;
    @SerializedName("titanNetrecvCost")
    public long titanNetrecvCost;
    @SerializedName("titanOntaskendCost")
    public long titanOntaskendCost;
    @SerializedName("titanTransferCost")
    public long titanTransferCost;

    @SerializedName("titanNet2titanCost")
    public long titanNet2titanCost;
    @SerializedName("titanBuf2respCost")
    public long titanBuf2respCost;
    @SerializedName("titanApp2titanCost")
    public long titanApp2titanCost;
    @SerializedName("titanReq2bufCost")
    public long titanReq2bufCost;

    @SerializedName("titanRetryCount")
    public int titanRetryCount;
    @SerializedName("titanReuseConnect")
    public int titanReuseConnect;
    @SerializedName("dyntimeStatus")
    public int dyntimeStatus;
    @SerializedName("titanTotalCost")
    public long titanTotalCost;
    @SerializedName("newProto")
    public int newProto;
    @SerializedName("errType")
    public int errType;
    @SerializedName("errCode")
    public int errCode;

    @SerializedName("startTaskTime")
    public long startTaskTime;
    @SerializedName("titanTaskStartTime")
    public long titanTaskStartTime;

    // TransferProfile
    public static final class TitanTransferProfile {
        /**
         * Each entry of historyNetLinkers becomes one of these, filled by Gson from the nested
         * JSON objects in that list.
         */
        @SerializedName("host")
        public String host;
        @SerializedName("ip")
        public String ip;

        @SerializedName("port")
        public int port;
        @SerializedName("ipType")
        public int ipType;
        @SerializedName("startTime")
        public long startTime;
        @SerializedName("connTime")
        public long connTime;
        @SerializedName("dnsEndTime")
        public long dnsEndTime;
        @SerializedName("dnsTime")
        public long dnsTime;
        @SerializedName("firstPkgTime")
        public long firstPkgTime;
        /**
         * disconnTime is held as an int, unlike the long time fields around it.
         */
        @SerializedName("disconnTime")
        public int disconnTime;

        @SerializedName("connErrCode")
        public long connErrCode;
        @SerializedName("disconnErrType")
        public int disconnErrType;
        @SerializedName("disconnErrCode")
        public int disconnErrCode;
        @SerializedName("tryIPCount")
        public int tryIPCount;

        /**
         * The byte count after this one is read from JSON key receiveSize but kept in field
         * recSize, so Java code must use recSize while the JSON keeps the other name.
         */
        @SerializedName("sendSize")
        public long sendSize;
        @SerializedName("receiveSize")
        public long recSize;
    }
}
