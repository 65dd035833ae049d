/*
 * Measures storage for content: total, free and used bytes of the volume holding the app's data
 * location, and the summed size of a folder tree. Byte counts can be turned into a SizeAuto, a
 * value plus unit chosen by decimal thresholds but divided by powers of 1024. getSizeName gives
 * the localized label for that unit when the size is shown.
 */
package com.talsafen.content.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.talsafen.content.R;
import com.talsafen.promtservicelib.DataLocationManager;

import java.io.File;

public class FileSystemInfo 
{
	public static enum ESize { BYTE, KB, MB, GB }

	/**
	 * A size already scaled to its unit, such as value 1.43 with type MB.
	 */
	public static class SizeAuto 
	{
		public float 	value;
		public ESize	type;

		public SizeAuto(float _val, ESize _type)
		{
			value = _val;
			type = _type;
		}
	}

	/**
	 * Picks the unit with getESize and divides by the matching power of 1024. For example,
	 * 1,500,000 bytes exceeds 999,999, so it becomes MB and 1500000 / 1048576 ≈ 1.43; 1,000 bytes
	 * becomes 0.98 KB.
	 */
	public final static SizeAuto calcValueAuto(final long bytes)
	{
		ESize type = getESize(bytes);
		float value;

		switch (type)
		{
			case GB:	value = bytes / 1073741824f; break;
			case KB:	value = bytes / 1024f; break;
			case MB:	value = bytes / 1048576f; break;
			default:	value = bytes; break;
		}

		return new SizeAuto(value, type);
	}

	@SuppressLint("NewApi")
	private final static long getAvailableBlocks(StatFs stat) 
	{
		return stat.getAvailableBlocksLong();
	}

	@SuppressLint("NewApi")
	private final static long getBlockCount(StatFs stat) 
	{
		return stat.getBlockCountLong();
	}

	@SuppressLint("NewApi")
	private final static long getBlockSize(StatFs stat) 
	{
		return stat.getBlockSizeLong();
	}

	public final static SizeAuto getBusyMemoryAuto(final Context context)
	{
		return calcValueAuto(getBusyMemoryByte(context));
	}

	/**
	 * Used bytes are total blocks minus available blocks, times block size, so blocks not
	 * available to the app count as used.
	 */
	public final static long getBusyMemoryByte(final Context context)
	{
		StatFs stat = getStatFs(context, false);
		return getTotalMemory(stat) - getFreeMemory(stat);
	}

	/**
	 * Thresholds are decimal: above 999,999,999 is GB, above 999,999 MB, above 999 KB. Exactly 999
	 * stays BYTE, and zero or negative values also give BYTE.
	 */
	private final static ESize getESize(final long bytes)
	{
		if (bytes > 999999999)
			return ESize.GB;

		if (bytes > 999999)
			return ESize.MB;

		if (bytes > 999)
			return ESize.KB;

		return ESize.BYTE;
	}

	/**
	 * Recurses into every entry that is not a plain file. Returns 0 for null, a missing folder, or
	 * one whose listing fails, since listFiles then yields null.
	 */
	public static final long getFolderSize(File folder)
	{
		long length = 0;

		File[] files = ((folder != null) && folder.exists()) ? folder.listFiles() : null;
		if (files != null)
		{
			for (File file : files) 
			{
		        if (file == null)
		        	continue;

		        length += file.isFile() ? file.length() : getFolderSize(file);
		    }
		}

	    return length;
	}

	private final static long getFreeMemory(StatFs stat)
	{
		return getAvailableBlocks(stat) * getBlockSize(stat);
	}

	public final static SizeAuto getFreeMemoryAuto(final Context context)
	{
		return calcValueAuto(getFreeMemoryByte(context));
	}

	public final static long getFreeMemoryByte(final Context context)
	{
		StatFs stat = getStatFs(context, false);
		return getFreeMemory(stat);
	}

	public final static String getSizeName(final Context context, final ESize type)
	{
		switch (type)
		{
			case GB:	return context.getString(R.string.fs_gb);
			case KB:	return context.getString(R.string.fs_kb);
			case MB:	return context.getString(R.string.fs_mb);
			default:	return context.getString(R.string.fs_byte);
		}
	}

	/**
	 * True measures the system root partition instead; every caller in this class passes false, so
	 * the data location path is used.
	 */
	private final static StatFs getStatFs(final Context context, final boolean irisBuffer)
	{
		StatFs stat = null;
		if (irisBuffer)
			stat = new StatFs(Environment.getRootDirectory().getAbsolutePath());
		else
			stat = new StatFs(DataLocationManager.getDataLocationPath(context));

		return stat;
	}

	private final static long getTotalMemory(StatFs stat)
	{
		return getBlockCount(stat) * getBlockSize(stat);
	}

	public final static SizeAuto getTotalMemoryAuto(final Context context)
	{
		return calcValueAuto(getTotalMemoryByte(context));
	}

	public final static long getTotalMemoryByte(final Context context)
	{
		StatFs stat = getStatFs(context, false);
		return getTotalMemory(stat);
	}
}
