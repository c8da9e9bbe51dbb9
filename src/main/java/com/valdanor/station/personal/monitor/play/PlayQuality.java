/*
 * Two stream quality levels, each pairing a request code with a display label.
 */
package com.valdanor.station.personal.monitor.play;

public enum PlayQuality {
	HIGH_QUALITY("1", "720plc"), SMOOTH("2", "360plc");

	private final String code;
	private final String label;

	PlayQuality(String code, String label) {
		this.code = code;
		this.label = label;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
}
