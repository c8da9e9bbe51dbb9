/*
 * Gson model for an XQC message that adds a list of broadcast entries, one red-packet entry, the
 * rate under key "i" and a string map to the id and times in XQCProtocolHeader; xqcRaw is carried
 * alongside but never serialized.
 */
package com.valdanor.pinduoduo.activity.xqc;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XQCModel extends XQCProtocolHeader {

    @SerializedName("oral_broadcast")
    private List<OralBroadcastTimeModel> oralBroadcastModels = new ArrayList<>();
    @SerializedName("red_packet")
    private RemainRedPacketModel remainRedPacketModel;
    @SerializedName("i")
    private int interceptRate;
    /**
     * Transient, so Gson's default settings skip it; it is filled only through setXqcRaw or the
     * copy constructor.
     */
    private transient String xqcRaw;
    @SerializedName("extend")
    private Map<String, String> extend = new HashMap<>();

    public XQCModel() {

    }

    /**
     * Shallow copy: the list, red-packet model and map are shared with the source, so edits made
     * through either object show in both; the header constructor does not copy timestampMS, which
     * starts at 0 here. A null source throws NullPointerException.
     */
    public XQCModel(XQCModel xqcModel) {
        super(xqcModel);
        setInterceptRate(xqcModel.getInterceptRate());
        setOralBroadcastModels(xqcModel.getOralBroadcastModels());
        setRemainRedPacketModel(xqcModel.getRemainRedPacketModel());
        setExtend(xqcModel.getExtend());
        setXqcRaw(xqcModel.getXqcRaw());
    }

    public List<OralBroadcastTimeModel> getOralBroadcastModels() {
        return oralBroadcastModels;
    }

    public void setOralBroadcastModels(List<OralBroadcastTimeModel> oralBroadcastModels) {
        this.oralBroadcastModels = oralBroadcastModels;
    }

    public void setRemainRedPacketModel(RemainRedPacketModel remainRedPacketModel) {
        this.remainRedPacketModel = remainRedPacketModel;
    }

    public RemainRedPacketModel getRemainRedPacketModel() {
        return remainRedPacketModel;
    }

    public int getInterceptRate() {
        return interceptRate;
    }

    public void setInterceptRate(int interceptRate) {
        this.interceptRate = interceptRate;
    }

    public String getXqcRaw() {
        return xqcRaw;
    }

    public void setXqcRaw(String xqcRaw) {
        this.xqcRaw = xqcRaw;
    }

    public void setExtend(Map<String, String> extend) {
        this.extend = extend;
    }

    public Map<String, String> getExtend() {
        return extend;
    }

    public String getValue(String key) {
        // Looks the key up in extend through SafeCalls.get, reading the map via getExtend.
        return SafeCalls.get(getExtend(), key);
    }

    @Override
    public String toString() {
        return "XQCModel{" +
                "oralBroadcastModels=" + oralBroadcastModels +
                ", remainRedPacketModel=" + remainRedPacketModel +
                ", interceptRate=" + interceptRate +
                ", xqcRaw='" + xqcRaw + '\'' +
                ", extend=" + extend +
                ", id='" + id + '\'' +
                ", baseTime=" + baseTime +
                ", timestamp=" + timestamp +
                ", timestampMS=" + timestampMS +
                '}';
    }
}
