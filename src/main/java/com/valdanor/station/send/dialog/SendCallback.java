/*
 * Callback that the text-and-picture dialog calls when its send request reports success.
 */
package com.valdanor.station.send.dialog;

public interface SendCallback {
	void onSent();
}
