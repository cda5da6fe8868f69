package com.ixmevan.suaraayamhutanringtones;

/**
 * Listener stats of a live stream, as its server's status page gives them. empty() stands for "no
 * stats" and is compared by identity.
 */
public class ListenerStats
{
	private static final ListenerStats EMPTY = new ListenerStats(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** Non-zero while the server has a source on air. */
	public final int streamStatus;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ListenerStats(int currentListeners, int streamStatus, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.streamStatus = streamStatus;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	public static ListenerStats empty()
	{
		return EMPTY;
	}

	/**
	 * The song on air, "" when the server names none.
	 */
	public String getSongTitle()
	{
		return songTitle;
	}
}
