/*
 * Gson model pairing an index with a remaining count; raw keeps a string beside them but takes no
 * part in equality or hashing.
 */
package com.valdanor.pinduoduo.activity.xqc;

import com.google.gson.annotations.SerializedName;

public class RemainRedPacketModel {

    @SerializedName("index")
    private int index;
    @SerializedName("remain")
    private long remainRedPacket;
    /**
     * Transient, so Gson's default settings neither read nor write it.
     */
    private transient String raw;

    public int getIndex() {
        return index;
    }

    public long getRemainRedPacket() {
        return remainRedPacket;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setRemainRedPacket(long remain) {
        this.remainRedPacket = remain;
    }

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        RemainRedPacketModel model = (RemainRedPacketModel) o;

        if (index != model.index) {
            return false;
        }

        return remainRedPacket == model.remainRedPacket;

    }

    @Override
    public int hashCode() {
        int result = index;
        // Folds the 64-bit count into 32 bits by xoring its halves: index 3 with remain 5 gives 93
        // + 5 = 98, while remain 4294967297 folds to 0 and gives 31 * index.
        result = 31 * result + (int) (remainRedPacket ^ (remainRedPacket >>> 32));
        return result;
    }

    @Override
    public String
    toString() {
        return "RemainEnvelopeModel{"
                + "index=" + index
                + ", remainEnvelope=" + remainRedPacket
                + '}';
    }
}
