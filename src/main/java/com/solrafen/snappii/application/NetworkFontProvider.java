package com.solrafen.snappii.application;

import android.graphics.Typeface;
import android.util.Log;

import com.solrafen.snappii.network.HttpClientFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads fonts from the config's fonts URL into the disk cache and keeps the loaded typefaces
 * in memory. "Open Sans" is fetched as fontsUrl/Open_Sans.ttf, the name the assets use too.
 */
public class NetworkFontProvider extends AbstractFontProvider {
    private static final String TAG = NetworkFontProvider.class.getSimpleName();

    private final String fontsUrl;

    public NetworkFontProvider(FontsMemoryCache memoryCache, FontsDiskCache diskCache, String fontsUrl) {
        super(memoryCache, diskCache);
        this.fontsUrl = fontsUrl;
    }

    /**
     * Runs on the loading thread. A font that fails to download is logged and skipped, so the
     * views fall back to the default typeface.
     */
    @Override
    protected void loadFonts(Collection<String> fonts, FontsMemoryCache memoryCache, FontsDiskCache diskCache) {
        // Without a URL nothing is downloaded, and every name falls back to the default typeface.
        if (StringUtils.isBlank(fontsUrl)) {
            return;
        }
        OkHttpClient client = HttpClientFactory.createHttpClient();
        for (String fontName : fonts) {
            // The font is written where the disk cache looks for it, so later runs can find it
            // there.
            File fontFile = diskCache.createFileForFont(fontName);
            try {
                download(client, getFontUrl(fontName), fontFile);
                // A file that is no font makes createFromFile throw, which is handled like a
                // failed download.
                memoryCache.put(fontName, Typeface.createFromFile(fontFile));
            } catch (Exception e) {
                Log.e(TAG, "Couldn't load font " + fontName + ": " + e.getMessage());
                // A partial or unreadable file is removed, so the disk cache does not report the
                // font as present.
                FileUtils.deleteQuietly(fontFile);
            }
        }
    }

    private void download(OkHttpClient client, String url, File target) throws IOException {
        Request request = new Request.Builder().url(url).build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            // Overwrites the target, creates missing folders and closes the stream.
            FileUtils.copyInputStreamToFile(response.body().byteStream(), target);
        }
    }

    private String getFontUrl(String fontName) {
        String base = fontsUrl.endsWith("/") ? fontsUrl : fontsUrl + "/";
        // Only spaces are replaced: base "fonts" with "Open Sans" gives "fonts/Open_Sans.ttf".
        // Other characters go into the URL as they are.
        return base + fontName.replace(" ", "_") + ".ttf";
    }
}
