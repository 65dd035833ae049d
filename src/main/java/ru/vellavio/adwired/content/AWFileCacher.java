/*
 * Downloads the CSS, script and image files that an HTML string links to into a private "banners"
 * directory and rewrites those links to point at the local copies. A single shared instance is
 * created from a Context, and its constructor sets up the directory once. cacheHtmlFile finds each
 * http link, and loadFileFromLink maps the URL path to a file under the directory and streams the
 * content into it. A link keeps its original URL whenever the download cannot be done.
 */
package ru.vellavio.adwired.content;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.vellavio.adwired.utilites.AWLog;
import ru.vellavio.adwired.utilites.Utilites;

public class AWFileCacher {
	static private AWFileCacher mThis = null;

	private File mBannerDirectory;

	/**
	 * The instance is created lazily without synchronization, and the Context passed on later
	 * calls is ignored.
	 */
	static public AWFileCacher getInstance(Context ctx) {
		if (mThis == null)
			mThis = new AWFileCacher(ctx);
		return mThis;
	}

	private AWFileCacher(Context ctx) {
		ContextWrapper cw = new ContextWrapper(ctx);
		String cacheDirectorySuffix = "banners";
		mBannerDirectory = cw.getDir(cacheDirectorySuffix,
				Context.MODE_PRIVATE);

		try {
			if (!mBannerDirectory.exists())
				mBannerDirectory.mkdirs();
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
			// A null directory makes loadFileFromLink return null for every link, so cacheHtmlFile
			// leaves all URLs unchanged.
			mBannerDirectory = null;
		}
		AWLog.getInstance().cacheDirectory(mBannerDirectory);
	}

	private void copyStream(InputStream is, OutputStream os) {
		try {
			final int buffer_size = 1024;

			byte[] bytes = new byte[buffer_size];
			int count = is.read(bytes, 0, buffer_size);
			// read returns -1 at end of stream, which ends the loop.
			while (count >= 0) {
				os.write(bytes, 0, count);
				count = is.read(bytes, 0, buffer_size);
			}
		} catch (Exception e) {
			AWLog.getInstance().writeErrorLine(e);
			// The error is rethrown unchecked so the catch in loadFileFromLink sets fileName to
			// null.
			throw new RuntimeException(e);
		}
	}

	protected String loadFileFromLink(String link) {
		AWLog.getInstance().loadFileFromUrl(link);
		String fileName = null;
		if (mBannerDirectory != null) {
			URL url = null;
			try {
				url = new URL(link);
			} catch (MalformedURLException e) {
				AWLog.getInstance().writeErrorLine(e);
				return null;
			}
			fileName = mBannerDirectory + url.getPath();
			AWLog.getInstance().fullPath(fileName);
			// Rejects paths such as /../x whose canonical form resolves outside the directory.
			if (!isInsideBannerDirectory(fileName))
				return null;
			String dirs = Utilites.getDirFromPath(fileName);
			if (dirs == null)
				fileName = null;
			else {
				AWLog.getInstance().loadFileDir(dirs);
				File file = new File(dirs);
				if (file.exists() != true)
					file.mkdirs();
				if ((link != null) && (url != null)) {
					FileOutputStream fos = null;
					InputStream is = null;
					try {
						fos = new FileOutputStream(fileName);
						URLConnection ucon = url.openConnection();
						is = ucon.getInputStream();
						copyStream(is, fos);
						fos.flush();
						fos.close();
					} catch (Exception e) {
						fileName = null;
					} finally {
						try {
							if (is != null)
								is.close();
						} catch (IOException e) {
						}
						try {
							if (fos != null)
								fos.close();
						} catch (IOException e) {
						}
					}
				} else
					fileName = null;
			}
		}
		return fileName;
	}

	private boolean isInsideBannerDirectory(String path) {
		try {
			String base = mBannerDirectory.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// The trailing separator stops a sibling such as banners2 from matching and excludes
			// the directory itself.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			AWLog.getInstance().writeErrorLine(e);
			return false;
		}
	}

	public String cacheHtmlFile(String html) {
		StringBuilder buf = new StringBuilder();

		int currentPos = 0;

		Pattern link = Pattern.compile("[\"\\(']\\s*(http://.*?\\.(css|js|png|jpe?g|gif))\\s*[\"\\)']", Pattern.CASE_INSENSITIVE);
	    Matcher m = link.matcher(html);
	    while (m.find()) {
	    	// Copies everything before the URL, including the opening delimiter.
	    	buf.append(html.substring(currentPos, m.start(1)));

	    	String imageUrl = null;
	    	String urlGroup = m.group(1);

	    	try {
				// The URI is parsed only as a check, and text it rejects is kept as it is.
				URI uri = new URI(urlGroup);
				imageUrl = loadFileFromLink(uri.toString());
			} catch (URISyntaxException e) {
			}
	    	
	    	if (imageUrl != null) {
	    		Uri file = Uri.fromFile(new File(imageUrl));
				buf.append(file);
	    	} else
	    		buf.append(urlGroup);
	        
	        // The next copy starts at the closing delimiter, so delimiters are preserved.
	        currentPos = m.end(1);
	    }

	    // Appends any text after the last match.
	    if (currentPos != html.length())
	    	buf.append(html.substring(currentPos, html.length()));

	    return buf.toString();
	}
}
