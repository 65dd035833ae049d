// Stand-in for tess-two's TessBaseAPI (com.googlecode.tesseract.android), whose native libraries
// load only on Android: the members the app calls, driving the host's libtesseract (Debian's
// libtesseract5 with tesseract-ocr-eng) through tess4j's JNA binding.
package com.googlecode.tesseract.android;

import android.graphics.Bitmap;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;

public class TessBaseAPI {

	/**
	 * Page iterator levels, as tesseract numbers them.
	 */
	public static final class PageIteratorLevel {
		public static final int RIL_BLOCK = 0;
		public static final int RIL_PARA = 1;
		public static final int RIL_TEXTLINE = 2;
		public static final int RIL_WORD = 3;
		public static final int RIL_SYMBOL = 4;
	}

	/**
	 * Told of the recognition's progress while getUTF8Text recognizes, on the same thread.
	 */
	public interface ProgressNotifier {
		void onProgressValues(ProgressValues progressValues);
	}

	/**
	 * How far the recognition has got.
	 */
	public static class ProgressValues {
		private final int percent;

		ProgressValues(int percent) {
			this.percent = percent;
		}

		public int getPercent() {
			return percent;
		}
	}

	private interface LibC extends Library {
		int setenv(String name, String value, int overwrite);
	}

	// tess-two is built without OpenMP; the host's libtesseract uses it, and on a busy machine its
	// threads spin for their turn (a line that takes 0.1 s takes a minute). One thread, as on the
	// device, unless the environment sets it; libgomp reads it when libtesseract loads below.
	static {
		if (System.getenv("OMP_THREAD_LIMIT") == null)
			Native.load("c", LibC.class).setenv("OMP_THREAD_LIMIT", "1", 0);
	}

	private static final TessAPI api = TessAPI.INSTANCE;

	private final ProgressNotifier progressNotifier;
	private ITessAPI.TessBaseAPI handle;
	private ITessAPI.ETEXT_DESC monitor;
	// kept here so that the callbacks live as long as the monitor that calls them
	private ITessAPI.TessProgressFunc progressFunc;
	private ITessAPI.TessCancelFunc cancelFunc;
	private ByteBuffer image;
	private boolean initialized = false;
	private boolean recognized = false;
	private volatile boolean stopRequested = false;
	private boolean debug = false;

	public TessBaseAPI() {
		this(null);
	}

	public TessBaseAPI(ProgressNotifier progressNotifier) {
		this.progressNotifier = progressNotifier;
		handle = api.TessBaseAPICreate();
	}

	public void setDebug(boolean enabled) {
		debug = enabled;
	}

	/**
	 * datapath is the folder that holds tessdata/; language is e.g. "eng" or "eng+rus".
	 */
	public boolean init(String datapath, String language) {
		if (handle == null)
			throw new IllegalStateException("TessBaseAPI was already ended");
		if (datapath == null)
			throw new IllegalArgumentException("Data path must not be null!");
		File tessdata = new File(datapath, "tessdata");
		if (!tessdata.isDirectory())
			throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
		initialized = api.TessBaseAPIInit3(handle, tessdata.getAbsolutePath(), language) == 0;
		recognized = false;
		return initialized;
	}

	public void setPageSegMode(int mode) {
		checkInitialized();
		api.TessBaseAPISetPageSegMode(handle, mode);
	}

	/**
	 * Hands the bitmap's pixels to tesseract as RGBA.
	 */
	public void setImage(Bitmap bmp) {
		checkInitialized();
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		image = ByteBuffer.allocateDirect(pixels.length * 4);
		for (int p : pixels) {
			image.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p).put((byte) (p >>> 24));
		}
		image.flip();
		api.TessBaseAPISetImage(handle, image, width, height, 4, width * 4);
		recognized = false;
	}

	/**
	 * Recognizes the image (once) and returns its text, trimmed; null when there is none.
	 */
	public String getUTF8Text() {
		checkInitialized();
		recognize();
		Pointer text = api.TessBaseAPIGetUTF8Text(handle);
		if (text == null)
			return null;
		try {
			return text.getString(0, "UTF-8").trim();
		} finally {
			api.TessDeleteText(text);
		}
	}

	public ResultIterator getResultIterator() {
		checkInitialized();
		recognize();
		ITessAPI.TessResultIterator it = api.TessBaseAPIGetIterator(handle);
		return it == null ? null : new ResultIterator(api, it);
	}

	/**
	 * Asks a running recognition to stop at its next check.
	 */
	public void stop() {
		stopRequested = true;
	}

	public void end() {
		if (handle != null) {
			api.TessBaseAPIEnd(handle);
			api.TessBaseAPIDelete(handle);
			handle = null;
		}
		if (monitor != null) {
			api.TessMonitorDelete(monitor);
			monitor = null;
		}
		image = null;
		initialized = false;
	}

	private void recognize() {
		if (recognized)
			return;
		if (monitor == null) {
			monitor = api.TessMonitorCreate();
			progressFunc = new ITessAPI.TessProgressFunc() {
				@Override
				public boolean apply(ITessAPI.ETEXT_DESC ths, int left, int right, int top, int bottom) {
					if (progressNotifier != null)
						progressNotifier.onProgressValues(new ProgressValues(api.TessMonitorGetProgress(monitor)));
					return true;
				}
			};
			cancelFunc = new ITessAPI.TessCancelFunc() {
				@Override
				public boolean apply(Pointer cancel_this, int words) {
					return stopRequested;
				}
			};
			api.TessMonitorSetProgressFunc(monitor, progressFunc);
			api.TessMonitorSetCancelFunc(monitor, cancelFunc);
		}
		api.TessBaseAPIRecognize(handle, monitor);
		recognized = true;
	}

	private void checkInitialized() {
		// an uninitialized tesseract crashes the process on use, so refuse here instead
		if (!initialized)
			throw new IllegalStateException("TessBaseAPI is not initialized");
	}
}
