/*
 * Reads the tags of one packaged asset off the main thread: the descriptor's byte range feeds a
 * MediaMetadataRetriever, the inherited fromTags builds the result, and unreadable media gives
 * null.
 */
package com.mivorio.dev94720.app323790;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an uncompressed asset through its file descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
	public AssetTrackInfoTask(Listener listener)
	{
		super(listener);
	}

	@Override
	protected ShoutcastMetadata doInBackground(AssetFileDescriptor... files)
	{
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try
		{
			// The offset and length pick the asset's bytes out of the larger file the descriptor
			// opens.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return fromTags(retriever);
		}
		catch(RuntimeException e)
		{
			return null;
		}
		finally
		{
			try
			{
				// In finally, so the descriptor is closed after success and after failure.
				file.close();
			}
			catch(java.io.IOException e)
			{
				// Already closed.
			}
		}
	}
}
