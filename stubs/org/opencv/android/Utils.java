// Stand-in for OpenCV's Android-only org.opencv.android.Utils (its native half exists only in the
// Android build): bitmapToMat and matToBitmap, copying pixels between a Bitmap and a Mat of the
// host's OpenCV Java API in Java.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvException;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/**
	 * Makes mat a CV_8UC4 RGBA copy of the bitmap's pixels.
	 */
	public static void bitmapToMat(Bitmap bmp, Mat mat) {
		if (bmp == null)
			throw new IllegalArgumentException("bmp == null");
		if (mat == null)
			throw new IllegalArgumentException("mat == null");
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int[] pixels = new int[width * height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			rgba[i * 4] = (byte) (p >> 16);
			rgba[i * 4 + 1] = (byte) (p >> 8);
			rgba[i * 4 + 2] = (byte) p;
			rgba[i * 4 + 3] = (byte) (p >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	/**
	 * Writes a CV_8UC1 (gray), CV_8UC3 (RGB) or CV_8UC4 (RGBA) mat of the bitmap's size into the
	 * bitmap.
	 */
	public static void matToBitmap(Mat mat, Bitmap bmp) {
		if (mat == null)
			throw new IllegalArgumentException("mat == null");
		if (bmp == null)
			throw new IllegalArgumentException("bmp == null");
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		int type = mat.type();
		if (mat.dims() != 2 || mat.rows() != height || mat.cols() != width)
			throw new CvException("matToBitmap: the Mat is " + mat.cols() + "x" + mat.rows()
					+ ", the Bitmap " + width + "x" + height);
		if (type != CvType.CV_8UC1 && type != CvType.CV_8UC3 && type != CvType.CV_8UC4)
			throw new CvException("matToBitmap: unsupported Mat type " + CvType.typeToString(type));
		int channels = mat.channels();
		byte[] data = new byte[width * height * channels];
		mat.get(0, 0, data);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int o = i * channels;
			int r = data[o] & 0xff;
			int g = channels == 1 ? r : data[o + 1] & 0xff;
			int b = channels == 1 ? r : data[o + 2] & 0xff;
			int a = channels == 4 ? data[o + 3] & 0xff : 0xff;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
