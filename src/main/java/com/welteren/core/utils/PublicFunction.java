package com.welteren.core.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Byte, file, picture, size and dialog helpers shared by the device code and the screens.
 */
public class PublicFunction {

	/**
	 * Little-endian int of the four bytes at offset.
	 */
	public static int byteToInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8
				| (data[offset + 2] & 0xFF) << 16 | (data[offset + 3] & 0xFF) << 24;
	}

	public static int byteToInt(byte[] data) {
		return byteToInt(data, 0);
	}

	/**
	 * Copy of count bytes of src from begin.
	 */
	public static byte[] subByte(byte[] src, int begin, int count) {
		byte[] bs = new byte[count];
		System.arraycopy(src, begin, bs, 0, count);
		return bs;
	}

	/**
	 * Makes the folder and its parents when they are not there.
	 */
	public static void createPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * Writes the bitmap as JPEG to strPath/fileName; scan tells the media scanner so the gallery
	 * lists it. Returns whether the file was written.
	 */
	public static boolean saveImageToGallery(Context context, Bitmap bitmap, String strPath, String fileName,
			boolean scan) {
		createPath(strPath);
		File file = new File(strPath, fileName);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				return false;
			}
			out.flush();
		} catch (IOException e) {
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// closed already
				}
			}
		}
		if (scan) {
			MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
		}
		return true;
	}

	/**
	 * Alert with a title, a message and up to two buttons; a null button text leaves that button
	 * out. Both buttons report to listener.
	 */
	public static void showDialog(String title, String message, String negative, String positive, Context context,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		if (negative != null) {
			builder.setNegativeButton(negative, listener);
		}
		if (positive != null) {
			builder.setPositiveButton(positive, listener);
		}
		builder.create().show();
	}
}
