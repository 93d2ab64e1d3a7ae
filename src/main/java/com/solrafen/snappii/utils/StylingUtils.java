/*
 * Resolves typefaces by font name for the app. A lookup tries the application's shared fonts
 * cache, then a bundled asset named in localFonts, then a remote font named in netFonts, which is
 * read from the on-disk cache or downloaded. Fonts that load are cached by name; if none loads,
 * Typeface.DEFAULT is returned and not cached. getAppTypeFace applies the theme's global font with
 * "Tahoma" as the fallback, and getStyleByName maps style words to Typeface style flags.
 */
package com.solrafen.snappii.utils;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;

import com.nostra13.universalimageloader.utils.IoUtils;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.common.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class StylingUtils {

    public static final String TAG = StylingUtils.class.getSimpleName();

    /**
     * localFonts maps a font name to an asset file path; netFonts maps a font name to a URL.
     */
    public static final Map<String, String> localFonts = new HashMap<String, String>();
    public static final Map<String, String> netFonts = new HashMap<String, String>();

    private static Typeface getTypeFaceByName(String name) {
        Typeface typeFace = null;

        try {
            // The whole lookup, including any download, runs under the class lock, so concurrent
            // callers wait for each other.
            synchronized (StylingUtils.class) {

                HashMap<String, Typeface> fontsCache = SnappiiApplication.getInstance().getFontsMap();

                typeFace = fontsCache.get(name);
                if (typeFace == null) {
                    AssetManager assetManager = SnappiiApplication.getContext().getAssets();

                    String fileName = localFonts.get(name);
                    if(fileName != null) {
                        typeFace = Typeface.createFromAsset(assetManager, fileName);
                    }

                    if(typeFace != null) {
                        fontsCache.put(name, typeFace);
                    } else {
                        String fileUrl = netFonts.get(name);
                        if(fileUrl != null) {
                            typeFace = loadFromUrl(fileUrl, true);
                        }

                        if(typeFace != null) {
                            fontsCache.put(name, typeFace);
                        } else {
                            // The default is not cached, so a later call for the same name tries
                            // the asset and the URL again.
                            typeFace = getDefaultTypeFace();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // If an exception is thrown before any typeface is assigned, the method returns null,
            // which getAppTypeFace guards against.
            Log.e(TAG, "Font: \"" + name+ "\". " + e.getMessage());
        }
        return typeFace;
    }

    public static Typeface getDefaultTypeFace() {
        return Typeface.DEFAULT;
    }


    public static Typeface getAppTypeFace() {
        Typeface tf = null;
        try {
            // The "Tahoma" lookup below is used only when this gives null or the default, and it
            // itself falls back to the default typeface rather than null.
            tf = getTypeFaceByName(SnappiiApplication.getAppTheme().getGlobalFont());
        } catch (Exception e) {
        }
        // The check against the default compares references, which works because getTypeFaceByName
        // returns Typeface.DEFAULT itself as its fallback.
        if (tf == null || tf == getDefaultTypeFace()) {
            try {
                tf = getTypeFaceByName("Tahoma");
            } catch (Exception e) {
            }
        }
        if (tf == null) {
            tf = getDefaultTypeFace();
        }
        return tf;
    }

    /**
     * A file cached from an earlier download is used when useCache is set. Otherwise the download
     * runs on the thread-pool executor, but get() blocks the calling thread until it finishes, so
     * the call is synchronous. A failed download gives null.
     */
    private static  Typeface loadFromUrl(final String urlString, Boolean useCache) {
        final FileManager fileManager = SnappiiApplication.getInstance().getFileManager();

        Typeface tf = null;
        try {
            if (useCache) {
                tf = getFromLocalCache(urlString);
            }

            if(tf == null) {
                tf = new AsyncTask<Void, Void,  Typeface>() {
                    @Override
                    protected Typeface doInBackground(Void... params) {
                        Typeface tf = null;
                        try {
                            URL url = new URL(urlString);
                            // Writes to the same file that getFromLocalCache looks for, so the
                            // next lookup finds it on disk.
                            File outputFile = fileManager.getFile(urlString, "ttf");
                            FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
                            IoUtils.copyStream(url.openStream(), fileOutputStream, null);
                            Log.i(TAG, "Font loading complete: " + url);
                            tf = Typeface.createFromFile(outputFile);
                        } catch (Exception e) {
                            Log.e(TAG, "Load font from url " + urlString + " failed");
                        }


                        return tf;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
            }
        } catch (Exception e) {
            Log.e(TAG, "Can't write URL to cache", e);
        }

        return tf;
    }

    /**
     * Returns null when the cache folder or the file for this URL does not exist.
     */
    private static Typeface getFromLocalCache(String urlString) {
        FileManager fileManager = SnappiiApplication.getInstance().getFileManager();
        File cacheFolder = fileManager.getCacheDir();
        if (cacheFolder.exists()) {
            File f = fileManager.getFile(urlString, "ttf");
            if (f.exists()) {
                return Typeface.createFromFile(f);
            }
        }
        return null;
    }

    /**
     * Lookup is delegated to the fonts provider of the app module.
     */
    public static Typeface getTypeFaceOneOf(String... names) {
        return SnappiiApplication.getInstance().getAppModule().getFontsProvider().getTypeFaceOneOf(names);
    }

    /**
     * Matching is exact and case-sensitive: "Bold" or null both give 0, which is Typeface.NORMAL.
     */
    public static int getStyleByName(String style) {
        int s = 0;
        if ("bold".equals(style)) {
            s = Typeface.BOLD;
        } else if ("italic".equals(style)) {
            s = Typeface.ITALIC;
        } else if ("bolditalic".equals(style)) {
            s = Typeface.BOLD_ITALIC;
        }
        return s;
    }
}
