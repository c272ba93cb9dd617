package com.mivorio.dev94720.app323790;

/**
 * Statistics of a Shoutcast stream as its server's 7.html reports them.
 */
public class ShoutcastMetadata
{
	private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata(0, 0, 0, 0, 0, 0, "");

	public final int currentListeners;
	/** 0 means the stream is offline. */
	public final int status;
	public final int peakListeners;
	public final int maxListeners;
	public final int uniqueListeners;
	public final int bitrate;
	private final String songTitle;

	ShoutcastMetadata(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle)
	{
		this.currentListeners = currentListeners;
		this.status = status;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.uniqueListeners = uniqueListeners;
		this.bitrate = bitrate;
		this.songTitle = songTitle;
	}

	/** The one shared instance meaning "no metadata"; callers compare by reference. */
	public static ShoutcastMetadata empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Parses a 7.html statistics line: current listeners, status, peak, max, unique listeners,
	 * bitrate, song title (which may itself contain commas). Tags around the line are ignored.
	 * Returns null for a short or malformed line.
	 */
	static ShoutcastMetadata parse(String html)
	{
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if(fields.length < 7)
			return null;
		try
		{
			return new ShoutcastMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
					Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch(NumberFormatException e)
		{
			return null;
		}
	}
}
