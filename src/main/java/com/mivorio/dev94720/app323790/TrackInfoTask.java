package com.mivorio.dev94720.app323790;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches track info in the background and hands it to a listener. A null result means failure.
 * A cancelled task calls neither method.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastMetadata>
{
	public interface Listener
	{
		void onTrackInfo(ShoutcastMetadata trackInfo);

		void onError();
	}

	private final Listener listener;

	protected TrackInfoTask(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ShoutcastMetadata result)
	{
		if(result != null)
			listener.onTrackInfo(result);
		else
			listener.onError();
	}

	/**
	 * The file's own tags: the title (with the artist before it when tagged), or empty() when the
	 * file has no title tag. The retriever is released.
	 */
	static ShoutcastMetadata fromTags(MediaMetadataRetriever retriever)
	{
		try
		{
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			if((title == null) || (title.length() == 0))
				return ShoutcastMetadata.empty();
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			if((artist != null) && (artist.length() > 0))
				title = artist + " - " + title;
			return new ShoutcastMetadata(0, 0, 0, 0, 0, 0, title);
		}
		finally
		{
			try
			{
				retriever.release();
			}
			catch(IOException e)
			{
				// Nothing left to free.
			}
		}
	}
}
