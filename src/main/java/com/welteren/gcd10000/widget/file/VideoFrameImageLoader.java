package com.welteren.gcd10000.widget.file;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.LruCache;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Thumbnails of video files: the first frame of each video, taken on a background thread and kept
 * in a memory cache. The videos given to the constructor are taken ahead; an ImageView waiting
 * for a frame is found in the grid by its tag (the video path).
 */
public class VideoFrameImageLoader {
	private final GridView gridView;
	private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
			new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "video-frames");
			thread.setDaemon(true);
			return thread;
		}
	});
	private final LruCache<String, Bitmap> cache;

	public VideoFrameImageLoader(Context context, GridView gridView, String[] urls) {
		this.gridView = gridView;
		executor.allowCoreThreadTimeOut(true);
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 16)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				return value.getByteCount();
			}
		};
		for (String url : urls) {
			load(url);
		}
	}

	/** Shows the cached frame of the video at url, or loads it and shows it when it is ready. */
	public void showImage(String url, ImageView imageView) {
		imageView.setTag(url);
		Bitmap bitmap = cache.get(url);
		imageView.setImageBitmap(bitmap);
		if (bitmap == null) {
			load(url);
		}
	}

	private void load(final String url) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				if (cache.get(url) != null) {
					return;
				}
				final Bitmap bitmap = firstFrame(url);
				if (bitmap == null) {
					return;
				}
				cache.put(url, bitmap);
				gridView.post(new Runnable() {
					@Override
					public void run() {
						ImageView view = (ImageView) gridView.findViewWithTag(url);
						if (view != null) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private static Bitmap firstFrame(String path) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(path);
			return retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				retriever.release();
			} catch (Exception e) {
				// nothing to free
			}
		}
	}
}
