/*
 * Holds one signal type value, set at construction.
 */
package com.dratalix.audio.audioenginesdk.base;

public class SignalInfo {
    public int type_;

    public SignalInfo(int type) {
        type_ = type;
    }
}
