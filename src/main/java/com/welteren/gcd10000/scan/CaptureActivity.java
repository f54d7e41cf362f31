/*
 * Scans a QR code from the camera preview, or from a gallery picture picked with the title bar's
 * right button. Preview frames arrive on the callback, are decoded on a worker thread and, once
 * text is found, handed back to the UI thread. onScanned returns the text at most once and closes
 * the screen. The camera is opened when the surface is created (after the camera permission, on
 * newer systems) and released when the surface is destroyed.
 */
package com.welteren.gcd10000.scan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welteren.core.utils.Toast;
import com.welteren.gcd10000.R;
import com.welteren.gcd10000.activity.BaseActivity;

import java.io.InputStream;

/**
 * QR-code scanner for adding a camera: decodes the camera preview frames (or a picture chosen from
 * the gallery) with ZXing and returns the text (the DID) to the caller as result code 200 with the
 * extra "content".
 */
public class CaptureActivity extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	/**
	 * Result code the caller receives along with the "content" extra.
	 */
	public static final int RESULT_SCANNED = 200;
	private static final int REQUEST_IMAGE = 1;
	private Camera camera;
	/**
	 * Written by the worker thread and read by the preview callback, hence volatile; while set,
	 * incoming frames are dropped.
	 */
	private volatile boolean decoding = false;
	/**
	 * Set by the first successful scan so that later frames or picks cannot set the result again.
	 */
	private boolean done = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		initTitleView();
		tv_page_title.setText(R.string.qrcode_scan);
		showRightOperate();
		right_operate.setText(R.string.qrcode_select_image);
		right_operate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_IMAGE);
			}
		});
		((SurfaceView) findViewById(R.id.surfaceview)).getHolder().addCallback(this);
	}

	/** Text of the QR code in the picture, or null when none is found. */
	public static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth(), height = bitmap.getHeight();
		// One ARGB int per pixel; for example, a 640x480 picture needs 307200 ints.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		return decode(new RGBLuminanceSource(width, height, pixels));
	}

	/** Text of the QR code in a camera preview frame (NV21: its Y plane is read), or null. */
	public static String decode(byte[] yuv, int width, int height) {
		// The crop covers the whole frame (left 0, top 0, full width and height) and the image is
		// not mirrored.
		return decode(new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false));
	}

	private static String decode(LuminanceSource source) {
		try {
			return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		} catch (Exception e) {
			// ZXing reports "no code", checksum and format errors as exceptions; each of them
			// counts as "nothing found" here.
			return null;
		}
	}

	private void onScanned(String content) {
		if (done) {
			return;
		}
		done = true;
		// The text is trimmed, so stray whitespace around the scanned content never reaches the
		// caller.
		setResult(RESULT_SCANNED, new Intent().putExtra("content", content.trim()));
		finish();
	}

	@SuppressLint("NewApi")
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (Build.VERSION.SDK_INT >= 23
				&& checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			// Request code 1; if the user grants it, onRequestPermissionsResult reruns this method
			// with the same holder.
			requestPermissions(new String[] { Manifest.permission.CAMERA }, 1);
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			// Any failure to open or start the camera leaves camera null or unstarted and only
			// shows a message.
			Toast.makeShort(this, R.string.load_qrcode_error);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			surfaceCreated(((SurfaceView) findViewById(R.id.surfaceview)).getHolder());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null) {
			// The callback is cleared before stopping so that no frame arrives for a released
			// camera; nulling the field makes a second call do nothing.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Frames are decoded one at a time off the main thread; frames arriving meanwhile are skipped. */
	@Override
	public void onPreviewFrame(final byte[] data, Camera cam) {
		if (decoding || done || data == null) {
			return;
		}
		decoding = true;
		// The size is read here on the callback thread, before the worker starts, while the camera
		// is known to be open.
		final Camera.Size size = cam.getParameters().getPreviewSize();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String text = decode(data, size.width, size.height);
				// Cleared before the result is posted so that the next frame can be tried; done
				// still keeps the result to one.
				decoding = false;
				if (text != null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onScanned(text);
						}
					});
				}
			}
		}).start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Ignored unless it is our gallery pick, was confirmed and carries a URI.
		if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		String text = null;
		try {
			InputStream in = getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			// BitmapFactory returns null for data it cannot decode, and that case ends in the same
			// error message.
			text = bitmap == null ? null : decode(bitmap);
		} catch (Exception e) {
			text = null;
		}
		if (text == null) {
			Toast.makeShort(this, R.string.load_qrcode_error);
		} else {
			onScanned(text);
		}
	}
}
