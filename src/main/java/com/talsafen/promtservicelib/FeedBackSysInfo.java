/*
 * Collects device, OS, language, time, storage and memory details into a multi-line text report,
 * with getInfo as the entry point. getInfo builds each line from localized labels. It walks three
 * app directories through getFilesInfo, which recurses and checksums each file with getCRC32.
 * Storage sizes come from the StatFs wrappers and are shown through formatMemSize. Secondary
 * storage is chosen by the same SECONDARY_STORAGE scan in getExternalSDPath,
 * getExternalSDFreeSpace and getInfo. The GMS, directory and external storage sections swallow
 * exceptions, so a failing probe there only drops its lines.
 */
package com.talsafen.promtservicelib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Time;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.CRC32;

public class FeedBackSysInfo {
	/**
	 * Divides by 1024 up to three times, truncating each time, and appends the unit reached; below
	 * 1024 the bare number is returned with no unit. Example: 5,000,000,000 becomes 4882812, then
	 * 4768, then 4, giving "4GB"; 1536 gives "1KB".
	 */
	private static String formatMemSize(long sizebytes)
	{
		String type = null;
		
		if (sizebytes >= 1024)
		{
			type = "KB";
			sizebytes /= 1024;

			if (sizebytes >= 1024)
			{
				type = "MB";
				sizebytes /= 1024;

				if (sizebytes >= 1024)
				{
					type = "GB";
					sizebytes /= 1024;
				}
			}
		}
		
		StringBuilder res = new StringBuilder(Long.toString(sizebytes));

		if (type != null) {
			res.append(type);
		}

		return res.toString();        	
	}
	
	/**
	 * Thin wrappers over the long-valued StatFs getters; callers multiply a block count by the
	 * block size to get bytes.
	 */
	private static long getAvailableBlocks(StatFs fs) {
		return fs.getAvailableBlocksLong();
	}
	
	private static long getBlockCount(StatFs fs) {
		return fs.getBlockCountLong();
	}
	
	private static long getBlockSize(StatFs fs) {
		return fs.getBlockSizeLong();
	}	
	
	/**
	 * Returns "" unless primary external storage is mounted. When SECONDARY_STORAGE is set, its
	 * colon-separated entries are scanned and the first one whose lowercase form lacks "usb" is
	 * used; if every entry mentions usb, the result is "". Without that variable the primary
	 * external directory is used, and any exception also gives "".
	 */
	public static String getExternalSDPath(Context cx) {
		try {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {
				File dir = null;

				String extstorage = System.getenv("SECONDARY_STORAGE");

				if (extstorage != null) {
					String[] paths = extstorage.split(":");

					for (String path : paths) {
						int usb = path.toLowerCase().indexOf("usb");
						if (usb == -1) {
							dir = new File(path);

							break;
						}
					}
				} else
					dir = android.os.Environment.getExternalStorageDirectory();

				return dir != null ? dir.getPath() : "";
			}
		} catch (Exception e) {
		}

		return "";
	}	
	
	/**
	 * Picks the volume the same way as getExternalSDPath, then delegates to the File overload;
	 * unmounted storage, an all-usb list or any exception gives 0.
	 */
	protected static long getExternalSDFreeSpace( Context cx )
	{
		try {
			if( android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
				File dir = null;
				
				 String extstorage = System.getenv("SECONDARY_STORAGE");
				
				 if ( extstorage != null ) {
					 String[] paths = extstorage.split(":");
					 
					 for ( String path : paths ) {
						 int usb = path.toLowerCase().indexOf("usb");
						 if ( usb == -1 ) {
							 dir = new File(path);
							 
							 break;
						 }
					 }
				 } else
					 dir = android.os.Environment.getExternalStorageDirectory();
				 
				 return getExternalSDFreeSpace( cx, dir);
			}
		}catch(Exception e){}

		return 0;
	}
	
	public static long getExternalSDFreeSpace( Context cx, String path ) {
		return getExternalSDFreeSpace(cx, new File(path));  
	}
	
