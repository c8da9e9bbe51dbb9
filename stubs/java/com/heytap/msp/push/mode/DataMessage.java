// Stand-in for the OPPO (HeyTap) push SDK's data message: the SDK is not available here.
package com.heytap.msp.push.mode;

public class DataMessage {

    private String content;

    public String getContent() {
        return content;
    }
}
