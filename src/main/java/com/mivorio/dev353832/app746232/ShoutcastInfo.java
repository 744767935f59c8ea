/*
 * Holds one parse of a Shoutcast status page in public fields, with a single shared empty instance
 * that stands for no info.
 */
package com.mivorio.dev353832.app746232;

/**
 * The figures a Shoutcast server gives on its status page: online status (non-zero means online),
 * listener counts, bitrate and the title of the song now on air. HtmlInfoTask fills it.
 */
public class ShoutcastInfo {
	/**
	 * Its fields are public and writable, so any change to them changes the "no info" value for
	 * every caller.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int status;
	public int currentListeners;
	public int uniqueListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	/**
	 * Package-private and starting as the empty string, so a page without a song leaves it empty.
	 */
	String songTitle = "";

	/**
	 * The one shared instance that stands for "no stream info"; callers compare against it by
	 * identity.
	 */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	/** Never null; empty when the server names no song. */
	public String getSongTitle() {
		return songTitle;
	}
}
