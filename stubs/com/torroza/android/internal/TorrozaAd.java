/*
 * Stand-in for the Torroza SDK's HTML ad: what the ad server would send (its page, size, position,
 * MM4RM flag and click URL), made by whoever asks for the ad; a click is counted once per ad.
 */
package com.torroza.android.internal;

public class TorrozaAd implements Ad {

	public final AdTag tag;
	private final String position;
	private final String html;
	private final int width;
	private final int height;
	private final boolean mm4rm;
	private final String mm4rmClick;
	private final TorrozaAdSwitcher switcher;
	private boolean clickReported;

	public TorrozaAd(String position, AdTag tag, String html, int width, int height, boolean mm4rm, String mm4rmClick,
			TorrozaAdSwitcher switcher) {
		this.position = position;
		this.tag = tag;
		this.html = html;
		this.width = width;
		this.height = height;
		this.mm4rm = mm4rm;
		this.mm4rmClick = mm4rmClick;
		this.switcher = switcher;
	}

	public String getPosition() {
		return position;
	}

	public String getHtml() {
		return html;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isMM4RM() {
		return mm4rm;
	}

	public String getMM4RMClick() {
		return mm4rmClick;
	}

	public TorrozaAdSwitcher getSwitcher() {
		return switcher;
	}

	/** True the first time only: each ad's click is reported once. */
	public synchronized boolean addClickToReport() {
		if (clickReported) {
			return false;
		}
		clickReported = true;
		return true;
	}

	public void mm4rmRestored() {
		TorrozaLog.v(position, "MM4RM ad restored to its banner");
	}
}
