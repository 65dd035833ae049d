package com.talsafen.offlinelib;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.util.Log;

import com.talsafen.promtservicelib.PMTUtils;
import com.talsafen.promtservicelib.configfile.ConfigFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class HelpData {
	
	/**
	 * Version segment appended to both the constant URL and getHelpUrl.
	 */
	public static final String HELP_VERSION = "2.1";
	
	public static final String HELP_URL = "https://content.example/offlinedict/android/help/content/" + HELP_VERSION;
		
	public static String getHelpUrl() {
		return ConfigFile.getContentUrl() + "/offlinedict/android/help/content/" + HELP_VERSION;
	}
	
	/*** static methods ***/
	
	private static String getAssetPath(Context context, String postfix) {
		// For example, postfix "/index.html" on a phone gives "help/phone/index.html".
		return String.format("help/%s%s", PMTUtils.isTablet(context) ? "tablet" : "phone", postfix);
	}
	
	public static String getPageTitle(Context context, String url) {
		// Each entry of help_content is the resource id of a string array whose [0] is the title
		// and whose [1] is matched inside the URL.
		TypedArray arrayHelp = context.getResources().obtainTypedArray(R.array.help_content);
		
		if(arrayHelp == null)
		{
			return "";
		}
		
		for(int i = 0; i < arrayHelp.length(); ++i)
		{
			int id = arrayHelp.getResourceId(i, 0);			
				
			// Entries that are not resources give the default 0 and are skipped.
			if(id > 0)
			{
				String []item = context.getResources().getStringArray(id);
				
				// The first array whose [1] occurs anywhere in the URL wins, so a short fragment
				// can shadow later, longer ones.
				if(url.indexOf(item[1]) != -1)	return item[0];
				else continue;
			}
		}
		
		return "";
	}

	public static boolean isHelpPageExist(Context context, String url)
	{
		// Returns true for any arguments.
		return true;
	}
	
	public static void openHelpPage(Context context, String title, String postfix, boolean localFile) {
		String url = null;
		
		boolean bTablet = PMTUtils.isTablet(context);
		
		if(localFile == true){
			// For example, a tablet with postfix "/index.html" gives
			// "<filesDir>/help/tablet/index.html".
			String strPath = String.format("%s/help/%s%s", context.getFilesDir().getAbsolutePath(), bTablet ? "tablet" : "phone", postfix);
			
			File pathFile = new File(strPath);
			if(pathFile.exists() == false){
				// Copies the entire help tree, for both device types, only when the requested page
				// is missing; if the page is still missing afterwards, the method returns without
				// opening anything.
				copyFileOrDir(context, context.getFilesDir().getAbsolutePath() + "/", "help");
				
			}			
			if(pathFile.exists()){				
				url = strPath;
			}
			else return;
				
		}else{
			url = String.format("%s/%s%s", HelpData.getHelpUrl(), bTablet ? "tablet" : "phone", postfix);
		}
			
		Intent intent = new Intent(context, HelpViewActivity.class);
		
		if(localFile){
			intent.setData(Uri.parse("file://" + url));
		}
		else
			intent.setData(Uri.parse(url));
		
		PMTUtils.startOutActivity(context, intent);
	}
	
	private static void copyFileOrDir(Context context, String dir, String path) {
	    AssetManager assetManager = context.getAssets();
	    String assets[] = null;
	    try {
	        Log.i("tag", "copyFileOrDir() "+path);
	        assets = assetManager.list(path);
	        // An asset path with no children is treated as a file; a non-empty one is created as a
	        // directory and each child is handled recursively. An empty asset directory therefore
	        // goes to copyFile, which fails and only logs the error.
	        if (assets.length == 0) {
	            copyFile(context, dir, path);
	        } else {
	            String fullPath =  dir + path;
	            Log.i("tag", "path=" + fullPath);
	            File file = new File(fullPath);
	            if (!file.exists())
	                if (!file.mkdirs())
	                    Log.i("tag", "could not create dir "+fullPath);
	            for (int i = 0; i < assets.length; ++i) {
	                String p;
	                // With an empty root, children are joined without a leading slash.
	                if (path.equals(""))
	                    p = "";
	                else 
	                    p = path + "/";
	                copyFileOrDir(context, dir, p + assets[i]);
	            }
	        }
	    } catch (IOException ex) {
	        // An I/O error stops only this branch of the copy; the caller then checks whether the
	        // target file exists.
	        Log.e("tag", "I/O Exception", ex);
	    }
	}
	
	private static void copyFile(Context context, String dstDir, String filename) {
	    AssetManager assetManager = context.getAssets();

	    InputStream in = null;
	    OutputStream out = null;
	    String newFileName = null;
	    try {
	        Log.i("tag", "copyFile() " + filename);
	        in = assetManager.open(filename);
	        // the ".jpg" extension is stripped from the copied file name
	        if (filename.endsWith(".jpg"))
	            newFileName = dstDir + filename.substring(0, filename.length()-4);
	        else
	            newFileName = dstDir + filename;
	        // Creates or overwrites the destination; its parent directory must already exist,
	        // which copyFileOrDir ensures by creating directories before recursing.
	        out = new FileOutputStream(newFileName);
	       
	        byte[] buffer = new byte[1024];
	        int read;
	        // Copies in 1024-byte chunks until read returns -1.
	        while ((read = in.read(buffer)) != -1) {
	            out.write(buffer, 0, read);
	        }
	        in.close();
	        in = null;
	        out.flush();
	        out.close();
	        out = null;
	    } catch (Exception e) {
	        Log.e("tag", "Exception in copyFile() of " + newFileName);
	        Log.e("tag", "Exception in copyFile() " + e.toString());
	    } finally {
	        try { if (in != null) in.close(); } catch (IOException e) { }
	        try { if (out != null) out.close(); } catch (IOException e) { }
	    }
	}
}
