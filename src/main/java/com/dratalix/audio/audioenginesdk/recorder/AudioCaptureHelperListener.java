/*
 * Callback receiving a buffer of captured audio with its byte count and timestamp.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import java.nio.ByteBuffer;

public interface AudioCaptureHelperListener {
	void onData(ByteBuffer buffer, int byteCnt, long pts);
}
