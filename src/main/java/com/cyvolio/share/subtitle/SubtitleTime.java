package com.cyvolio.share.subtitle;

/**
 * A subtitle timestamp. milliseconds is what the caption table stores; value is the same time in
 * whole seconds, the unit the players pass to CaptionTextView.
 */
public class SubtitleTime {
	public int milliseconds;
	public int value;

	public SubtitleTime(int milliseconds) {
		this.milliseconds = milliseconds;
		this.value = milliseconds / 1000;
	}

	/**
	 * Parses "h:mm:ss.ms" style text: the last number is the fraction of a second, the ones before
	 * it are seconds, minutes and hours. "0:00:08.2" and "0:00:08.20" both give 8200.
	 */
	public SubtitleTime(String format, String text) {
		String[] parts = text.trim().split("[^0-9]+");
		int ms = 0, unit = 1;
		int last = parts.length - 1;
		if (last >= 0 && parts[last].length() > 0) {
			String frac = (parts[last] + "00").substring(0, 3);
			ms = Integer.parseInt(frac);
		}
		for (int i = last - 1; i >= 0 && unit <= 3600; i--) {
			if (parts[i].length() > 0) {
				ms += Integer.parseInt(parts[i]) * unit * 1000;
			}
			unit *= 60;
		}
		this.milliseconds = ms;
		this.value = ms / 1000;
	}
}