	/**
	 * Returns available blocks times block size in bytes, or 0 for a null dir, a volume reporting
	 * no blocks, or any StatFs failure.
	 */
	public static long getExternalSDFreeSpace( Context cx, File dir )
	{
		long freeSpace = 0;
		long allSpace = 0;
		try {
			StatFs externalFs =  dir != null ? new StatFs(dir.getPath()) : null;
			
			if (externalFs != null) { 
				allSpace = getBlockCount(externalFs);

				if ( allSpace > 0 ) { 
					long blockSize = getBlockSize(externalFs);
					
					freeSpace = getAvailableBlocks(externalFs) * blockSize;
					
					return freeSpace;
				}
			}
		}catch(Exception e){}

		return 0;
	}	
	
	/**
	 * Free bytes on the data partition; there is no try block, so a StatFs failure reaches the
	 * caller.
	 */
	public static long getInternalFreeSpace( Context cx)
	{
		File dir = Environment.getDataDirectory();

		StatFs fs = new StatFs(dir.getPath());

		long blockSize = getBlockSize(fs);
		long freeSpace = getAvailableBlocks(fs) * blockSize;
		getBlockCount(fs);
		
		return freeSpace;
	}	
	
	/**
	 * Streams the file through CRC32 in 64 KiB chunks; an unreadable file returns 0, which cannot
	 * be told apart from a real checksum of 0.
	 */
	public static long getCRC32(File f)
	{
		try (FileInputStream fis = new FileInputStream(f))
		{
		    CRC32 crc = new CRC32();

		    byte []buf = new byte[65536]; 
		    int len; 
		    
		    while((len = fis.read(buf)) != -1) 
		       crc.update(buf, 0, len); 
		    
		    return crc.getValue(); 
		}
		catch( Exception e )
		{
		}
		
		return 0;
	}
	
	/**
	 * Recursively emits one tab-separated line per regular file: prefix plus "/", name, byte
	 * length and CRC32 in hex, with prefix growing by "/name" per subdirectory. Example: a 3-byte
	 * a.txt in subfolder x prints "/x/\ta.txt\t3\t" and its hex checksum. Each call appends an
	 * extra newline, so every directory leaves a blank line. A non-directory gives ""; an
	 * exception ends the scan with what was gathered so far.
	 */
	private static String getFilesInfo(String str, String prefix)
	{
		String result = "";
		
		try
		{
			File dir = new File(str);
			  
			if( !dir.isDirectory()) return "";
			  
			for (File f : dir.listFiles())
			{				
				if (f.isDirectory())
				{
					result += getFilesInfo(f.getAbsolutePath(),prefix+"/"+f.getName());
				}
				else
				{
					result += String.format("%s/\t%s\t%s\t%X\n",prefix,f.getName(),f.length(),getCRC32(f) );
				}
			}
		}
		catch( Exception e )
		{}
		
		return result+"\n";
	}
	
