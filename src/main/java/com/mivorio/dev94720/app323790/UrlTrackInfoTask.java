/*
 * Loads tags for the first given string in the background. Web addresses are passed with an empty
 * header map, and anything else is passed as a file path.
 */
package com.mivorio.dev94720.app323790;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote URL or a local file path.
 */
public class UrlTrackInfoTask extends TrackInfoTask<String>
{
	public UrlTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(String... uris)
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			if(uris[0].startsWith("http:") || uris[0].startsWith("https:"))
				retriever.setDataSource(uris[0], new HashMap<String, String>());
			else
				retriever.setDataSource(uris[0]);
			return fromTags(retriever);
		}
		catch(RuntimeException e)
		{
			// Any runtime failure, such as an unreadable source, becomes null, so the listener's
			// onError runs.
			return null;
		}
	}
}
