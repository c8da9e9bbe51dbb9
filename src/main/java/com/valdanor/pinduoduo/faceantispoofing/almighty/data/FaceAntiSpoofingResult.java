/*
 * Immutable pair of a state code and an action type: both are fixed in the constructor, read back
 * through the getters and rendered together by toString.
 */
package com.valdanor.pinduoduo.faceantispoofing.almighty.data;

/**
 * 人脸活检结果封装类
 */
public class FaceAntiSpoofingResult {

    private final int state;

    private final int type;

    public FaceAntiSpoofingResult(int state, int type) {
        this.state = state;
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        return "FaceAntiSpoofingResult{" +
                "state:" + state +
                ", type: " + type +
                "}";
    }
}