	/**
	 * Appends sections in a fixed order: device, OS, language, local time, time zone, optional GMS
	 * version, directory listings, internal storage, external storage, then RAM.
	 */
	public static String getInfo( Context cx )
	{
		Time time = new Time();
		
		String result = String.format("%s: %s %s\n", cx.getString(R.string.feedback_message_sysinfo_device), Build.BRAND, Build.MODEL);
		result += String.format("%s: Android %s (Api %s),%s, %s\n", cx.getString(R.string.feedback_message_sysinfo_os), Build.VERSION.RELEASE, Build.VERSION.SDK_INT, Build.VERSION.CODENAME, Build.DISPLAY);
		result += String.format("%s: %s %s\n", cx.getString(R.string.feedback_message_sysinfo_lang), Locale.getDefault().getLanguage(), Locale.getDefault().getDisplayLanguage());

		time.setToNow();
		// Time's strftime-style pattern prints day.month.year hours:minutes:seconds in local time.
		result += String.format("%s: %s\n", cx.getString(R.string.feedback_message_sysinfo_datetime), time.format("%d.%m.%Y %H:%M:%S"));
		result += String.format("%s: %s\n", cx.getString(R.string.feedback_message_sysinfo_timezone), TimeZone.getDefault().getDisplayName());
		
		try 
		{
			// If the Google Play services package is not installed the lookup throws and the GMS
			// line is left out.
			PackageInfo pi = cx.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			result += String.format("GMS: %s\n", pi.versionName);
		}
		catch( Exception e ) {}
		
		try
		{
			String dataDirectory = PMTUtils.getExternalFilesDir(cx);
			String cacheDirectory = PMTUtils.getExternalCacheDir(cx);
			String storageDirectory = cx.getFilesDir().getAbsolutePath();
			
			// Lists internal files, then PMTUtils' external files and cache directories; if any
			// lookup throws, the whole block is skipped.
			result += String.format("%s: %s\n%s\n%s\n%s\n%s\n%s\n", cx.getString(R.string.feedback_message_data), storageDirectory, getFilesInfo(storageDirectory, ""), dataDirectory, getFilesInfo(dataDirectory, ""), cacheDirectory, getFilesInfo(cacheDirectory, ""));
		}
		catch ( Exception e ) {}

		// Internal memory 
		{
			// This section is not guarded, so a failure here aborts getInfo.
			File dir = Environment.getDataDirectory();

			StatFs fs = new StatFs(dir.getPath());

			long blockSize = getBlockSize(fs);
			long freeSpace = getAvailableBlocks(fs) * blockSize;
			long allSpace = getBlockCount(fs) * blockSize;

			result += String.format("%s - %s: %s, %s: %s\n", cx.getString(R.string.feedback_message_sysinfo_internal_memory), cx.getString(R.string.feedback_message_sysinfo_avail), formatMemSize(freeSpace), cx.getString(R.string.feedback_message_sysinfo_all), formatMemSize(allSpace));
		}
		
		// External memory 
		try {
			if (android.os.Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) {

				File dir = null;

				// Same secondary-storage choice as getExternalSDPath; the line is added only when
				// the chosen volume reports a positive block count.
				String extstorage = System.getenv("SECONDARY_STORAGE");

				if (extstorage != null) {
					String[] paths = extstorage.split(":");

					for (String path : paths) {
						int usb = path.toLowerCase().indexOf("usb");
						if (usb == -1) {
							dir = new File(path);

							break;
						}
					}
				} else
					dir = android.os.Environment.getExternalStorageDirectory();

				StatFs externalFs = dir != null ? new StatFs(dir.getPath())
						: null;

				if (externalFs != null) {

					long allSpace = getBlockCount(externalFs);

					if (allSpace > 0) {

						long blockSize = getBlockSize(externalFs);
						long freeSpace = getAvailableBlocks(externalFs)
								* blockSize;
						// allSpace held a block count until here; multiplying converts it to
						// bytes.
						allSpace *= blockSize;

						result += String.format(
								"%s - %s: %s, %s: %s\n",
								cx.getString(R.string.feedback_message_sysinfo_external_memory),
								cx.getString(R.string.feedback_message_sysinfo_avail),
								formatMemSize(freeSpace),
								cx.getString(R.string.feedback_message_sysinfo_all),
								formatMemSize(allSpace));
					}
				}

			}
		} catch (Exception e) {}
		
		
		// Memory info
	    ActivityManager activityManager = (ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE);
	    
	    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
	    // getMemoryInfo fills availMem and totalMem in bytes; like internal storage, this is not
	    // guarded.
	    activityManager.getMemoryInfo(memoryInfo);

		result += String.format("%s - %s: %s, %s: %s\n", cx.getString(R.string.feedback_message_sysinfo_ram), cx.getString(R.string.feedback_message_sysinfo_avail), formatMemSize(memoryInfo.availMem), cx.getString(R.string.feedback_message_sysinfo_all), formatMemSize(memoryInfo.totalMem));
		
		return result;
	}
}
