package com.mivorio.dev94720.app323790;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Time and byte-size texts for the player screens.
 */
public final class FormatUtils
{
	private FormatUtils()
	{
	}

	/** "m:ss", or "h:mm:ss" from one hour on. */
	public static String formatSeconds(int seconds)
	{
		if (seconds < 0)
			seconds = 0;
		final int hours = seconds / 3600;
		final int minutes = (seconds / 60) % 60;
		if (hours > 0)
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
		return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
	}

	public static String formatMillis(int millis)
	{
		return formatSeconds(millis / 1000);
	}

	/** A playback position in milliseconds. */
	public static String formatDuration(int millis)
	{
		return formatMillis(millis);
	}

	/** Fills the two %s of format with the byte sizes. */
	public static String formatProgress(Context context, long position, long total, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, position), Formatter.formatFileSize(context, total));
	}

	public static String formatSize(Context context, long size, String format)
	{
		return String.format(format, Formatter.formatFileSize(context, size));
	}

	/** Bytes as a ProgressBar value: kilobytes, so large files fit an int. */
	public static int toProgressValue(long bytes)
	{
		return (int)(bytes / 1024L);
	}
}
