/*
 * Sets up the shared image loader so that remote images are downloaded with the app's HTTP client,
 * cached on disk in the FileManager's cache folder under hashed names, and shown in ImageView
 * widgets. The constructor must run before fetchDrawableOnThread, because that method only calls
 * the process-wide loader instance that the constructor configures.
 */
package com.solrafen.snappii.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.ImageDownloader;
import com.solrafen.snappii.network.HttpClientFactory;

import java.io.File;

public class DrawableManager {

	private final static String TAG = DrawableManager.class.getSimpleName();

	private FileManager fileManager;

	public DrawableManager(Context context, final FileManager fileManager) {
		this.fileManager = fileManager;
		FileNameGenerator nameGenerator = fileManager.getFileNameGenerator();
		File imagesCacheDirectory = fileManager.getCacheDir();
		DisplayImageOptions defaultImageDisplayOptions = getDisplayOptions(true);

		// Disk entries expire after 60 * 60 * 24 = 86400 seconds, one day, and no reserve folder
		// is given. Files go into the FileManager's cache folder and are named by its generator,
		// which is what lets FileManager.getFileWithNameIfExists find them.
		DiskCache diskCache = new LimitedAgeDiskCache(imagesCacheDirectory,
				null, nameGenerator, 60 * 60 * 24);
		ImageLoaderConfiguration localImageLoaderConfig = new ImageLoaderConfiguration.Builder(
				context)
				.threadPoolSize(3)
				.diskCache(diskCache)
				.imageDownloader(getImageDownloader(context))
				.imageDecoder(new BaseImageDecoder(false))
				.defaultDisplayImageOptions(defaultImageDisplayOptions).build();
		ImageLoader.getInstance().init(localImageLoaderConfig);
	}

	private ImageDownloader getImageDownloader(Context context) {
		return new SnappiiImageDownloader(context, HttpClientFactory.createHttpClient());
	}

	/**
	 * The flag turns memory and disk caching on or off together. RGB_565 stores two bytes per
	 * pixel with no alpha, and each load clears the view and then waits 100 ms.
	 */
	public static DisplayImageOptions getDisplayOptions(boolean cache) {
		return new DisplayImageOptions.Builder()
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.EXACTLY)
				.delayBeforeLoading(100).cacheInMemory(cache).cacheOnDisk(cache)
				.considerExifParams(true).resetViewBeforeLoading(true).build();
	}

	public void fetchDrawableOnThread(final String urlString, ImageView imageView) {
		ImageLoader.getInstance().displayImage(urlString, imageView);
	}

}
